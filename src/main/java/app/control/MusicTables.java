/*
 * Holds constant tables: note, mode, note-value and tempo names, tempo ranges, pitch periods, the
 * Bluetooth service and characteristic identifiers, and a fixed byte prefix. It also holds small
 * mappings from motif indexes to groups and between single-bit values and bit positions. The tempo
 * marking and the three BPM tables are read in parallel by one index from 0 to 19, and
 * PITCH_PERIODS also has 20 entries.
 */
package app.control;

import java.util.UUID;

public abstract class MusicTables {

    public final static String[] NOTE_NAMES = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public final static String[] MODE_NAMES = {
            "I - Ionic", "II - Dorian", "III - Phrygian", "IV - LYdian",
            "V - Mixolydian", "VI - Aeolian", "VII - Locrian", "N/A"};
    public final static String[] ROMAN_NUMERALS = {
            "I", "II", "III", "IV", "V", "VI", "VII", "VIII"};

    public final static String[] NOTE_VALUES = {
            "16th note", "8th note", "quarter note", "half note", "whole note"};
    public final static String[] TEMPO_MARKINGS = {
            "Adagissimo", "Grave", "Largo", "Lento", "Larghetto", "Adagio", "Adagietto",
            "Andante", "Andantino", "Marcia", "Andante", "Moderato",
            "Allegretto", "Allegro moderato", "Allegro", "Vivace", "Vivacissimo",
            "Allegrissimo / Allegro vivace", "Presto", "Prestissimo"};
    public final static int[] TEMPO_LOW_BPM = {24, 25, 40, 45, 60, 66, 72, 76, 80, 83,
            92, 108, 112, 116, 120, 156, 172, 172, 168, 200};
    public final static int[] TEMPO_HIGH_BPM = {40, 45, 60, 60, 66, 76, 76, 108, 108, 85,
            112, 120, 120, 120, 156, 176, 176, 176, 200, 250};
    /**
     * Each middle tempo is the integer mean of the low and high entries, rounded down. Index 0
     * gives (24 + 40) / 2 = 32, index 9 gives (83 + 85) / 2 = 84, and index 19 gives (200 + 250) /
     * 2 = 225.
     */
    public final static int[] TEMPO_MID_BPM = {
            (TEMPO_LOW_BPM[0] + TEMPO_HIGH_BPM[0]) / 2,
            (TEMPO_LOW_BPM[1] + TEMPO_HIGH_BPM[1]) / 2,
            (TEMPO_LOW_BPM[2] + TEMPO_HIGH_BPM[2]) / 2,
            (TEMPO_LOW_BPM[3] + TEMPO_HIGH_BPM[3]) / 2,
            (TEMPO_LOW_BPM[4] + TEMPO_HIGH_BPM[4]) / 2,
            (TEMPO_LOW_BPM[5] + TEMPO_HIGH_BPM[5]) / 2,
            (TEMPO_LOW_BPM[6] + TEMPO_HIGH_BPM[6]) / 2,
            (TEMPO_LOW_BPM[7] + TEMPO_HIGH_BPM[7]) / 2,
            (TEMPO_LOW_BPM[8] + TEMPO_HIGH_BPM[8]) / 2,
            (TEMPO_LOW_BPM[9] + TEMPO_HIGH_BPM[9]) / 2,
            (TEMPO_LOW_BPM[10] + TEMPO_HIGH_BPM[10]) / 2,
            (TEMPO_LOW_BPM[11] + TEMPO_HIGH_BPM[11]) / 2,
            (TEMPO_LOW_BPM[12] + TEMPO_HIGH_BPM[12]) / 2,
            (TEMPO_LOW_BPM[13] + TEMPO_HIGH_BPM[13]) / 2,
            (TEMPO_LOW_BPM[14] + TEMPO_HIGH_BPM[14]) / 2,
            (TEMPO_LOW_BPM[15] + TEMPO_HIGH_BPM[15]) / 2,
            (TEMPO_LOW_BPM[16] + TEMPO_HIGH_BPM[16]) / 2,
            (TEMPO_LOW_BPM[17] + TEMPO_HIGH_BPM[17]) / 2,
            (TEMPO_LOW_BPM[18] + TEMPO_HIGH_BPM[18]) / 2,
            (TEMPO_LOW_BPM[19] + TEMPO_HIGH_BPM[19]) / 2};

    public final static int[] PITCH_PERIODS = {3000, 1714, 1500, 1333, 952, 845, 810,
            779, 750, 714, 588, 526, 517, 508, 434, 361, 344, 340, 326, 292};
    /**
     * The division is between ints, so 526 / 8 yields 65 before widening, and BASE_DELAY is 65.0.
     */
    public final static double BASE_DELAY = PITCH_PERIODS[11] / 8;

    /**
     * Both UUIDs are parsed once when the class loads. UUID.fromString throws on malformed text,
     * which would fail class initialization.
     */
    public final static UUID SERVICE_UUID =
            UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    public final static UUID CHARACTERISTIC_UUID =
            UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    public final static byte[] SYSEX_PREFIX = {
            (byte) 0x21, (byte) 0x12, (byte) 0x84, (byte) 0x48, (byte) 0xFF, (byte) 0x81,
            (byte) 0x18, (byte) 0x42, (byte) 0x24};

    /**
     * Motifs 0 to 2 form the first group and motifs 3 and 4 the middle group. Any other index is
     * in neither.
     */
    public static boolean isFirstGroup (int motifIndex)
    { return motifIndex == 0 || motifIndex == 1 || motifIndex == 2; }
    public static boolean isMiddleGroup (int motifIndex)
    { return motifIndex == 3 || motifIndex == 4; }
    // 0 and 2 map to 1, 1 and 3 map to 2, anything else to 3
    public static int classifyIndex(int motifIndex)
    {
        // Motif 4 and any negative or larger index fall through to 3.
        switch (motifIndex) {
            case 0:
            case 2:
                return 1;
            case 1:
            case 3:
                return 2;
        }
        return 3;
    }
    // power of two to its exponent; 1 and unknown values give 0
    public static int bitToIndex(int bit) {
        switch (bit) {
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
        }
        return 0;
    }
    /**
     * Gives 1 << index for 0 to 7 and 0 otherwise. bitToIndex undoes it for those eight values:
     * indexToBit(5) is 32 and bitToIndex(32) is 5. Outside that range, 0 from bitToIndex maps back
     * to 1, not to the input.
     */
    public static int indexToBit(int index) {
        switch (index) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 4;
            case 3: return 8;
            case 4: return 1 << 4;
            case  5: return 1 << 5;
            case 6:
                return 1 << 6;
            case  7:
                return 1 << 7;
        }
        return 0;
    }

}
