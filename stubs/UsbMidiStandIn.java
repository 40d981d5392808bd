package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for a USB MIDI device, not part of the app. plugIn() attaches one to Robolectric's
 * UsbManager; this shadow answers the permission request as the user would, and the Connection
 * shadow records the USB-MIDI event packets sent to it. Registered in robolectric.properties.
 */
@Implements(UsbManager.class)
public class UsbMidiStandIn extends ShadowUsbManager
{
    private static final MidiLog log = new MidiLog();
    private static final List<Integer> cables = new ArrayList<>();
    private static boolean grantOnRequest;

    /**
     * Attaches a device with an audio control interface 0 and a MIDI streaming interface 1 (bulk
     * OUT 0x01, bulk IN 0x81), which the app may not use until it has asked.
     */
    public static UsbDevice plugIn(Context context, boolean grantOnRequest)
    {
        UsbInterface control = new UsbInterface(0, 0, "Audio control", 1, 1, 0);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface streaming = new UsbInterface(1, 0, "MIDI streaming", 1, 3, 0);
        streaming.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, streaming});
        // Without a serial reader getSerialNumber() throws.
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[] {IUsbSerialReader.class},
                (proxy, method, args) -> method.getName().equals("getSerial") ? "0001" : null);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0,
                "Stand-in", "MIDI stand-in", "1.00", new UsbConfiguration[] {configuration}, "0001",
                false, false, true, false, false).build(serialReader);
        UsbMidiStandIn.grantOnRequest = grantOnRequest;
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    // The MIDI messages received so far, one line each (see MidiLog).
    public static List<String> events()
    {
        return log.lines();
    }

    // The cable number of each event, in the same order.
    public static List<Integer> cables()
    {
        synchronized (log) {
            return new ArrayList<>(cables);
        }
    }

    // Robolectric does not reset this class between tests: call it first.
    public static void reset()
    {
        ShadowUsbManager.reset();
        synchronized (log) {
            log.clear();
            cables.clear();
        }
        grantOnRequest = false;
    }

    /**
     * Answers as the user would in the system dialog, and as the system does: the device and the
     * answer are filled into the app's PendingIntent, which is then sent.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent)
    {
        if (grantOnRequest)
            grantPermission(device);
        try {
            // Unlike a phone, no dialog is shown and the answer comes at once, decided by the
            // grantOnRequest flag given to plugIn.
            pendingIntent.send(shadowOf(pendingIntent).getSavedContext(), 0,
                    new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grantOnRequest));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    // As on a phone, a device the user has not permitted can't be opened.
    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device)
    {
        if (!hasPermission(device))
            throw new SecurityException("User has not given permission to device " + device);
        return super.openDevice(device);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection
    {
        private boolean closed;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force)
        {
            // Always true, whatever the interface or force flag, where a phone's claim can fail.
            return true;
        }

        /**
         * 4-byte USB-MIDI event packets: byte 0 holds the cable (high nibble) and the code index
         * number, then the MIDI message. bulkTransfer without an offset comes here too.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
        {
            // Reads from the IN endpoint always fail at once with -1 and the timeout is ignored,
            // so the app never receives MIDI from this device.
            if (closed || endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
                return -1;
            for (int i = offset; i + 4 <= offset + length; i += 4) {
                // Code index numbers 0 and 1 are reserved: no MIDI message.
                if ((buffer[i] & 15) < 2)
                    continue;
                synchronized (log) {
                    log.add(buffer[i + 1] & 0xFF, buffer[i + 2] & 0xFF, buffer[i + 3] & 0xFF);
                    cables.add((buffer[i] >> 4) & 15);
                }
            }
            // Claims every byte as sent, although a trailing part shorter than 4 bytes, such as 2
            // of 10, is not logged.
            return length;
        }

        @Implementation
        protected void close()
        {
            // Only marks the connection closed, so later transfers return -1; nothing else is
            // released.
            closed = true;
        }
    }
}
