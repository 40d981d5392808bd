/*
 * Holds every setting the screen edits and turns them into MIDI events, which are either written
 * to a Standard MIDI File or sent live to a USB or BLE device. events() builds a sorted list of
 * {tick, status, data1, data2} arrays for one part and range of positions, using field(), root(),
 * degree() and motif() over handSettings, pattern and the extended selections. writeTrack() and
 * play() both read that list. run() is the worker-thread entry: it takes sequencerLock, opens the
 * device and plays. It then always silences the notes still sounding, closes the device and posts
 * END. The screen talks to a running play through the volatile flags, and the USB permission
 * answer arrives through permissionAnswered() under this object's monitor.
 */
package app.control;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dratalio.USBMIDIConnect.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;

/**
 * The state behind the screen and the engine that plays it: run() plays the sequence on the
 * worker thread, writeTrack() exports it as a MIDI file.
 */
public final class ControllerState implements Runnable
{
    /**
     * Held for the whole of a run; the screen refuses changes while it is held.
     */
    public static final ReentrantLock sequencerLock = new ReentrantLock();

    /**
     * Used by openUsb to list the devices, check and request permission, and open the connection.
     */
    public final UsbManager usbManager;
    public final BluetoothManager bluetoothManager;
    /**
     * Passed to requestPermission in openUsb.
     */
    public final PendingIntent permissionIntent;

    public final PatternState pattern = new PatternState();
    /**
     * [setting][hand][field]: setting 0 or 1, hand 0 left and 1 right, field 0 chord, 1 mode,
     * 2 motif, 3 duration, 4 dynamics, 5 scale, 6 key, 7 octave. -1 marks a field not yet set.
     */
    public final int[][][] handSettings = new int[2][2][8];
    /**
     * Picks, through ChannelIndex.indexOf, which setting of handSettings the chord spinners edit;
     * ItemSelectListener treats 1 and 2 as the two choices.
     */
    public int mode = 1;
    /**
     * 2 plays to USB, 3 to BLE; any other value makes run() play with no device, so nothing is
     * sent.
     */
    public int interfaceType = 2;
    public boolean extendedEnabled;
    public boolean leftHandOn;
    public boolean rightHandOn;
    public boolean keyLock;
    public boolean previousKeyLock;
    public int savedKey;
    public int savedRightDuration;
    public boolean savedLeftHandOn;
    public boolean savedRightHandOn;
    /**
     * Written only by updateOctaveRange.
     */
    public boolean highOctave;
    public boolean proAudio;
    public boolean lowLatencyAudio;

    public int defaultInterface;
    public int defaultCable;
    public int ruleIndex;
    public int progressionIndex;
    public int timedMappingIndex;
    public int synthIndex;
    public int voiceLeadingIndex;
    public int inputType;
    public int scaleChordIndex;
    public int channelIndex;
    public int performerIndex;
    public int themeIndex;
    public int defaultThemeIndex;
    public int rangeIndex;
    public int timeMappingIndex;
    public int rhythmIndex;
    public int lengthIndex;
    public int secondSynthIndex;
    public int timbreIndex;
    public int repeatIndex;
    public int scalesIndex;
    public int transportIndex;
    /**
     * 1 or 2, recomputed by updateRouting; 2 counts as one voice in hasVoiceConflict.
     */
    public int routeMode = 1;
    public boolean voiceBusy;
    /**
     * A mask over positions for the extended bass, where bit p % 48 set lets position p sound and
     * 0 lets every position sound. Example: 5 (bits 0 and 2) sounds positions 0, 2, 48, 50 and so
     * on.
     */
    public long numberCounter;

