/*
 * Receives Bluetooth GATT callbacks and turns them into writes on the shared ControllerState, plus
 * messages posted on MainActivity's static handler. Connection changes set connectionState to 2, 3
 * or 5, a successful service discovery sets it to 6, and a successful characteristic write sets
 * bleReady.
 */
package app.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dratalio.USBMIDIConnect.MainActivity;

import logging.Logger;

public final class BleGattCallback extends BluetoothGattCallback
{
    public final ControllerState engine;
    public BleGattCallback (ControllerState engine) {
        this.engine = engine;
    }
    @Override
    public final void onConnectionStateChange(
            BluetoothGatt gatt, int status, int newState)
    {
        // Disconnected and disconnecting both map to 5. Any other newState leaves connectionState
        // unchanged.
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                engine.connectionState = 3;
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                engine.connectionState = 5;
                break;
            case BluetoothGatt.STATE_CONNECTING:
                engine.connectionState = 2;
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                engine.connectionState = 5;
                break;
        }
        // The message goes out for every state change, with status as arg1 and newState as arg2,
        // even when the switch matched no case.
        MainActivity.messageHandler.obtainMessage(
                Logger.BLE_CONNECTION,
                status,
                newState ).sendToTarget();
    }
    @Override
    public final void onServicesDiscovered ( BluetoothGatt gatt, int status )
    {
        // A failed discovery keeps the previous connectionState, but its status is still posted.
        if ( status == BluetoothGatt.GATT_SUCCESS )
            engine.connectionState = 6;
        MainActivity.messageHandler.obtainMessage(
                Logger.BLE_SERVICES,
                status,
                0 ).sendToTarget();
    }
    @Override
    public final void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status )
    {
        // Only a successful write sets bleReady, and only ever to true. A failed write posts
        // BLE_WRITE_FAILED and leaves bleReady as it was.
        if ( status != BluetoothGatt.GATT_SUCCESS ) {
            MainActivity.messageHandler.obtainMessage(
                    Logger.BLE_WRITE_FAILED, 0, 0)
                    .sendToTarget();
        }
        else
            engine.bleReady = true;
    }
    /**
     * Read results are ignored.
     */
    @Override
    public final void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status )
    { }
}
