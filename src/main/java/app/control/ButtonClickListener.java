/*
 * Handles clicks for many MainActivity views, with the int given at construction picking the
 * branch in onClick. Most branches read or write activity.state and its pattern, then refresh the
 * controls. While ControllerState.sequencerLock is held, the interface and hand radios are
 * restored from state instead of changed. Other branches start a connection, request a stop, show
 * a help dialog, save a MIDI file through a folder dialog or a create-document request, step a
 * 48-bit counter, or list Bluetooth or USB devices in the status text.
 */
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

import androidx.core.content.ContextCompat;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.R;

import util.ChannelIndex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ButtonClickListener implements View.OnClickListener
{
    /**
     * Picks the onClick branch. Values 0 to 13 have their own case, and any other value falls to
     * the device listing.
     */
    public final int index;
    public final MainActivity activity;
    public ButtonClickListener (MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view)
    {
        switch (index) {
            case 0:
                // motif_names needs at least five entries, because indexes 0 to 4 are read below.
                final String[] motifNames =
                        activity.getResources()
                                .getStringArray(R.array.motif_names);
                // The same string goes to the save listener and serves as the fallback message.
                String text =
                        "[key, scale, dynamics, duration, motif, mode, chord]\n" +
                                "-->\n" +
                                "Algorithm #1 - \n" +
                                "  0000000 0000001 0000010 0000011 ...\n" +
                                "Algorithm #2 - \n" +
                                "  0000000 1000000 0100000 0010000 ...\n" +
                                motifNames[0] + " - >\n" +
                                motifNames[1] + " - ><\n" +
                                motifNames[2] + " - >>>>>>>>>>>>\n" +
                                motifNames[3] + " - (>>>>>>>)..\n" +
                                motifNames[4] + " - (>>>>>)..";
                // An OutOfMemoryError or NullPointerException while building the image dialog
                // falls back to showing the text as a plain message. A missing resource or a
                // bitmap too large for memory therefore still shows the help.
                try {
                    ImageView image = new ImageView(activity);
                    TextView message = new TextView(activity);
                    message.setText(text);
                    Bitmap bmp = BitmapFactory.decodeResource(
                            image.getResources(), R.mipmap.range);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay()
                            .getMetrics(displaymetrics);
                    // The range bitmap is stretched to the full display width and height without
                    // keeping its aspect ratio, so its size grows with the screen.
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            bmp, displaymetrics.widthPixels, displaymetrics.heightPixels, true);
                    image.setImageBitmap(bitmap);
                    final AlertDialog about =
                            new AlertDialog.Builder( activity )
                                    .setPositiveButton(
                                            ">>>", new SaveFileClickListener(activity, text, 0))
                                    .setNegativeButton("x",new DialogChoiceListener(activity,1))
                                    .setView(image).create();
                    about.show();
                }
                catch(OutOfMemoryError | NullPointerException e) {
                    activity.showMessage(text);
                }
                break;
            // handSettings is indexed by ChannelIndex.indexOf(mode), then by hand 0 or 1, then by
            // field. Field 2 holds the motif index, as the motif_names lookup in the save branch
            // also shows.
            case 1:
                // The start mode is 8 when either hand of the current setting holds motif
                // 3 or 4, otherwise 2.
                int startMode = MusicTables.isMiddleGroup(
                        activity.state.handSettings
                                [ChannelIndex.indexOf(activity.state.mode)]
                                [0][2])
                        || MusicTables.isMiddleGroup(
                        activity.state.handSettings
                                [ChannelIndex.indexOf(activity.state.mode)]
                                [1][2])
                                ? 8: 2;
                if (activity.state.interfaceType == 3) {
                    PatternState pattern = activity.state.pattern;
                    // The tempo tables have 20 entries, so with interface type 3 an index above 19
                    // is pulled back to 19. The BPM and the seek bar follow.
                    if (pattern.tempoIndex > 19) {
                        pattern.tempoIndex = 19;
                        pattern.tempo = MusicTables.TEMPO_MID_BPM[pattern.tempoIndex];
                        activity.tempoSeek.setProgress(pattern.tempoIndex);
                    }
                }
                // startConnection runs after the tempo clamp, so with interface type 3 it always
                // sees an index of at most 19.
                activity.startConnection(startMode);
                break;
            // Cases 2 and 3 are the USB and BLE radios. Each changes state only when the clicked
            // radio is checked after the click.
            case 2:
                // While locked, the click is undone by re-deriving both radios from
                // interfaceType: 2 checks USB and 3 checks BLE.
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.usbRadio.setChecked( activity.state.interfaceType == 2 );
                    activity.bleRadio.setChecked( activity.state.interfaceType == 3 );
                    activity.showModeInfo();
                }
                else if ( ((RadioButton) view).isChecked() ) {
                    // USB mode enables the capo box, and the interface and cable spinners follow
                    // capoPlusEnabled. sequence is reset to 0 only once sequenceRaised is set.
                    activity.state.interfaceType = 2;
                    activity.capoCheck.setEnabled(true);
                    activity.interfaceSpinner.setEnabled(activity.capoPlusEnabled);
                    activity.cableSpinner.setEnabled(activity.capoPlusEnabled);
                    if (activity.sequenceRaised) {
                        activity.state.pattern.sequence = 0;
                        activity.sequenceSeek.setProgress( activity.state.pattern.sequence );
                    }
                }
                break;
            case 3:
                // Same lock handling as the USB radio: both radios are re-derived from
                // interfaceType.
                if ( ControllerState.sequencerLock.isLocked() ) {
                    activity.usbRadio.setChecked( activity.state.interfaceType == 2 );
                    activity.bleRadio.setChecked( activity.state.interfaceType == 3 );
                    activity.showModeInfo();
                }
                else if ( ((RadioButton) view) .isChecked() ) {
                    // BLE mode disables the capo controls. With neither pro nor low-latency audio,
                    // a sequence of 0 is raised to 1 and sequenceRaised is set, which the USB radio
                    // reads later.
                    activity.state.interfaceType = 3 ;
                    activity.capoCheck.setEnabled(false);
                    activity.interfaceSpinner.setEnabled(false);
                    activity.cableSpinner.setEnabled(false);
                    if (activity.state.pattern.sequence == 0
                            && !activity.state.proAudio && !activity.state.lowLatencyAudio) {
                        activity.state.pattern.sequence = 1;
                        activity.sequenceSeek.setProgress( activity.state.pattern.sequence );
                        activity.sequenceRaised = true;
                    }
                }
                break;
            case 4:
                // Playback starts in mode 0 only when checkChordChanges returns true. Otherwise
                // the click has no effect.
                if (activity.checkChordChanges())
                    activity.startConnection(0);
                break;
            case 5:
                // Only sets stopRequested. Nothing else is stopped in this method.
                if (activity.state != null)
                    activity.state.stopRequested = true;
                break;
            case 6:
                if ( ControllerState.sequencerLock.isLocked() )
                    activity.showModeInfo();
                else {
                    // The name joins the key name from field 6 and the motif name from field 2 of
                    // hand 0 for the current mode, with spaces replaced by underscores. Both
                    // values index resource arrays directly, so they must lie within those arrays.
                    String fileName = "UsbMidiConnect_"
                            + activity.getResources().getStringArray(R.array.key_names)
                            [activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6]].replace(' ', '_')
                            + "_" + activity.getResources().getStringArray(R.array.motif_names)
                            [activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2]] .replace(' ', '_');
                    // Logs the name with the running SDK level and the O level, which is the value
                    // the branch below compares.
                    activity.logMessage( fileName + " " + Build.VERSION.SDK_INT
                            + " " + Build.VERSION_CODES.O);
                    if (activity.checkChordChanges()) {
                        // Below O there is no create-document request: the file is saved into the
                        // public folder chosen in this dialog.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            new AlertDialog.Builder(activity)
                                    .setSingleChoiceItems(activity.folderNames, 0, new DialogChoiceListener(activity, 2))
                                    .setPositiveButton(">>>", new SaveFileClickListener(activity, fileName, 1))
                                    .create().show();
                            // Returning here skips the create-document request, so on these
                            // versions the dialog's listeners do all the saving.
                            return;
                        }
                        // MimeTypeMap may have no entry for mid, so audio/midi is used as the
                        // fallback type.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mid");
                        if (mimeType == null)
                            mimeType = "audio/midi";
                        // Request code 12 marks this request when its result comes back to the
                        // activity. The suggested title gets .mid appended unless the name already
                        // ends with it.
                        activity.startActivityForResult(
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
            // Cases 7 and 8 are the left and right hand radios. handMode 2 means left and 3 means
            // right, matching how the radios are restored under the lock.
            case 7:
                if ( ControllerState.sequencerLock.isLocked() ) {
                    activity.showModeInfo();
                    activity.handRadioL.setChecked( activity.state.pattern.handMode == 2 );
                    activity.handRadioR.setChecked( activity.state.pattern.handMode == 3 );
                }
                else {
                    if ( ((RadioButton) view).isChecked() ) {
                        // With a pattern bank above 0, a conflicting setup keeps the right hand: the
                        // radios flip back, an alert shows and handMode stays as it was. The left
                        // hand also refuses input type 1 with synth 6 and performer 2.
                        if ( activity.state.pattern.deviceBank > 0 &&
                                (  (activity.state.inputType == 1
                                        && activity.state.synthIndex == 6
                                        && activity.state.performerIndex == 2 )
                                        || ControllerState.hasVoiceConflict( 2, activity.state.rangeIndex,
                                        activity.state.inputType, activity.state.channelIndex,
                                        activity.state.routeMode, activity.state.performerIndex,
                                        activity.state.timbreIndex
                                )) ) {
                            activity.handRadioL.setChecked(false);
                            activity.handRadioR.setChecked(true);
                            activity.showAlert( "aria, syncopation - voice !", "" );
                        }
                        else
                            activity.state.pattern.handMode = 2;
                    }
                    // The controls refresh after every unlocked click, whether or not handMode
                    // changed.
                    activity.refreshControls();
                }
                break;
            case 8:
                if ( ControllerState.sequencerLock.isLocked() ) {
                    activity.showModeInfo();
                    activity.handRadioR.setChecked( activity.state.pattern.handMode == 3 );
                    activity.handRadioL.setChecked( activity.state.pattern.handMode == 2 );
                }
                else {
                    if ( ((RadioButton) view).isChecked() ) {
                        // Same rule as the left radio, without the input type, synth and performer
                        // case.
                        if ( activity.state.pattern.deviceBank > 0
                                && ControllerState.hasVoiceConflict( 3, activity.state.rangeIndex,
                                activity.state.inputType, activity.state.channelIndex,
                                activity.state.routeMode, activity.state.performerIndex,
                                activity.state.timbreIndex
                        ) ) {
                            activity.handRadioR.setChecked(false);
                            activity.handRadioL.setChecked(true);
                            activity.showAlert( "aria, syncopation - voice !", "" );
                        }
                        else
                            activity.state.pattern.handMode = 3;
                    }
                    activity.refreshControls();
                }
                break;
            case 9:
                // The counter moves only for device indexes 2, 3 and 4.
                if (activity.state.pattern.deviceIndex == 2 ||
                        activity.state.pattern.deviceIndex == 3 ||
                        activity.state.pattern.deviceIndex == 4) {
                    // Both powers are exact in a double, so the casts give 2^45 = 35184372088832
                    // and 2^48 - 1 = 281474976710655.
                    long step45bit = (long) Math.pow(2, 45);
                    long maximum48bit = (long) Math.pow(2, 48) - 1;
                    // Each click adds 2^45 modulo 2^48 - 1. Starting from 0, seven clicks reach 7
                    // * 2^45, and the eighth gives 2^48, which wraps to 1. A counter kept below
                    // 2^48 - 1 cannot overflow the long sum.
                    activity.state.numberCounter =
                            (activity.state.numberCounter + step45bit) % maximum48bit;
                    // The button shows the counter in decimal. A long press resets both the
                    // counter and the button to 0.
                    activity.learnButton.setText(
                            String.format("%d", activity.state.numberCounter));
                }
                break;
            case 10:
                // Case 10 gives mode 1 when checked, and case 11 gives mode 2 when checked. The
                // two radios choose between the same two values.
                activity.state.mode =
                        ((RadioButton) view).isChecked() ? 1 : 2;
                activity.refreshControls();
                break;
            case 11:
                activity.state.mode =
                        ((RadioButton) view).isChecked() ? 2 : 1;
                activity.refreshControls();
                break;
            case 12:
                // Cases 12 and 13 set gateSource the same way.
                activity.state.pattern.gateSource =
                        ((RadioButton) view).isChecked() ? 1: 2;
                activity.refreshControls();
                break;
            case 13:
                activity.state.pattern.gateSource =
                        ((RadioButton) view).isChecked() ? 2: 1;
                activity.refreshControls();
                break;
            default:
                // Lists devices for the interface that ChannelIndex.indexOf maps interfaceType to:
                // 2 lists Bluetooth devices and 1 lists USB devices. Any other result does
                // nothing.
                int interfaceIndex =
                        ChannelIndex.indexOf(activity.state.interfaceType);
                if (interfaceIndex == 2) {
                    // The status text is cleared first, but it gets new lines only if the message
                    // ends up non-empty.
                    activity.statusText.setText("");
                    StringBuilder message = new StringBuilder();
                    try {
                        final BluetoothManager btManager =
                                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                        btManager.getAdapter();
                        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S).
                        // Below that, or when interfaceType is not 3, devices are listed without
                        // asking.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || activity.state.interfaceType != 3
                                || ContextCompat.checkSelfPermission(
                                        activity.getApplicationContext(),
                                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            // With the permission granted, it first asks the system to enable
                            // Bluetooth. It then lists GATT server devices in the three
                            // non-connected states, then the connected ones. Each device gets one
                            // tab-separated line with name, type, address and class.
                            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            int[] states = {
                                    BluetoothProfile.STATE_DISCONNECTED,
                                    BluetoothProfile.STATE_CONNECTING,
                                    BluetoothProfile.STATE_DISCONNECTING
                            };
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
                            activity.permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                        // When the permission had to be requested, no device lines were built, so
                        // this delay count may be the only content.
                        if (activity.state.bleDelayCount > 0)
                            message.append(String.format("number times BLE delay:  %d\n", activity.state.bleDelayCount));
                    }
                    catch(Exception e) {
                        // Any exception during the lookup is shown as an alert. Lines appended
                        // before the exception still print below.
                        activity.showAlert("BLE", e.toString());
                    }
                    // The audio feature flags head the output only when there is something to
                    // list.
                    if ( message.length() > 0 ) {
                        activity.statusText.append(
                                "FEATURE_AUDIO_LOW_LATENCY:  " + activity.state.lowLatencyAudio + "\n" +
                                        "FEATURE_AUDIO_PRO:  " + activity.state.proAudio + "\n" );
                        activity.statusText.append(message.toString());
                    }
                }
                else if (interfaceIndex == 1) {
                    try {
                        final UsbManager usbManager =
                                (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                        // A null UsbManager leaves the status text untouched.
                        if (usbManager != null) {
                            activity.statusText.setText("");
                            final HashMap<String, UsbDevice> deviceList =
                                    usbManager.getDeviceList();
                            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                            UsbDevice usbDevice;
                            if (deviceList.size() >= 1) {
                                while (deviceIterator.hasNext()) {
                                    usbDevice = deviceIterator.next();
                                    if (usbDevice != null) {
                                        // Each device's toString goes on its own line. A newline
                                        // is added only when the text already has content, so the
                                        // first device starts at the top.
                                        activity.statusText.append(
                                                (activity.statusText.getText().length() == 0 ? "" : "\n")
                                                        + usbDevice.toString());
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        activity.showAlert("USB", e.toString());
                    }
                }
        }
    }
}