    /**
     * Above 0, play ends after this many positions have been posted, counted across jumps; 0 plays
     * on to maxPosition.
     */
    public int startMode;
    public int startPosition;
    /**
     * The end of the sequence, excluded; field() scales positions by 256 / maxPosition so that the
     * positions spread over combinations 0 to 255.
     */
    public int maxPosition = 256;
    /**
     * The part writeTrack writes, 1 to 3; it is passed straight to events() as the part.
     */
    public int track;
    public OutputStream outputStream;
    public volatile boolean running;
    /**
     * Checked by waitTicks, the hold loop, play and waitForConnection, so a stop takes effect
     * within one short sleep.
     */
    public volatile boolean stopRequested;
    /**
     * The hold: while true, play waits at the end of each position; PlayTouchListener clears it
     * when the finger lifts.
     */
    public volatile boolean delayEnabled;
    /**
     * Seen by play at the end of a position, where it restarts from pattern.position with freshly
     * built events.
     */
    public volatile boolean pendingRefresh;
    /**
     * Only read together with pendingRefresh; it also turns off every sounding note before the
     * jump.
     */
    public volatile boolean pendingChords;
    /**
     * openBle resets it to 0 and then waits for 3 after connecting and 6 after service discovery;
     * 5 ends any wait as a failure.
     */
    public volatile int connectionState;
    /**
     * True when a BLE write may start; send clears it before each write and waits for it to come
     * back, so one write is in flight at a time.
     */
    public volatile boolean bleReady;
    /**
     * Counts every BASE_DELAY sleep spent waiting for bleReady.
     */
    public int bleDelayCount;

    public ControllerState(UsbManager usbManager, BluetoothManager bluetoothManager, PendingIntent permissionIntent)
    {
        this.usbManager = usbManager;
        this.bluetoothManager = bluetoothManager;
        this.permissionIntent = permissionIntent;
        // Every field of both settings and both hands starts at -1, unset.
        for (int[][] setting : handSettings)
            for (int[] hand : setting)
                Arrays.fill(hand, -1);
    }

    /**
     * The number of notes of each scale: scales 0 to 2 have 7, scale 3 has 8 and scale 4 has 6.
     */
    public int[] scaleSizes(int leftScale, int rightScale)
    {
        return new int[] {scaleSize(leftScale), scaleSize(rightScale)};
    }

    static int scaleSize(int scale)
    {
        return MusicTables.isFirstGroup(scale) ? 7 : scale == 3 ? 8 : 6;
    }

    /**
     * Recomputes routeMode, voiceBusy and keyLock from the extended selections.
     */
    public void updateRouting()
    {
        // Example: extended on with synthIndex 5 gives 2; synthIndex 3, or extended off, gives 1.
        routeMode = extendedEnabled && (synthIndex == 4 || synthIndex == 5) ? 2 : 1;
        // Unlike the other two, this does not depend on extendedEnabled.
        voiceBusy = inputType == 1 && synthIndex == 6 && performerIndex == 2;
        keyLock = extendedEnabled && pattern.handMode == 3 && scaleChordIndex == 1;
    }

    /**
     * Hand mode 3 with range 1 plays in the high range, where the octaves are fixed.
     */
    public void updateOctaveRange()
    {
        highOctave = !octaveEditable();
    }

    public boolean octaveEditable()
    {
        return !(pattern.handMode == 3 && rangeIndex == 1);
    }

    /**
     * A preset bank above 0 offers two extra voices; more than two voices in use is a conflict.
     */
    public static boolean hasVoiceConflict(int handMode, int rangeIndex, int inputType, int channelIndex,
                                           int routeMode, int performerIndex, int timbreIndex)
    {
        // Each active option adds one voice. Example: handMode 2, inputType 1 and timbreIndex 1
        // make 3 voices, a conflict, while any two of them alone do not.
        int voices = (handMode == 2 ? 1 : 0) + (inputType == 1 ? 1 : 0) + (channelIndex == 1 ? 1 : 0)
                + (routeMode == 2 ? 1 : 0) + (performerIndex == 2 ? 1 : 0) + (rangeIndex == 1 ? 1 : 0)
                + (timbreIndex > 0 ? 1 : 0);
        return voices > 2;
    }


    // ---------------------------------------------------------------------------------------------
    // The sequence, shared by play and export

    /**
     * Ticks per quarter note; one position is one quarter note.
     */
    public static final int PPQ = 480;

