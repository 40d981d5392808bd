/*
 * Plays through UsbMidiStandIn and checks the recorded MIDI events, cables and status texts. The
 * static helpers finish, statuses, await and allNotesEnded are shared with BlePlayTest. A test
 * registers statuses before its click, starts a run with a button, and then calls finish. finish
 * waits for MainActivity's worker thread while idling the main looper, then checks that the
 * sequencer lock and the running flag were released. Events read "on ch=N key=K vel=V" or "off
 * ch=N key=K".
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.ScreenTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.UsbMidiStandIn;

/**
 * Plays through the USB MIDI stand-in: the audition button (the "previous" one), play, stop, the
 * hold, and the errors shown in the status.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPlayTest
{
    MainActivity activity;

    @Before
    public void setUp()
    {
        // UsbMidiStandIn's events are read through static calls, so they are cleared before each
        // test builds a new activity.
        UsbMidiStandIn.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1200 BPM: a position lasts 50 ms
        activity.state.pattern.tempo = 1200;
    }

    /** Idles the main looper until the run is over. */
    static void finish(MainActivity activity) throws InterruptedException
    {
        while (activity.workerThread.isAlive())
        {
            // Idling inside the loop handles what the worker posts to the main thread while it
            // runs; join(5) bounds each wait to 5 ms.
            shadowOf(Looper.getMainLooper()).idle();
            activity.workerThread.join(5);
        }
        // A last idle handles what was posted just before the thread ended, such as the final
        // status.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ControllerState.sequencerLock.isLocked());
        assertFalse(activity.state.running);
    }

    /** Every text the status shows from now on. */
    static List<String> statuses(MainActivity activity)
    {
        List<String> statuses = new ArrayList<>();
        activity.statusText.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s)
            {
                statuses.add(s.toString());
            }
        });
        return statuses;
    }

    /** Idles the main looper until the condition holds. */
    static void await(Supplier<Boolean> condition) throws InterruptedException
    {
        // The condition is checked before each 5 ms sleep, with the main looper idled in between;
        // the test fails once 5 seconds pass without it holding.
        for (long until = System.currentTimeMillis() + 5000; !condition.get(); Thread.sleep(5))
        {
            assertTrue(System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every note that sounded was ended, in order. */
    static void allNotesEnded(List<String> events)
    {
        Map<String, Integer> sounding = new HashMap<>();
        for (String e : events)
        {
            // The regex keeps "ch=N key=K", so "on ch=3 key=60 vel=95" and "off ch=3 key=60" count
            // against the same note.
            String note = e.replaceAll("^(on|off) (ch=\\d+ key=\\d+).*", "$2");
            sounding.merge(note, e.startsWith("on ") ? 1 : -1, Integer::sum);
            // A count of 2 means a second on before an off, and −1 an off without an on; the event
            // text becomes the failure message.
            assertTrue(e, sounding.get(note) == 0 || sounding.get(note) == 1);
        }
        // Every count back at zero means nothing is left sounding.
        assertEquals(0, sounding.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    public void auditionFollowsTheSettings() throws InterruptedException
    {
        UsbMidiStandIn.plugIn(activity, true);
        // Sequence 3 puts the hands on channels 3 and 4.
        ScreenTestBase.seek(activity.sequenceSeek, 3);
        activity.cableSpinner.setSelection(5, false);
        // The spinner's listener runs through the main looper, so it is idled before the run
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = statuses(activity);
        activity.prevButton.performClick();
        finish(activity);

        // asked for permission, then two positions: eighth-note triads on both hands, then the
        // seventh chords of setting 2 (bit 0); left hand on channel 3, right hand on 4
        assertEquals(Arrays.asList("", "USB...\n", "USB permission granted: /dev/bus/usb/001/002", "X\nend"), statuses);
        List<String> events = UsbMidiStandIn.events();
        assertEquals(Arrays.asList("on ch=3 key=60 vel=95", "on ch=3 key=64 vel=95", "on ch=3 key=67 vel=95",
                "on ch=4 key=84 vel=95", "on ch=4 key=88 vel=95", "on ch=4 key=91 vel=95",
                "off ch=3 key=60", "off ch=3 key=64", "off ch=3 key=67", "off ch=4 key=84", "off ch=4 key=88",
                "off ch=4 key=91", "on ch=3 key=60 vel=95"), events.subList(0, 13));
        // Indices 24 to 31 come after position 0's 24 events (12 ons, 12 offs), when position 1
        // opens with both hands' four-note seventh chords.
        assertEquals(Arrays.asList("on ch=3 key=60 vel=95", "on ch=3 key=64 vel=95", "on ch=3 key=67 vel=95",
                "on ch=3 key=71 vel=95", "on ch=4 key=84 vel=95", "on ch=4 key=88 vel=95", "on ch=4 key=91 vel=95",
                "on ch=4 key=95 vel=95"), events.subList(24, 32));
        // Position 1 adds 32 events: two eighths of 8 ons and 8 offs each.
        assertEquals(24 + 32, events.size());
        allNotesEnded(events);
        // Every message went out on cable 5, the index picked in cableSpinner.
        assertTrue(UsbMidiStandIn.cables().stream().allMatch(cable -> cable == 5));
        // The position text counts the two positions played.
        assertEquals("2", activity.positionText.getText().toString());
        assertEquals("X\nend", activity.statusText.getText().toString());
    }

    @Test
    public void playThenStopAndTheHold() throws InterruptedException
    {
        UsbMidiStandIn.plugIn(activity, true);
        activity.playButton.performClick();
        await(() -> UsbMidiStandIn.events().size() > 100);

        // a long press holds the play at the end of the position
        assertTrue(activity.playButton.performLongClick());
        // 150 ms covers the rest of the current 50 ms position, so the count taken then must stay
        // fixed through the next 250 ms.
        Thread.sleep(150);
        int held = UsbMidiStandIn.events().size();
        Thread.sleep(250);
        assertEquals(held, UsbMidiStandIn.events().size());

        // releasing the button plays on
        activity.playButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> UsbMidiStandIn.events().size() > held + 50);
        activity.nextButton.performClick();
        finish(activity);

        // stopped at once, every sounding note ended
        int position = activity.positionSeek.getProgress();
        // Stopping at once leaves the position past the few played before the hold but well under
        // 100.
        assertTrue(position > 4 && position < 100);
        allNotesEnded(UsbMidiStandIn.events());
        assertEquals("X\nend", activity.statusText.getText().toString());
    }

    @Test
    public void noDeviceAndARefusedPermissionEndInTheStatus() throws InterruptedException
    {
        activity.playButton.performClick();
        finish(activity);
        // With no device the run ends straight away, and the reason follows "end".
        assertEquals("X\nend: no USB MIDI device", activity.statusText.getText().toString());

        // With false the permission request is refused, as the statuses below show.
        UsbDevice device = UsbMidiStandIn.plugIn(activity, false);
        List<String> statuses = statuses(activity);
        activity.playButton.performClick();
        finish(activity);
        assertTrue(statuses.contains("USB permission refused: " + device.getDeviceName()));
        assertEquals("X\nend: USB permission refused", activity.statusText.getText().toString());
        // A refused permission sends nothing.
        assertTrue(UsbMidiStandIn.events().isEmpty());
    }

    @Test
    public void connectButtonListsTheUsbDevices()
    {
        UsbDevice device = UsbMidiStandIn.plugIn(activity, false);
        activity.connectButton.performClick();
        // With one device plugged in, the status is exactly that device's toString.
        assertEquals(device.toString(), activity.statusText.getText().toString());
    }
}
