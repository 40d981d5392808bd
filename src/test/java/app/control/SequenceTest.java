/*
 * Checks the events that ControllerState.events(part, from, to) builds. Each event is an int[]
 * {tick, status, data1, data2}, with ticks counted from the start of position from; part 1 is the
 * left hand, 2 the right hand and 3 the extended part. ons, keys and spans reduce these arrays to
 * short strings. oneSetting copies the left hand's setting 1 into setting 2, so only the field a
 * test changes differs between them. The tests edit state fields directly and read the result
 * straight back.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratalio.USBMIDIConnect.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the sequence, read from the events that play and export share. The screen starts
 * with dynamics on, so setting 2 is derived from setting 1: left hand chord 0/1, mode 0/1, motif
 * 0/1, duration 1/0, dynamics 2/1, scale 0/1, key 0/5, octave 3/2.
 */
@RunWith(RobolectricTestRunner.class)
public class SequenceTest
{
    MainActivity activity;
    ControllerState state;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.state;
    }

    /** "tick:key" of each note-on of a part over positions from to to - 1. */
    List<String> ons(int part, int from, int to)
    {
        List<String> ons = new ArrayList<>();
        // Only note-ons pass: any status whose high nibble is 0x90, whatever the channel.
        for (int[] e : state.events(part, from, to))
            if ((e[1] & 0xF0) == 0x90)
                ons.add(e[0] + ":" + e[2]);
        return ons;
    }

    /** The keys of the left hand's notes at position p, ticks left out. */
    List<String> keys(int p)
    {
        List<String> keys = new ArrayList<>();
        // Ticks restart at the range's first position, so "0:" picks the notes starting at
        // position p itself and leaves out the second eighth at 240.
        for (String on : ons(1, p, p + 1))
            if (on.startsWith("0:"))
                keys.add(on.substring(2));
        return keys;
    }

    /** Both settings of the left hand alike, so only the fields set afterwards change. */
    void oneSetting()
    {
        // clone gives setting 2 its own array, so later edits to setting 1 do not also change it.
        state.handSettings[1][0] = state.handSettings[0][0].clone();
    }

    @Test
    public void combinationBitsOfBothAlgorithms()
    {
        // Algorithm #1: field f takes bit f
        assertEquals(Arrays.asList("60", "64", "67"), keys(0));
        // Position 1 sets bit 0, so only field 0, the chord, takes setting 2's value 1.
        assertEquals(Arrays.asList("60", "64", "67", "71"), keys(1));   // bit 0: seventh chord
        assertEquals(Arrays.asList("60", "63", "67"), keys(2));         // bit 1: mode II
        // Setting 2's key 5 moves the triad from C to F: 60 + 5 = 65.
        assertEquals(Arrays.asList("65", "69", "72"), keys(64));        // bit 6: key F
        // Setting 2's octave 2 lies twelve below octave 3's 60.
        assertEquals(Arrays.asList("48", "52", "55"), keys(128));       // bit 7: octave 2

        // Algorithm #2 from the sound spinner: fields 0..6 take bit 6 - f, the octave bit 7
        activity.soundSpinner.setSelection(1, false);
        // The selection listener runs through the main looper, which must be idled before
        // chordRoute changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, state.pattern.chordRoute);
        // Under algorithm 2 the key (field 6) takes bit 6 − 6 = 0, so position 1 now changes the
        // key rather than the chord.
        assertEquals(Arrays.asList("65", "69", "72"), keys(1));         // bit 0: key
        assertEquals(Arrays.asList("60", "63", "67"), keys(2));         // bit 1: melodic minor
        assertEquals(Arrays.asList("60", "64", "67", "71"), keys(64));  // bit 6: chord
        assertEquals(Arrays.asList("48", "52", "55"), keys(128));

        // a longer sequence spreads the 256 combinations: 512 positions take two each
        activity.periodSpinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(512, state.maxPosition);
        // With 512 positions the combination is the position halved. Position 1 gives combination
        // 0, the plain triad; position 2 gives 1, the key bit under algorithm 2.
        assertEquals(Arrays.asList("60", "64", "67"), keys(1));
        assertEquals(Arrays.asList("65", "69", "72"), keys(2));
    }

    @Test
    public void durationsPerPosition()
    {
        // eighth notes on position 0, sixteenths where bit 3 takes setting 2's duration
        assertEquals(Arrays.asList("0:60", "0:64", "0:67", "240:60", "240:64", "240:67"), ons(1, 0, 1));
        // Position 8 sets bit 3, the duration field, and setting 2's duration 0 gives sixteenths:
        // four notes of three keys, 12 ons.
        assertEquals(12, ons(1, 8, 9).size());
        assertEquals("0-120 120-240 240-360 360-480", spans(state.events(1, 8, 9), 60));

        // With both settings alike, the durations below hold on every position.
        oneSetting();
        state.handSettings[0][0][3] = 2;
        // Duration 2 is a quarter note filling the whole 480-tick position.
        assertEquals("0-480", spans(state.events(1, 0, 1), 60));

        // a half note sounds on even positions only, for two positions
        state.handSettings[0][0][3] = 3;
        // Over positions 0 to 2, half notes start at positions 0 and 2 (tick 960); position 1
        // starts nothing.
        assertEquals("0-960 960-1920", spans(state.events(1, 0, 3), 64));
        assertTrue(state.events(1, 1, 2).isEmpty());
    }

    @Test
    public void eachMotif()
    {
        oneSetting();
        // Sixteenths give four notes a position, so positions 0 to 3 offer 16 ons and the first 14
        // are compared.
        state.handSettings[0][0][3] = 0;
        String[] expected = {
                "60 64 67 60 64 67 60 64 67 60 64 67 60 64",   // 0 the whole chord on each note
                "60 64 67 64 60 64 67 64 60 64 67 64 60 64",   // 1 up then down the chord
                "60 62 64 65 67 69 71 72 74 76 77 79 60 62",   // 2 a run of 12 degrees
                "60 62 64 65 67 69 71 60 62 64 65 67 69 71",   // 3 groups of 7
                "60 62 64 65 67 60 62 64 65 67 60 62 64 65"};  // 4 groups of 5
        for (int motif = 0; motif < 5; motif++)
        {
            state.handSettings[0][0][2] = motif;
            StringBuilder keys = new StringBuilder();
            // Each key is the text after the colon of "tick:key".
            for (String on : ons(1, 0, 4).subList(0, 14))
                keys.append(keys.length() == 0 ? "" : " ").append(on.split(":")[1]);
            assertEquals("motif " + motif, expected[motif], keys.toString());
        }
        // counted on from the hand's first note, not from each position
        state.handSettings[0][0][2] = 2;
        // Position 3 asked for on its own starts again at degree 0, key 60.
        assertEquals("0:60", ons(1, 3, 4).get(0));
        // Asked from position 2, the fifth note (the first of position 3, tick 480) is 67, the
        // fifth degree, because the count runs on from position 2's first note.
        assertEquals("480:67", ons(1, 2, 4).get(4));
    }

    @Test
    public void gateAndItsInversion()
    {
        // gate 50% on the left hand, note length 16: pulses of 120 ticks in each eighth note
        state.pattern.gate = 50;
        assertEquals("0-60 120-180 240-300 360-420", spans(state.events(1, 0, 1), 60));
        state.pattern.gateInverted = true;
        // Inverting keeps the other 60 ticks of each pulse.
        assertEquals("60-120 180-240 300-360 420-480", spans(state.events(1, 0, 1), 67));
        assertEquals("0-240 240-480", spans(state.events(2, 0, 1), 84));   // the right hand is not gated

        // the right hand, note length 4: pulses of 480 ticks from each note's start
        state.pattern.gateSource = 2;
        // Note length 4 gives pulses of 1920 / 4 = 480 ticks, longer than the 240-tick eighth, so
        // gate 25 keeps the first 120 ticks of each note.
        state.pattern.noteLength = 4;
        state.pattern.gate = 25;
        state.pattern.gateInverted = false;
        assertEquals("0-120 240-360", spans(state.events(2, 0, 1), 84));
        assertEquals("0-240 240-480", spans(state.events(1, 0, 1), 60));
        state.pattern.gateInverted = true;   // the last quarter of each pulse lies past the note
        // Inverted, the kept part would run from 360 to 480 of a pulse that starts with each note,
        // past the note's 240-tick end, so nothing sounds.
        assertTrue(state.events(2, 0, 1).isEmpty());

        state.pattern.gateEnabled = false;
        // With the gate disabled the other gate fields are ignored and the full eighths return.
        assertEquals("0-240 240-480", spans(state.events(2, 0, 1), 84));
    }

    @Test
    public void extendedPartVelocityAndChannels()
    {
        // The extended part is empty until startCheck turns it on.
        assertTrue(state.events(3, 0, 4).isEmpty());
        activity.startCheck.performClick();
        state.synthIndex = 3;
        state.ruleIndex = 1;
        state.transportIndex = 1;
        // Sequence 14 puts the extended part on (14 + 2) & 15 = 0, so status bytes 192 and 176
        // carry channel 0.
        state.pattern.sequence = 14;
        List<int[]> part = state.events(3, 0, 2);
        // program change to the synth, control changes 20.. for the other selections, on sequence + 2
        assertEquals("[0, 192, 3, 0]", Arrays.toString(part.get(0)));
        // Controls 20 to 37 fill indices 1 to 18, one message each.
        assertEquals("[0, 176, 20, 1]", Arrays.toString(part.get(1)));
        assertEquals("[0, 176, 21, 0]", Arrays.toString(part.get(2)));
        assertEquals("[0, 176, 37, 1]", Arrays.toString(part.get(18)));
        // a quarter note a position: the left hand's root an octave down
        assertEquals("[0, 144, 48, 95]", Arrays.toString(part.get(19)));
        assertEquals("0-480 480-960", spans(part, 48));
        // 23 = one program change, 18 controls, and an on and an off for each of the two
        // positions.
        assertEquals(23, part.size());

        // the right hand's root, on the positions whose numberCounter bit is set
        state.pattern.handMode = 3;
        // Bits 1 and 47 are set. Position 1 plays the right hand's root 84 − 12 = 72 at ticks
        // 480–960, counted from position 0. Position 47 plays from its own tick 0, and position 48
        // has no bit and stays silent.
        state.numberCounter = 2 | 1L << 47;
        assertEquals("480-960", spans(state.events(3, 0, 2), 72));
        assertEquals("0-480", spans(state.events(3, 47, 48), 72));
        assertEquals("", spans(state.events(3, 48, 49), 72));

        // hands on channels sequence and sequence + 1, & 15; latch takes the velocity seek's value
        state.pattern.latch = true;
        state.pattern.velocity = 77;
        // 158 is 0x9E, a note-on on channel 14; latch replaces the default velocity 95 with 77.
        assertEquals("[0, 158, 60, 77]", Arrays.toString(state.events(1, 0, 1).get(0)));
        // The matching note-off, 142 = 0x8E, comes at tick 240 with velocity 0.
        assertEquals("[240, 142, 60, 0]", Arrays.toString(state.events(1, 0, 1).get(3)));
        // 159 = 0x9F puts the right hand on channel 15.
        assertEquals("[0, 159, 84, 77]", Arrays.toString(state.events(2, 0, 1).get(0)));

        // a hand switched off plays nothing
        activity.rightHandSwitch.performClick();
        assertTrue(state.events(2, 0, 8).isEmpty());
    }

    /** "on-off" ticks of each note of the key. */
    static String spans(List<int[]> events, int key)
    {
        // Masking the status with 0xE0 keeps both 0x8n and 0x9n, so the key's ons and offs pair up
        // in order as "on-off", separated by spaces.
        StringBuilder s = new StringBuilder();
        for (int[] e : events)
            if ((e[1] & 0xE0) == 0x80 && e[2] == key)
                s.append((e[1] & 0xF0) == 0x90 ? (s.length() == 0 ? "" : " ") + e[0] : "-" + e[0]);
        return s.toString();
    }
}
