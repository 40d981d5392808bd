/*
 * Exercises the MIDI file export that the stop button starts. export() answers the create-document
 * request with an in-memory stream and returns the bytes written to it. read() parses those bytes
 * back into one text line per event, "tick kind fields", with ticks counted from the start of the
 * track. The tests compare these lines with the expected notes, follow the pre-O path where a
 * folder dialog writes to public storage, and check that matching settings are refused when
 * dynamics are off.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.dratalio.USBMIDIConnect.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The export: the save button (the stop-shaped one) writes the sequence as a MIDI file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
    MainActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves through the create-document request and returns the file's bytes. */
    byte[] export()
    {
        activity.stopButton.performClick();
        // The button only starts the request; nothing is written until a result arrives.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("UsbMidiConnect_C_Block.mid", request.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://documents/song.mid");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The stream must be registered under the URI before the result is delivered, because the
        // bytes are read right after receiveResult returns.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return file.toByteArray();
    }

    @Test
    public void exportsBothHandsAndTheExtendedPart()
    {
        int[] header = new int[3];
        List<List<String>> tracks = read(export(), header);
        // Format 1, two tracks, 480 ticks per quarter note, which is also one position.
        assertEquals("[1, 2, 480]", Arrays.toString(header));
        // track 1: the tempo (114 BPM), then the left hand on channel 1: two eighth-note triads at
        // position 0, then the seventh chord that setting 2 gives position 1
        assertEquals(Arrays.asList("0 tempo 526315", "0 on 0 60 95", "0 on 0 64 95", "0 on 0 67 95",
                "240 off 0 60", "240 off 0 64", "240 off 0 67", "240 on 0 60 95", "240 on 0 64 95", "240 on 0 67 95",
                "480 off 0 60", "480 off 0 64", "480 off 0 67", "480 on 0 60 95", "480 on 0 64 95", "480 on 0 67 95",
                "480 on 0 71 95"), tracks.get(0).subList(0, 17));
        // track 2: the right hand on channel 2, two octaves up
        assertEquals(Arrays.asList("0 on 1 84 95", "0 on 1 88 95", "0 on 1 91 95"), tracks.get(1).subList(0, 3));
        // Every track must balance its ons and offs and close with end-of-track at 256 × 480 =
        // 122880.
        for (List<String> track : tracks)
        {
            assertEquals(track.stream().filter(e -> e.contains(" on ")).count(),
                    track.stream().filter(e -> e.contains(" off ")).count());
            // both end after the last position, 256 quarter notes on
            assertEquals(256 * 480 + " end", track.get(track.size() - 1));
        }

        activity.startCheck.performClick();
        // With the extended part on and the left hand off, a third track appears and the first
        // holds only the tempo and the end.
        activity.leftHandSwitch.performClick();
        tracks = read(export(), header);
        assertEquals("[1, 3, 480]", Arrays.toString(header));
        assertEquals(Arrays.asList("0 tempo 526315", "0 end"), tracks.get(0));
        // track 3: the synth, the extended selections, then the left hand's root an octave down
        assertEquals("0 program 2 0", tracks.get(2).get(0));
        assertEquals("0 control 2 20 0", tracks.get(2).get(1));
        // Indices 1 to 18 hold controls 20 to 37. Index 19 starts the quarter-note roots (60 − 12
        // = 48), and each ends where the next position begins.
        assertEquals(Arrays.asList("0 control 2 37 0", "0 on 2 48 95", "480 off 2 48", "480 on 2 48 95"),
                tracks.get(2).subList(18, 22));
        // 532 events: one program change, 18 controls, an on and an off for each of 256 positions,
        // and the end.
        assertEquals(1 + 18 + 2 * 256 + 1, tracks.get(2).size());
    }

    @Test
    public void savesIntoTheChosenFolderBelowO()
    {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 25 is below Android O (26), where the export asks for a folder instead of a
        // document. The real value is restored in finally so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try
        {
            activity.stopButton.performClick();
            // No create-document request is made on this path.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 is the choice that the file check below expects to land in the public
            // Downloads directory.
            shadowOf(folders).clickOnItem(1);
            folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the save triggered by the dialog finish before the file
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "UsbMidiConnect_C_Block.mid");
        int[] header = new int[3];
        List<List<String>> tracks = read(readAll(saved), header);
        assertEquals("[1, 2, 480]", Arrays.toString(header));
        assertEquals("0 on 1 84 95", tracks.get(1).get(0));
    }

    @Test
    public void refusesMatchingSettingsWithoutDynamics()
    {
        // The click turns dynamics off, since the screen starts with it on.
        activity.dynamicsCheck.performClick();
        // Settings are indexed [setting][hand][field], so this gives the right hand's motif (field
        // 2) the same value in both settings.
        activity.state.handSettings[1][1][2] = activity.state.handSettings[0][1][2];
        activity.stopButton.performClick();
        assertEquals("!=", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Right Hand Motif"));
        // The refusal shows the alert and never starts the create-document request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Wraps the checked IOException in an AssertionError, so a missing or unreadable file fails
     * the test without a throws clause.
     */
    static byte[] readAll(File file)
    {
        try
        {
            return Files.readAllBytes(file.toPath());
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Reads a MIDI file: header {format, tracks, division}, each track's events as text. */
    static List<List<String>> read(byte[] file, int[] header)
    {
        ByteBuffer in = ByteBuffer.wrap(file);
        assertEquals(0x4D546864, in.getInt());   // MThd
        assertEquals(6, in.getInt());
        // Format, track count and division are 16-bit big-endian values, ByteBuffer's default
        // order.
        for (int i = 0; i < 3; i++)
            header[i] = in.getShort();
        List<List<String>> tracks = new ArrayList<>();
        for (int t = 0; t < header[1]; t++)
        {
            assertEquals(0x4D54726B, in.getInt());   // MTrk
            // The chunk length counts the bytes after it, so end is the buffer position where this
            // track stops.
            int end = in.getInt() + in.position();
            int tick = 0;
            List<String> events = new ArrayList<>();
            while (in.position() < end)
            {
                // Delta times are variable-length. b starts at 0x80 to enter the loop, each byte
                // adds its low 7 bits, and a byte below 0x80 ends the loop; 0x83 0x60 gives 3 << 7
                // | 0x60 = 480.
                int delta = 0;
                for (int b = 0x80; b >= 0x80; delta = delta << 7 | b & 0x7F)
                    b = in.get() & 0xFF;
                // Deltas are summed, so each line shows the absolute tick within its track.
                tick += delta;
                events.add(tick + " " + event(in));
            }
            tracks.add(events);
        }
        // Nothing may follow the last track.
        assertEquals(0, in.remaining());
        return tracks;
    }

    static String event(ByteBuffer in)
    {
        // The high nibble picks the message and the low nibble is the channel.
        int status = in.get() & 0xFF;
        int channel = status & 15;
        switch (status >> 4)
        {
            case 8:
                String off = "off " + channel + " " + in.get();
                // The note-off velocity is read and dropped.
                in.get();
                return off;
            case 9:
                return "on " + channel + " " + in.get() + " " + in.get();
            case 11:
                return "control " + channel + " " + in.get() + " " + in.get();
            case 12:
                return "program " + channel + " " + in.get();
        }
        // Any other status is read as a meta event with a type byte and a one-byte length.
        int type = in.get();
        byte[] data = new byte[in.get()];
        in.get(data);
        // Tempo is three big-endian bytes of microseconds per quarter note; type 0x2F marks the
        // end of the track.
        return type == 0x51 ? "tempo " + ((data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[2] & 0xFF)
                : type == 0x2F ? "end" : "meta " + type;
    }
}
