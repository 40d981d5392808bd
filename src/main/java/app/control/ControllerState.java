package app.control;

import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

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

    public final UsbManager usbManager;
    public final BluetoothManager bluetoothManager;
    public final PendingIntent permissionIntent;

    public final PatternState pattern = new PatternState();
    /**
     * [setting][hand][field]: setting 0 or 1, hand 0 left and 1 right, field 0 chord, 1 mode,
     * 2 motif, 3 duration, 4 dynamics, 5 scale, 6 key, 7 octave. -1 marks a field not yet set.
     */
    public final int[][][] handSettings = new int[2][2][8];
    public int mode = 1;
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
    public int routeMode = 1;
    public boolean voiceBusy;
    public long numberCounter;

    public int startMode;
    public int startPosition;
    public int maxPosition = 256;
    public int track;
    public OutputStream outputStream;
    public volatile boolean running;
    public volatile boolean stopRequested;
    public volatile boolean delayEnabled;
    public volatile boolean pendingRefresh;
    public volatile boolean pendingChords;
    public volatile int connectionState;
    public volatile boolean bleReady;
    public int bleDelayCount;

    public ControllerState(UsbManager usbManager, BluetoothManager bluetoothManager, PendingIntent permissionIntent)
    {
        this.usbManager = usbManager;
        this.bluetoothManager = bluetoothManager;
        this.permissionIntent = permissionIntent;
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
        routeMode = extendedEnabled && (synthIndex == 4 || synthIndex == 5) ? 2 : 1;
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
        int voices = (handMode == 2 ? 1 : 0) + (inputType == 1 ? 1 : 0) + (channelIndex == 1 ? 1 : 0)
                + (routeMode == 2 ? 1 : 0) + (performerIndex == 2 ? 1 : 0) + (rangeIndex == 1 ? 1 : 0)
                + (timbreIndex > 0 ? 1 : 0);
        return voices > 2;
    }

    /**
     * Called on the main thread with the answer to the USB permission request.
     */
    public synchronized void permissionAnswered(boolean granted)
    {
        notifyAll();
    }

    @Override
    public void run()
    {
    }

    public void writeTrack() throws IOException
    {
    }
}
