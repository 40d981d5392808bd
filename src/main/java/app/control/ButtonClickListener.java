package app.control;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.R;

import util.ChannelIndex;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One listener class serves many buttons, and index selects the action. Any index not listed falls
 * through to the device diagnostics in default.
 */
public final class ButtonClickListener implements View.OnClickListener
{
    public final int index;
    public final MainActivity activity;
    public ButtonClickListener (MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view)
    {
        MainActivity messageHandler = activity;
        switch (index) {
            case 0:
                final String[] motifNames =
                        messageHandler.getResources()
                                .getStringArray(R.array.motif_names);
                String text =
                        "[key, scale, dynamics, duration, motif, mode, chord]\n" +
                                "-->\n" +
                                "Algorithm #1 - \n" +
                                "  0000000 0000001 0000010 0000011 ...\n" +
                                "Algorithm #2 - \n" +
                                "  0000000 1000000 0100000 0010000 ...\n" +
                                messageHandler.getResources().getStringArray(R.array.motif_names)[0] + " - >\n" +
                                motifNames[1] + " - ><\n" +
                                motifNames[2] + " - >>>>>>>>>>>>\n" +
                                motifNames[3] + " - (>>>>>>>)..\n" +
                                motifNames[4] + " - (>>>>>)..";
                // Decoding the image and scaling it to screen size can run out of memory. In that
                // case the same text goes to showMessage instead of the dialog.
                try {
                    ImageView image = new ImageView(messageHandler);
                    TextView message = new TextView(messageHandler);
                    message.setText(text);
                    Bitmap bmp = BitmapFactory.decodeResource(
                            image.getResources(), R.mipmap.range);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    messageHandler.getWindowManager().getDefaultDisplay()
                            .getMetrics(displaymetrics);
                    // Stretches the image to the full display width and height, without keeping
                    // its aspect ratio.
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            bmp, displaymetrics.widthPixels, displaymetrics.heightPixels, true);
                    image.setImageBitmap(bitmap);
                    final AlertDialog about =
                            new AlertDialog.Builder( messageHandler )
                                    .setPositiveButton(
                                            ">>>", new SaveFileClickListener(messageHandler, text, 0))
                                    .setNegativeButton("x",new DialogChoiceListener(messageHandler,1))
                                    .setView(image).create();
                    about.show();
                }
                catch(OutOfMemoryError | NullPointerException e) {
                    messageHandler.showMessage(text);
                }
                break;
            case 1:
                // The device is 8 when either of the first two voice rows for the current channel
                // mode holds 3 or 4 at position 2, otherwise 2.
                int device = MusicTables.isMiddleGroup(
                        messageHandler.state.handSettings
                                [ChannelIndex.indexOf(messageHandler.state.mode)]
                                [0][2])
                        || MusicTables.isMiddleGroup(
                        messageHandler.state.handSettings
                                [ChannelIndex.indexOf(messageHandler.state.mode)]
                                [1][2])
                                ? 8: 2;
                if (messageHandler.state.interfaceType == 3) {
                    PatternState pattern = messageHandler.state.pattern;
                    // The tempo tables have 20 entries, so in connection mode 3 an index above 19
                    // is pulled back to 19. The BPM and the seek bar follow.
                    if (pattern.tempoIndex > 19) {
                        pattern.tempoIndex = 19;
                        pattern.tempo = MusicTables.TEMPO_MID_BPM[pattern.tempoIndex];
                        messageHandler.tempoSeek.setProgress(pattern.tempoIndex);
                    }
                }
                messageHandler.startConnection(device);
                break;
            case 2:
                // While locked, the click is undone by re-deriving both radios from
                // interfaceType: 2 checks USB and 3 checks BLE.
                if (ControllerState.sequencerLock.isLocked()) {
                    messageHandler.usbRadio.setChecked( messageHandler.state.interfaceType == 2 );
                    messageHandler.bleRadio.setChecked( messageHandler.state.interfaceType == 3 );
                    messageHandler.showModeInfo();
                }
                else if ( ((RadioButton) view).isChecked() ) {
                    // USB mode enables the capo box, and the interface and cable spinners follow
                    // capoPlusEnabled. sequence is reset to 0 only once started is set.
                    messageHandler.state.interfaceType = 2;
                    messageHandler.capoCheck.setEnabled(true);
                    messageHandler.interfaceSpinner.setEnabled(messageHandler.capoPlusEnabled);
                    messageHandler.cableSpinner.setEnabled(messageHandler.capoPlusEnabled);
                    if (messageHandler.started) {
                        messageHandler.state.pattern.sequence = 0;
                        messageHandler.sequenceSeek.setProgress( messageHandler.state.pattern.sequence );
                    }
                }
                break;
            case 3:
                if ( ControllerState.sequencerLock.isLocked() ) {
                    messageHandler.usbRadio.setChecked( messageHandler.state.interfaceType == 2 );
                    messageHandler.bleRadio.setChecked( messageHandler.state.interfaceType == 3 );
                    messageHandler.showModeInfo();
                }
                else if ( ((RadioButton) view) .isChecked() ) {
                    // BLE mode disables the capo controls. With neither pro nor low-latency audio,
                    // a sequence of 0 is raised to 1 and started is set, which the USB radio
                    // reads later.
                    messageHandler.state.interfaceType = 3 ;
                    messageHandler.capoCheck.setEnabled(false);
                    messageHandler.interfaceSpinner.setEnabled(false);
                    messageHandler.cableSpinner.setEnabled(false);
                    if (messageHandler.state.pattern.sequence == 0
                            && !messageHandler.state.proAudio && !messageHandler.state.lowLatencyAudio) {
                        messageHandler.state.pattern.sequence = 1;
                        messageHandler.sequenceSeek.setProgress( messageHandler.state.pattern.sequence );
                        messageHandler.started = true;
                    }
                }
                break;
            case 4:
                // startConnection(0) runs only when checkChordChanges returns true.
                if (messageHandler.checkChordChanges())
                    messageHandler.startConnection(0);
                break;
            case 5:
                // Only sets the flag, and does nothing while state is null.
                if (messageHandler.state != null)
                    messageHandler.state.stopRequested = true;
                break;
            case 6:
                if ( ControllerState.sequencerLock.isLocked() )
                    messageHandler.showModeInfo();
                else {
                    new Date();
                    // Spaces become underscores in both parts, so a name such as "A B" becomes
                    // "A_B".
                    String fileName = "UsbMidiConnect_"
                            + messageHandler.getResources().getStringArray(R.array.key_names)
                            [messageHandler.state.handSettings[ChannelIndex.indexOf(messageHandler.state.mode)][0][6]].replace(' ', '_')
                            + "_" + messageHandler.getResources().getStringArray(R.array.motif_names)
                            [messageHandler.state.handSettings[ChannelIndex.indexOf(messageHandler.state.mode)][0][2]] .replace(' ', '_');
                    messageHandler.logMessage( fileName + " " + Build.VERSION.SDK_INT
                            + " " + Build.VERSION_CODES.O);
                    if (messageHandler.checkChordChanges()) {
                        // Below O there is no create-document request: the file is saved into the
                        // public folder chosen in this dialog.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            new AlertDialog.Builder(messageHandler)
                                    .setSingleChoiceItems(messageHandler.folderNames, 0, new DialogChoiceListener(messageHandler, 2))
                                    .setPositiveButton(">>>", new SaveFileClickListener(messageHandler, fileName, 1))
                                    .create().show();
                            return;
                        }
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mid");
                        // Falls back to audio/midi when the platform has no type mapped for "mid".
                        if (mimeType == null)
                            mimeType = "audio/midi";
                        // Request code 12 marks this save request when the result returns to the
                        // activity.
                        messageHandler.startActivityForResult(
                                new Intent()
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType(mimeType)
                                        .setAction(Intent.ACTION_CREATE_DOCUMENT)
                                        .putExtra(Intent.EXTRA_TITLE,
                                                fileName.endsWith(".mid") ? fileName : fileName + ".mid"),
                                12);
                    }
                }
                break;
            case 7:
                if ( ControllerState.sequencerLock.isLocked() ) {
                    messageHandler.showModeInfo();
                    // handMode 2 means left and 3 means right. While locked, both radios are reset
                    // to match it.
                    messageHandler.handRadioL.setChecked( messageHandler.state.pattern.handMode == 2 );
                    messageHandler.handRadioR.setChecked( messageHandler.state.pattern.handMode == 3 );
                }
                else {
                    if ( ((RadioButton) view).isChecked() ) {
                        // When a voice limit is set, a conflicting setup keeps the right hand: the
                        // radios flip back, an alert shows and handMode stays as it was. The left
                        // hand also refuses motif 1 with scale 6 and dynamics 2.
                        if ( messageHandler.state.pattern.deviceBank > 0 &&
                                (  (messageHandler.state.inputType == 1
                                        && messageHandler.state.synthIndex == 6
                                        && messageHandler.state.performerIndex == 2 )
                                        || ControllerState.hasVoiceConflict( 2, messageHandler.state.rangeIndex,
                                        messageHandler.state.inputType, messageHandler.state.channelIndex,
                                        messageHandler.state.routeMode, messageHandler.state.performerIndex,
                                        messageHandler.state.timbreIndex
                                )) ) {
                            messageHandler.handRadioL.setChecked(false);
                            messageHandler.handRadioR.setChecked(true);
                            messageHandler.showAlert( "aria, syncopation - voice !", "" );
                        }
                        else
                            messageHandler.state.pattern.handMode = 2;
                    }
                    // Runs whether or not the change was accepted, so the controls always follow
                    // state.
                    messageHandler.refreshControls();
                }
                break;
            case 8:
                if ( ControllerState.sequencerLock.isLocked() ) {
                    messageHandler.showModeInfo();
                    messageHandler.handRadioR.setChecked( messageHandler.state.pattern.handMode == 3 );
                    messageHandler.handRadioL.setChecked( messageHandler.state.pattern.handMode == 2 );
                }
                else {
                    if ( ((RadioButton) view).isChecked() ) {
                        // Same rule as the left radio, without the extra motif, scale and dynamics
                        // case.
                        if ( messageHandler.state.pattern.deviceBank > 0
                                && ControllerState.hasVoiceConflict( 3, messageHandler.state.rangeIndex,
                                messageHandler.state.inputType, messageHandler.state.channelIndex,
                                messageHandler.state.routeMode, messageHandler.state.performerIndex,
                                messageHandler.state.timbreIndex
                        ) ) {
                            messageHandler.handRadioR.setChecked(false);
                            messageHandler.handRadioL.setChecked(true);
                            messageHandler.showAlert( "aria, syncopation - voice !", "" );
                        }
                        else
                            messageHandler.state.pattern.handMode = 3;
                    }
                    messageHandler.refreshControls();
                }
                break;
            case 9:
                // The counter moves only for voice counts 2, 3 and 4.
                if (messageHandler.state.pattern.deviceIndex == 2 ||
                        messageHandler.state.pattern.deviceIndex == 3 ||
                        messageHandler.state.pattern.deviceIndex == 4) {
                    // Steps by 2^45 modulo 2^48 - 1, and both values are exact as doubles. Since 8
                    // × 2^45 = 2^48, eight presses from 0 give 1. The sum stays below 2^49, so the
                    // long cannot overflow.
                    long step45bit = (long) Math.pow(2, 45);
                    long maximum48bit = (long) Math.pow(2, 48) - 1;
                    messageHandler.state.numberCounter =
                            (messageHandler.state.numberCounter + step45bit) % maximum48bit;
                    messageHandler.learnButton.setText(
                            String.format("%d", messageHandler.state.numberCounter));
                }
                break;
            case 10:
                // Cases 10 and 11 are the two radios of one pair. Checking the first or unchecking
                // the second gives 1, otherwise 2, so both handlers agree whichever one fires.
                messageHandler.state.mode =
                        ((RadioButton) view).isChecked() ? 1 : 2;
                messageHandler.refreshControls();
                break;
            case 11:
                messageHandler.state.mode =
                        ((RadioButton) view).isChecked() ? 2 : 1;
                messageHandler.refreshControls();
                break;
            case 12:
                // Cases 12 and 13 set grouping the same way.
                messageHandler.state.pattern.gateSource =
                        ((RadioButton) view).isChecked() ? 1: 2;
                messageHandler.refreshControls();
                break;
            case 13:
                messageHandler.state.pattern.gateSource =
                        ((RadioButton) view).isChecked() ? 2: 1;
                messageHandler.refreshControls();
                break;
            default:
                int connectionMode =
                        ChannelIndex.indexOf(messageHandler.state.interfaceType);
                if (connectionMode == 2) {
                    int sdk = Build.VERSION.SDK_INT;
                    // Cleared first so only the output of this query is shown.
                    messageHandler.statusText.setText("");
                    StringBuilder message = new StringBuilder();
                    try {
                        final BluetoothManager btManager =
                                (BluetoothManager) messageHandler.getSystemService(Context.BLUETOOTH_SERVICE);
                        btManager.getAdapter();
                        final ActivityResultLauncher<String> permission =
                                messageHandler.permissionLauncher;
                        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S).
                        // Below that, or when connectionMode is not 3, devices are listed without
                        // asking.
                        if (sdk < Build.VERSION_CODES.S
                                || messageHandler.state.interfaceType != 3
                                || ContextCompat.checkSelfPermission(
                                        messageHandler.getApplicationContext(),
                                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            messageHandler.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            int[] states = {
                                    BluetoothProfile.STATE_DISCONNECTED,
                                    BluetoothProfile.STATE_CONNECTING,
                                    BluetoothProfile.STATE_DISCONNECTING
                            };
                            // Lists GATT server devices in the other states first, then connected
                            // ones, one tab-separated line each.
                            final List<BluetoothDevice> devices = btManager.getDevicesMatchingConnectionStates(
                                    BluetoothProfile.GATT_SERVER, states);
                            for (final BluetoothDevice dev : devices)
                                message.append(String.format("%s\t%d\t%s\t%s\n", dev.getName(),
                                        dev.getType(), dev.getAddress(), dev.getBluetoothClass().toString()));
                            final List<BluetoothDevice> connectedDevices =
                                    btManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                            for (final BluetoothDevice dev : connectedDevices)
                                message.append(String.format("%s\t%d\t%s\t%s\n", dev.getName(),
                                        dev.getType(), dev.getAddress(), dev.getBluetoothClass().toString()));
                        } else
                            permission.launch(Manifest.permission.BLUETOOTH_CONNECT);
                        // The delay count line appears only when at least one delay was counted.
                        if (messageHandler.state.bleDelayCount > 0)
                            message.append(String.format("number times BLE delay:  %d\n", messageHandler.state.bleDelayCount));
                    }
                    catch(Exception e) {
                        messageHandler.showAlert("BLE", e.toString());
                    }
                    // The audio feature flags are printed only when something else was listed.
                    if ( message.length() > 0 ) {
                        messageHandler.statusText.append(
                                "FEATURE_AUDIO_LOW_LATENCY:  " + messageHandler.state.lowLatencyAudio + "\n" +
                                        "FEATURE_AUDIO_PRO:  " + messageHandler.state.proAudio + "\n" );
                        messageHandler.statusText.append(message.toString());
                    }
                }
                else if (connectionMode == 1) {
                    try {
                        final UsbManager usbManager =
                                (UsbManager) messageHandler.getSystemService(Context.USB_SERVICE);
                        // getSystemService returns null when the device has no USB service, and
                        // then nothing is shown.
                        if (usbManager != null) {
                            messageHandler.statusText.setText("");
                            final HashMap<String, UsbDevice> deviceList =
                                    usbManager.getDeviceList();
                            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                            UsbDevice usbDevice;
                            if (deviceList.size() >= 1) {
                                while (deviceIterator.hasNext()) {
                                    usbDevice = deviceIterator.next();
                                    if (usbDevice != null) {
                                        // Shows one device per line.
                                        messageHandler.statusText.append(
                                                (messageHandler.statusText.getText().length() == 0 ? "" : "\n")
                                                        + usbDevice.toString());
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        messageHandler.showAlert("USB", e.toString());
                    }
                }
        }
    }
}
