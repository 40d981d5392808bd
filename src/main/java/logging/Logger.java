/*
 * Each message code maps to one screen update. The BLE codes show status text from arg1 (status)
 * and arg2 (state), and USB_PERMISSION logs the answer and forwards it to
 * state.permissionAnswered. POSITION moves the seek bar and shows the position counted from 1, and
 * END shows the run's error text or plain end. Codes not listed are ignored.
 */
package logging;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * Runs on the main thread what the worker thread, the GATT callback and the USB receiver post.
 * Codes 1 to 3 come from BleGattCallback; the others from the engine and the USB receiver.
 */
public final class Logger extends Handler
{
    public static final int BLE_WRITE_FAILED = 1;
    public static final int BLE_CONNECTION = 2;
    public static final int BLE_SERVICES = 3;
    public static final int USB_PERMISSION = 4;
    public static final int POSITION = 5;
    public static final int END = 6;

    public final MainActivity activity;

    public Logger(MainActivity activity, Looper looper)
    {
        super(looper);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case BLE_WRITE_FAILED:
                MainActivity.showStatus(activity, "BLE write failed");
                break;
            case BLE_CONNECTION:
                MainActivity.showStatus(activity, "connection state " + msg.arg2 + " (status " + msg.arg1 + ")");
                break;
            case BLE_SERVICES:
                MainActivity.showStatus(activity, "services discovered (status " + msg.arg1 + ")");
                break;
            case USB_PERMISSION:
                UsbDevice device = (UsbDevice) msg.obj;
                activity.logMessage("USB permission " + (msg.arg1 == 1 ? "granted" : "refused")
                        + (device == null ? "" : ": " + device.getDeviceName()));
                // Runs on the main thread after the log line and wakes openUsb on the worker
                // thread.
                activity.state.permissionAnswered(msg.arg1 == 1);
                break;
            case POSITION:
                activity.positionSeek.setProgress(msg.arg1);
                // The engine counts positions from 0; the text shows position 0 as 1.
                activity.positionText.setText("" + (msg.arg1 + 1));
                break;
            case END:
                MainActivity.showStatus(activity, msg.obj == null ? "end" : "end: " + msg.obj);
                break;
        }
    }
}