    /**
     * The five scales: major, melodic minor, harmonic minor, eight notes and whole tone.
     */
    static final int[][] SCALES = {
            {0, 2, 4, 5, 7, 9, 11},
            {0, 2, 3, 5, 7, 9, 11},
            {0, 2, 3, 5, 7, 8, 11},
            {0, 2, 3, 5, 6, 8, 9, 11},
            {0, 2, 4, 6, 8, 10}};
    /**
     * The chords as stacks of scale degrees: triad, seventh, fifth, ninth and single note.
     */
    static final int[][] CHORDS = {{0, 2, 4}, {0, 2, 4, 6}, {0, 4}, {0, 2, 4, 6, 8}, {0}};

    /**
     * Events are {tick, status, data1, data2}. At the same tick note-offs come first, so a note
     * that sounds again is not cut; otherwise the order they were made in stays.
     */
    static final Comparator<int[]> BY_TICK = (a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0])
            : Boolean.compare((a[1] & 0xF0) != 0x80, (b[1] & 0xF0) != 0x80);

    /**
     * Field f of hand h at position p: the combination p * 256 / maxPosition picks the setting by
     * bit f (chord route 0, Algorithm #1) or bit 6 - f (Algorithm #2); the octave always by bit 7.
     */
    int field(int hand, int f, int p)
    {
        // Example: maxPosition 256 makes the combination equal to p; maxPosition 64 gives p * 4,
        // so position 3 is combination 12 (binary 1100).
        int combination = p * 256 / maxPosition;
        // With combination 12, the motif (field 2) reads bit 2, which is 1, under chord route 0,
        // and setting 0 through bit 4 under the other route, so the route reverses which positions
        // switch which fields.
        int bit = f == 7 || pattern.chordRoute == 0 ? f : 6 - f;
        return handSettings[(combination >> bit) & 1][hand][f];
    }

    int root(int hand, int p)
    {
        // Example: octave 2 and key 5 give 2 * 12 + 5 + 24 = 53.
        return field(hand, 7, p) * 12 + field(hand, 6, p) + 24;
    }

    int velocity(int hand, int p)
    {
        // Latch gives every note pattern.velocity; otherwise dynamics 0, 1, 2 or 3 give 31, 63, 95
        // or 127.
        return pattern.latch ? pattern.velocity : 31 + 32 * field(hand, 4, p);
    }

    /**
     * Semitones from the root to scale degree d of the scale rotated to start at degree mode.
     */
    static int degree(int scale, int mode, int d)
    {
        // Example: the major scale with mode 1 and degree 2 gives pitch 3 (5) minus pitch 1 (2), 3
        // semitones.
        return pitch(SCALES[scale], mode + d) - pitch(SCALES[scale], mode);
    }

    static int pitch(int[] scale, int d)
    {
        // Degrees past the scale wrap into the next octave: in the major scale, degree 9 is
        // scale[2] + 12 = 16.
        return scale[d % scale.length] + 12 * (d / scale.length);
    }

    /**
     * The scale degrees that note k of a hand sounds: 0 the whole chord, 1 up then down the chord
     * tones, 2 a run up 12 degrees, 3 and 4 groups of 7 and 5 degrees.
     */
    static int[] motif(int motif, int[] chord, int k)
    {
        switch (motif)
        {
            case 0:
                return chord;
            case 1:
                // For a triad turn is 4, so k = 0, 1, 2, 3, 4 picks indices 0, 1, 2, 1, 0, that is
                // degrees 0, 2, 4, 2, 0.
                int turn = 2 * chord.length - 2;
                // A one-note chord gives turn 0; the guard avoids a remainder by zero and always
                // plays that note.
                int i = turn == 0 ? 0 : k % turn;
                return new int[] {chord[i < chord.length ? i : turn - i]};
            case 2:
                return new int[] {k % 12};
            case 3:
                return new int[] {k % 7};
            default:
                return new int[] {k % 5};
        }
    }

    /**
     * The events of one part (1 left hand, 2 right hand, 3 extended part) over positions from to
     * to - 1, sorted, with ticks counted from the start of position from. Play and export both
     * use it.
     */
    public List<int[]> events(int part, int from, int to)
    {
        List<int[]> events = new ArrayList<>();
        // Each part takes its own channel after pattern.sequence, wrapped to 0..15: sequence 15
        // puts the left hand on 15, the right on 0 and the extended part on 1.
        int channel = (pattern.sequence + part - 1) & 15;

        if (part == 3)
        {
            if (!extendedEnabled || from >= to)
                return events;
            // Selection i goes out as controller 20 + i, so this order fixes the numbers:
            // ruleIndex is 20 and transportIndex 37.
            int[] selections = {ruleIndex, progressionIndex, timedMappingIndex, secondSynthIndex,
                    voiceLeadingIndex, inputType, scaleChordIndex, channelIndex, performerIndex, themeIndex,
                    rangeIndex, timeMappingIndex, rhythmIndex, lengthIndex, timbreIndex, repeatIndex,
                    scalesIndex, transportIndex};
            // At tick 0, before any note: a program change with synthIndex, then the controllers,
            // each value masked to 0..127.
            events.add(new int[] {0, 0xC0 | channel, synthIndex & 127, 0});
            for (int i = 0; i < selections.length; i++)
                events.add(new int[] {0, 0xB0 | channel, 20 + i, selections[i] & 127});
            // the bass: the root of the hand that handMode picks, one octave down
            int hand = pattern.handMode == 3 ? 1 : 0;
            // Each bass note lasts exactly one position.
            for (int p = from; p < to; p++)
                if (numberCounter == 0 || (numberCounter >> (p % 48) & 1) != 0)
                    addNote(events, (p - from) * PPQ, PPQ, channel, root(hand, p) - 12, velocity(hand, p), false);
        }
        else if (part == 1 ? leftHandOn : rightHandOn)
        {
            int hand = part - 1;
            // The gate applies only to the hand that gateSource names (1 left, 2 right), and only
            // with a gate above 0 and the switch on.
            boolean gated = pattern.gate > 0 && pattern.gateEnabled && pattern.gateSource == part;
            // notes are counted on from the hand's first note
            int k = 0;

            for (int p = from; p < to; p++)
            {
                int duration = field(hand, 3, p);
                // a half note sounds on even positions only
                if (duration == 3 && p % 2 != 0)
                    continue;
                // Duration d gives notes of 120 << d ticks: 0 four sixteenths of 120, 1 two
                // eighths of 240, 2 one quarter of 480; 3 is one note of 960 ticks that also
                // covers the next position.
                int length = 120 << duration;
                int count = duration == 3 ? 1 : PPQ / length;
                int root = root(hand, p);
                int scale = field(hand, 5, p);
                int mode = field(hand, 1, p);
                int[] chord = CHORDS[field(hand, 0, p)];

                // k carries across positions, so motif 1 goes on with its up-and-down path instead
                // of starting again at each position.
                for (int n = 0; n < count; n++, k++)
                    for (int d : motif(field(hand, 2, p), chord, k))
                        addNote(events, (p - from) * PPQ + n * length, length, channel,
                                root + degree(scale, mode, d), velocity(hand, p), gated);
            }
        }

        // Long notes put note-offs after later note-ons, so the list is sorted; writeTrack turns
        // neighbouring ticks into deltas and play waits tick by tick, so both rely on ascending
        // order.
        events.sort(BY_TICK);
        return events;
    }

    /**
     * One note, or with the gate its pulses of 1920 / noteLength ticks, each sounding for the
     * first (inverted: the last) gate% of the pulse. Keys outside MIDI's 0..127 are left out.
     */
    void addNote(List<int[]> events, int tick, int length, int channel, int key, int velocity, boolean gated)
    {
        // The note-on and its note-off are both left out, so sounding never marks a key it can't
        // turn off.
        if (key < 0 || key > 127)
            return;
        // Without the gate one pulse spans the whole note, so the loop below runs once. Example:
        // noteLength 8 gives pulses of 240 ticks, and gate 50 sounds 120 of each.
        int pulse = gated ? 1920 / pattern.noteLength : length;
        int on = gated ? pulse * pattern.gate / 100 : length;

        for (int start = tick; start < tick + length; start += pulse)
        {
            // Inverted, a pulse sounds its last on ticks: pulse 240 and on 120 at start 0 sound
            // from 120 to 240.
            int begin = gated && pattern.gateInverted ? start + pulse - on : start;
            // The end is clipped to the note, and a pulse whose sounding part starts at or after
            // the note's end writes nothing.
            int end = Math.min(begin + on, tick + length);
            if (begin < end)
            {
                events.add(new int[] {begin, 0x90 | channel, key, velocity & 127});
                events.add(new int[] {end, 0x80 | channel, key, 0});
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Export

    /**
     * Writes MIDI file track number track: track 1 starts the file with its header and holds the
     * tempo and the left hand, track 2 the right hand, track 3 the extended part.
     */
    public void writeTrack() throws IOException
    {
        // MThd, length 6, format 1 and the track count (3 with the extended part, else 2), then
        // PPQ as the division in two bytes: 480 is 0x01 0xE0.
        if (track == 1)
            outputStream.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) (extendedEnabled ? 3 : 2),
                    (byte) (PPQ >> 8), (byte) PPQ});

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (track == 1)
        {
            // The tempo meta event takes microseconds per quarter: 120 bpm gives 500000, written
            // as 0x07 0xA1 0x20.
            int microseconds = 60000000 / pattern.tempo;
            data.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (microseconds >> 16), (byte) (microseconds >> 8),
                    (byte) microseconds});
        }
        int last = 0;
        // Exports from the current position to the end; ticks start at 0 at that position.
        for (int[] event : events(track, pattern.position, maxPosition))
        {
            // Each event's time is stored as its distance from the previous event.
            writeDelta(data, event[0] - last);
            last = event[0];
            data.write(event[1]);
            data.write(event[2]);
            // A program change is written with its one data byte only.
            if (dataBytes(event[1]) == 2)
                data.write(event[3]);
        }
        // The end-of-track meta event, required to close each track.
        data.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});

        // The chunk length must come before the data, so the track is built in memory first and
        // its size written big-endian.
        int size = data.size();
        outputStream.write(new byte[] {'M', 'T', 'r', 'k', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
                (byte) size});
        data.writeTo(outputStream);
    }

    static int dataBytes(int status)
    {
        int command = status & 0xF0;
        // Program change (0xC0) and channel pressure (0xD0) carry one data byte; every other
        // channel message carries two.
        return command == 0xC0 || command == 0xD0 ? 1 : 2;
    }

    /**
     * A delta time as a variable-length quantity: 7 bits a byte, the high bit set on all but the
     * last.
     */
    static void writeDelta(OutputStream out, int value) throws IOException
    {
        // Example: 200 (binary 11001000) leaves shift at 7 and writes 0x81, then 200 & 0x7F =
        // 0x48; 0 writes a single 0x00.
        int shift = 28;
        while (shift > 0 && value >> shift == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | (value >> shift) & 0x7F);
        out.write(value & 0x7F);
    }

    // ---------------------------------------------------------------------------------------------
    // Play

    /**
     * Every wait for a device (permission, connection, services, a BLE write) ends after this.
     */
    static final int TIMEOUT_MS = 3000;

    /**
     * usbConnection and characteristic pick the output in send; with both null, play runs on time
     * but sends nothing.
     */
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpoint;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * The answer to the USB permission request; null until it comes.
     */
    private Boolean usbPermission;
    /**
     * Base of the 13-bit BLE timestamps; play sets it when it starts.
     */
    private long startMillis;
    /**
     * [channel][key] is true from a note-on with velocity above 0 until its note-off, so notesOff
     * silences exactly what is still held.
     */
    private final boolean[][] sounding = new boolean[16][128];

    /**
     * Called on the main thread with the answer to the USB permission request.
     */
    public synchronized void permissionAnswered(boolean granted)
    {
        // Wakes openUsb, which waits on this same monitor.
        usbPermission = granted;
        notifyAll();
    }

    /**
     * Plays the sequence on the worker thread to the USB (interfaceType 2) or BLE (3) device, or
     * with no device, holding sequencerLock throughout; ends by posting END with the error text,
     * or null.
     */
    @Override
    public void run()
    {
        // Taken before anything else so that the screen sees it held for the whole run, including
        // opening the device.
        sequencerLock.lock();
        String error = null;
        try
        {
            stopRequested = false;
            running = true;
            startPosition = pattern.position;
            // An open that fails returns its error text and play is skipped.
            error = interfaceType == 2 ? openUsb() : interfaceType == 3 ? openBle() : null;
            if (error == null)
                play();
        }
        catch (Exception e)
        {
            error = e.toString();
        }
        finally
        {
            try
            {
                // Runs even after a stop or a failure so no note is left hanging; its own failure
                // is reported only if nothing failed before.
                notesOff();
            }
            catch (Exception e)
            {
                if (error == null)
                    error = e.toString();
            }
            // Closes after notesOff, which still needs the device.
            close();
            running = false;
            sequencerLock.unlock();
            // Posted last, after the lock is free, so the screen can start the next run as soon as
            // it sees END.
            MainActivity.messageHandler.obtainMessage(Logger.END, error).sendToTarget();
        }
    }

    /**
     * The one loop for every output: sends each event at its tick at pattern.tempo, posts each
     * position when it is over, then holds while delayEnabled and jumps on pendingRefresh.
     */
    private void play() throws IOException, InterruptedException
    {
        startMillis = System.currentTimeMillis();
        long time = System.nanoTime();
        int from = pattern.position;
        int played = 0;

        while (true)
        {
            // Example: startMode 4, 1 position already played and from 10 give end = min(10 + 4 -
            // 1, maxPosition) = 13.
            int end = startMode > 0 ? Math.min(from + startMode - played, maxPosition) : maxPosition;
            if (from >= end)
                return;
            List<int[]> events = new ArrayList<>();
            // The three parts are merged and sorted again so their events interleave by tick.
            for (int part = 1; part <= 3; part++)
                events.addAll(events(part, from, end));
            events.sort(BY_TICK);

            int tick = 0;
            int next = 0;
            int p = from;
            boolean jump = false;

            while (!jump && (next < events.size() || p < end))
            {
                // Position p covers ticks (p - from) * PPQ up to (p - from + 1) * PPQ; past end
                // only note-offs of notes that outlast the range are left, so there is no
                // boundary.
                int positionEnd = p < end ? (p - from + 1) * PPQ : Integer.MAX_VALUE;
                // An event exactly on the boundary belongs to the next position, so the position
                // is posted before it.
                boolean positionOver = next == events.size() || events.get(next)[0] >= positionEnd;
                int at = positionOver ? positionEnd : events.get(next)[0];
                // Each wait counts on from the previous target time, not from the clock, so time
                // spent sending doesn't add up into drift.
                time = waitTicks(time, at - tick);
                if (stopRequested)
                    return;
                tick = at;

                if (!positionOver)
                {
                    send(events.get(next++));
                    continue;
                }
                // Positions are posted as they end, p then moves on to the next.
                MainActivity.messageHandler.obtainMessage(Logger.POSITION, p++, 0).sendToTarget();
                played++;

                // the hold: time stands still while the play button is held
                long held = System.nanoTime();
                while (delayEnabled && !stopRequested)
                    Thread.sleep(10);
                // The time of the hold is added to the base, so the events that follow keep their
                // spacing instead of being rushed.
                time += System.nanoTime() - held;

                if (pendingRefresh)
                {
                    pendingRefresh = false;
                    if (pendingChords)
                    {
                        pendingChords = false;
                        notesOff();
                    }
                    // played keeps counting through the jump, so startMode still limits the
                    // positions posted in all.
                    from = pattern.position;
                    jump = true;
                }
            }
            // Without a jump the range is done.
            if (!jump)
                return;
        }
    }

    /**
     * Waits until ticks after time (nanoseconds) at the current tempo, or until a stop; returns the
     * time waited for.
     */
    private long waitTicks(long time, int ticks) throws InterruptedException
    {
        // Example: 480 ticks at 120 bpm is 480 * 60e9 / (120 * 480) = 500,000,000 ns, half a
        // second. The returned target becomes the base of the next wait.
        long until = time + (long) (ticks * 60e9 / ((double) pattern.tempo * PPQ));
        // Sleeps in slices of at most 20 ms so that a stop is seen quickly; the +1 keeps a wait
        // under a millisecond from becoming 0.
        for (long left; !stopRequested && (left = until - System.nanoTime()) > 0; )
            Thread.sleep(Math.min(left / 1000000 + 1, 20));
        return until;
    }

    private void notesOff() throws IOException, InterruptedException
    {
        for (int channel = 0; channel < 16; channel++)
            for (int key = 0; key < 128; key++)
                if (sounding[channel][key])
                    send(new int[] {0, 0x80 | channel, key, 0});
    }

    /**
     * Sends one event to the open device (none: nothing is sent) and keeps count of sounding notes.
     */
    private void send(int[] event) throws IOException, InterruptedException
    {
        int command = event[1] & 0xF0;
        // A note-on with velocity 0 counts as a note-off.
        if (command == 0x80 || command == 0x90)
            sounding[event[1] & 15][event[2]] = command == 0x90 && event[3] > 0;

        if (usbConnection != null)
        {
            // USB-MIDI event packet: cable and code index, then the message
            byte[] packet = {(byte) ((defaultCable & 15) << 4 | event[1] >> 4), (byte) event[1], (byte) event[2],
                    (byte) (dataBytes(event[1]) == 2 ? event[3] : 0)};
            // A negative result is the only failure bulkTransfer reports.
            if (usbConnection.bulkTransfer(usbEndpoint, packet, packet.length, TIMEOUT_MS) < 0)
                throw new IOException("USB transfer failed");
        }
        else if (characteristic != null)
        {
            // BLE-MIDI packet: header and timestamp bytes from the milliseconds since the start
            int millis = (int) (System.currentTimeMillis() - startMillis) & 0x1FFF;
            // copyOf cuts the packet to header, timestamp, status and the one or two data bytes
            // the status takes.
            byte[] packet = Arrays.copyOf(new byte[] {(byte) (0x80 | millis >> 7), (byte) (0x80 | millis & 0x7F),
                    (byte) event[1], (byte) event[2], (byte) event[3]}, 3 + dataBytes(event[1]));
            // Waits BASE_DELAY at a time for bleReady and gives up once the waits reach
            // TIMEOUT_MS.
            for (int waits = 0; !bleReady; waits++)
            {
                if (waits * MusicTables.BASE_DELAY >= TIMEOUT_MS)
                {
                    // Clearing characteristic makes the later sends of this run, including those
                    // from notesOff, send nothing.
                    characteristic = null;
                    throw new IOException("BLE write timeout");
                }
                Thread.sleep((long) MusicTables.BASE_DELAY);
                bleDelayCount++;
            }
            bleReady = false;
            characteristic.setValue(packet);
            if (!gatt.writeCharacteristic(characteristic))
            {
                characteristic = null;
                throw new IOException("BLE write failed");
            }
        }
    }

    /**
     * Opens the first USB device with a MIDI streaming interface (class 1, subclass 3), asking
     * for permission when needed; returns the error text, or null.
     */
    private String openUsb() throws InterruptedException
    {
        UsbDevice device = null;
        UsbInterface midi = null;

        // Devices are tried in the map's order, and the first with any MIDI streaming interface is
        // used.
        for (UsbDevice candidate : usbManager.getDeviceList().values())
        {
            // the interface numbered defaultInterface, else the first MIDI streaming one
            for (int i = 0; i < candidate.getInterfaceCount(); i++)
            {
                UsbInterface usb = candidate.getInterface(i);
                // A later interface replaces the chosen one only when its id is defaultInterface
                // and the chosen one's is not: with defaultInterface 1 and MIDI interfaces 0 and
                // 1, interface 1 is used.
                if (usb.getInterfaceClass() == 1 && usb.getInterfaceSubclass() == 3
                        && (midi == null || usb.getId() == defaultInterface && midi.getId() != defaultInterface))
                    midi = usb;
            }
            if (midi != null)
            {
                device = candidate;
                break;
            }
        }
        if (device == null)
            return "no USB MIDI device";

        if (!usbManager.hasPermission(device))
        {
            synchronized (this)
            {
                // Cleared before the request, so an answer that arrives at once is kept and not
                // overwritten.
                usbPermission = null;
            }
            usbManager.requestPermission(device, permissionIntent);
            synchronized (this)
            {
                long until = System.currentTimeMillis() + TIMEOUT_MS;
                // Waits again after an early wake-up, with the time left, for at most TIMEOUT_MS
                // in all.
                for (long left; usbPermission == null && (left = until - System.currentTimeMillis()) > 0; )
                    wait(left);
                if (usbPermission == null)
                    return "no answer to the USB permission request";
                if (!usbPermission)
                    return "USB permission refused";
            }
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null)
            return "cannot open " + device.getDeviceName();
        // With force true, claimInterface detaches a kernel driver that holds the interface.
        if (!connection.claimInterface(midi, true))
        {
            connection.close();
            return "cannot claim interface " + midi.getId();
        }
        // Kept before the endpoint search so that close() releases the interface even when no
        // endpoint is found.
        usbConnection = connection;
        usbInterface = midi;
        for (int i = 0; i < midi.getEndpointCount(); i++)
        {
            UsbEndpoint endpoint = midi.getEndpoint(i);
            // When there are several bulk OUT endpoints, the last one is kept.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                usbEndpoint = endpoint;
        }
        return usbEndpoint == null ? "no bulk OUT endpoint" : null;
    }

    /**
     * Connects to a bonded BLE device and finds its BLE-MIDI characteristic; returns the error
     * text, or null.
     */
    private String openBle() throws InterruptedException
    {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without Bluetooth, where the adapter is null, is treated like one with no
        // bonded device.
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty())
            return "no bonded BLE device";
        // Takes the first bonded device in the set's order.
        BluetoothDevice device = bonded.iterator().next();
        MainActivity.portName = device.getName();

        // Reset so that a state left from an earlier run can't end the wait.
        connectionState = 0;
        gatt = device.connectGatt(MainActivity.appContext, false, new BleGattCallback(this));
        if (!waitForConnection(3))
            return "BLE connection failed";
        // Discovery starts only once the connection has reached state 3.
        gatt.discoverServices();
        if (!waitForConnection(6))
            return "BLE service discovery failed";

        BluetoothGattService service = gatt.getService(MusicTables.SERVICE_UUID);
        characteristic = service == null ? null : service.getCharacteristic(MusicTables.CHARACTERISTIC_UUID);
        if (characteristic == null)
            return "no BLE-MIDI service";
        // Set so that the first write may start at once.
        bleReady = true;
        return null;
    }

    /**
     * Waits for the GATT callback to reach the connection state; false on a disconnection, a stop
     * or a timeout.
     */
    private boolean waitForConnection(int state) throws InterruptedException
    {
        // Polls every 10 ms.
        for (long until = System.currentTimeMillis() + TIMEOUT_MS; connectionState != state; Thread.sleep(10))
            if (connectionState == 5 || stopRequested || System.currentTimeMillis() > until)
                return false;
        return true;
    }

    /**
     * Closes the device; a device that is gone already can't stop the run from ending.
     */
    private void close()
    {
        // A failure while closing is skipped; the handles below are cleared either way.
        try
        {
            if (usbConnection != null)
            {
                usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
            }
            if (gatt != null)
            {
                gatt.disconnect();
                gatt.close();
            }
        }
        catch (RuntimeException e)
        {
            // nothing more to close
        }
        // Cleared so that send and the next run start with no device.
        usbConnection = null;
        usbEndpoint = null;
        gatt = null;
        characteristic = null;
    }
}
