/*
 * Reads the grant flag (false when absent) and the device from the broadcast and posts them as
 * USB_PERMISSION, with arg1 1 or 0 and the device as obj. Logger then logs the answer and passes
 * it to permissionAnswered, which wakes the waiting openUsb.
 */
package app.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dratalio.USBMIDIConnect.MainActivity;

import logging.Logger;

/**
 * Receives the answer to usbManager.requestPermission and hands it to the main thread.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        MainActivity.messageHandler.obtainMessage(Logger.USB_PERMISSION, granted ? 1 : 0, 0, device).sendToTarget();
    }
}
