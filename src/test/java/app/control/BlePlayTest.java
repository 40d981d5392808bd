/*
 * Drives MainActivity through a device that BleMidiStandIn pairs under the name "Piano", with the
 * BLE radio chosen. It reuses UsbPlayTest's helpers to record statuses, wait for the worker thread
 * and check that every note was ended. setUp resets BleMidiStandIn before building the activity,
 * so events recorded by earlier tests never leak in. The second test wraps the GATT callbacks so
 * the first characteristic write is answered late. It then checks that messages still arrive whole
 * and that the delay count appears in the connect button's listing.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dratalio.USBMIDIConnect.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import stubs.BleMidiStandIn;

/**
 * Plays through the BLE MIDI stand-in, chosen with the BLE radio.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePlayTest
{
    MainActivity activity;
    BluetoothDevice device;

    @Before
    public void setUp()
    {
        BleMidiStandIn.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pairUp returns the device whose GATT objects the tests later inspect and intercept.
        device = BleMidiStandIn.pairUp(activity, "Piano");
        // without pro or low-latency audio BLE raises sequence 0 to 1
        activity.bleRadio.performClick();
        // At this tempo the two-position audition lasts about 100 ms.
        activity.state.pattern.tempo = 1200;
    }

    @Test
    public void auditionShowsTheConnectionAndFollowsTheSettings() throws InterruptedException
    {
        // The listener only sees texts set after it is added, so it must be registered before the
        // click.
        List<String> statuses = UsbPlayTest.statuses(activity);
        activity.prevButton.performClick();
        UsbPlayTest.finish(activity);

        // the adapter is asked to turn on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // Connection states 2 and 0 are BluetoothProfile's connected and disconnected values: the
        // run connects, discovers services, plays, disconnects, and then shows the end text.
        assertEquals(Arrays.asList("", "BLE... \n", "X (Piano)\nconnection state 2 (status 0)",
                "X (Piano)\nservices discovered (status 0)", "X (Piano)\nconnection state 0 (status 0)",
                "X (Piano)\nend"), statuses);
        List<String> events = BleMidiStandIn.events();
        // The layout matches the USB run but on channels 1 and 2: triads on both hands, then the
        // first off of the left hand.
        assertEquals(Arrays.asList("on ch=1 key=60 vel=95", "on ch=1 key=64 vel=95", "on ch=1 key=67 vel=95",
                "on ch=2 key=84 vel=95", "on ch=2 key=88 vel=95", "on ch=2 key=91 vel=95", "off ch=1 key=60"),
                events.subList(0, 7));
        // Index 31 is the last note-on of position 1's first eighth. Position 0 takes 24 events,
        // then come four left-hand and four right-hand seventh-chord ons, the last being 84 + 11 =
        // 95.
        assertEquals("on ch=2 key=95 vel=95", events.get(31));
        // 56 = 24 events for position 0 plus 32 for position 1's two eighth-note seventh chords
        // (16 ons, 16 offs).
        assertEquals(56, events.size());
        UsbPlayTest.allNotesEnded(events);
        // The single GATT opened for the run must be closed once it ends.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aWriteWaitsForThePreviousOneAndTheDeviceListCountsIt() throws InterruptedException
    {
        // the device answers the first write 150 ms late
        BluetoothGattConnectionInterceptor standIn = ReflectionHelpers.getField(shadowOf(device),
                "bluetoothGattConnectionInterceptor");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            standIn.onNewGattConnection(gatt);
            // The app's callback is captured before it is replaced, so the wrapper can forward to
            // it; callbacks not overridden below reach the app no longer.
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
            {
                boolean first = true;

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status)
                {
                    // Service discovery is forwarded unchanged so the app can begin writing.
                    callback.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
                {
                    // Only the first acknowledgment is late: it comes from a separate thread after
                    // 150 ms, three 50 ms positions. Later writes are acknowledged at once.
                    if (first)
                        new Thread(() -> {
                            try
                            {
                                Thread.sleep(150);
                            }
                            catch (InterruptedException e)
                            {
                                throw new AssertionError(e);
                            }
                            callback.onCharacteristicWrite(gatt, c, status);
                        }).start();
                    else
                        callback.onCharacteristicWrite(gatt, c, status);
                    // Cleared after the first call, before its delayed acknowledgment has arrived.
                    first = false;
                }
            });
        });
        activity.prevButton.performClick();
        UsbPlayTest.finish(activity);

        // the second message waited until the first was written, so both arrived whole
        assertEquals(Arrays.asList("on ch=1 key=60 vel=95", "on ch=1 key=64 vel=95"), BleMidiStandIn.events().subList(0, 2));
        // The total matches the audition test, so no message was lost while writes waited.
        assertEquals(56, BleMidiStandIn.events().size());
        int delays = activity.state.bleDelayCount;
        // The exact count depends on thread timing, so it is read back and reused in the status
        // check below.
        assertTrue(delays >= 2);

        // the connect button asks the adapter to turn on, then lists the BLE devices, the audio
        // features and the delay count
        shadowOf(activity).clearNextStartedActivities();
        activity.connectButton.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // Neither audio feature is reported here. The device line is tab-separated, with the name
        // first and the address third, and the count is the one read above.
        assertEquals("FEATURE_AUDIO_LOW_LATENCY:  false\nFEATURE_AUDIO_PRO:  false\nPiano\t0\t00:11:22:33:44:55\t400\n"
                + "number times BLE delay:  " + delays + "\n", activity.statusText.getText().toString());
    }
}
