/*
 * Pairs one fake BLE-MIDI device with Robolectric's Bluetooth adapter, bonded and listed as a GATT
 * server. On each connectGatt it gives the GATT the MIDI service with one writable characteristic
 * and then reports the connection. The Recorder placed in front of the app's callback decodes each
 * write to that characteristic into a static MidiLog, which events() reads and reset() clears. It
 * passes connection, discovery and write events on to the app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import app.control.MusicTables;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth LE MIDI device, not part of the app. pairUp() bonds one to
 * Robolectric's adapter; it answers connectGatt and discoverServices with the BLE-MIDI service
 * and records the BLE-MIDI packets written to its characteristic.
 */
public final class BleMidiStandIn
{
    private static final MidiLog log = new MidiLog();

    public static BluetoothDevice pairUp(Context context, String name)
    {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // known to the manager as a GATT server, of the audio/video class, as a MIDI keyboard is
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x0400));
        shadowOf(context.getSystemService(BluetoothManager.class)).addDevice(
                BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_DISCONNECTED, device);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    MusicTables.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(MusicTables.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
            shadow.notifyConnection(device.getAddress());
        });
        // As the user would allow it in the system dialog.
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions("android.permission.BLUETOOTH_CONNECT");
        return device;
    }

    // The MIDI messages received so far, one line each (see MidiLog).
    public static List<String> events()
    {
        return log.lines();
    }

    // Robolectric does not reset this class between tests: call it first.
    public static void reset()
    {
        log.clear();
    }

    /**
     * A BLE-MIDI packet: a header byte, then for each message a timestamp byte and the status and
     * data bytes; the status may be left out (running status), as may the timestamp between
     * messages that share it.
     */
    static void decode(byte[] packet)
    {
        if (packet == null || packet.length < 2 || (packet[0] & 0x80) == 0)
            return;
        int status = 0;
        int i = 1;
        while (i < packet.length) {
            int start = i;
            if ((packet[i] & 0x80) != 0) {
                i++;
                if (i < packet.length && (packet[i] & 0x80) != 0)
                    status = packet[i++] & 0xFF;
            }
            int length = MidiLog.dataLength(status);
            if (status == 0 || i + length > packet.length)
                return;
            log.add(status, length > 0 ? packet[i] & 0xFF : 0, length > 1 ? packet[i + 1] & 0xFF : 0);
            i += length;
            if (i == start)
                return;
        }
    }

    /**
     * Sits between the GATT and the app's callback: records each write, then passes every event on.
     */
    private static final class Recorder extends BluetoothGattCallback
    {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app)
        {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (characteristic.getUuid().equals(MusicTables.CHARACTERISTIC_UUID))
                decode(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
