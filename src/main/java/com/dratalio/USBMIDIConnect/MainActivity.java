/*
 * Drives the main screen of a MIDI controller. It binds the layout's widgets to one shared
 * ControllerState, seeds both from resources and saved preferences in onCreate, and later redraws
 * the widgets from the state in refreshControls and updateControlStates. Listener objects are
 * built with this activity and a numeric index; because the fields are public, any holder of the
 * activity can read and change widgets and state. startConnection either writes every track to a
 * stream the user picked, or announces USB or BLE and starts a worker thread that runs the state.
 * checkChordChanges and updateMaxProgress keep the two hand-setting sets apart and size the
 * position seek bar from the routing.
 */
package com.dratalio.USBMIDIConnect;

import app.control.ButtonClickListener;
import app.control.CancelCounterListener;
import app.control.CheckedChangeListener;
import app.control.ControllerState;
import app.control.DialogChoiceListener;
import app.control.DismissCounterListener;
import app.control.ItemSelectListener;
import app.control.LongClickListener;
import app.control.MusicTables;
import app.control.NameUtils;
import app.control.ParamSeekListener;
import app.control.PatternState;
import app.control.PlayTouchListener;
import app.control.ResultCallback;
import app.control.ResultCallbackException;
import app.control.UsbPermissionReceiver;
import app.control.WindowInsetsListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.io.IOException;

import logging.Logger;
import util.ChannelIndex;

/**
 * Nearly every field is public, and every listener in onCreate is constructed with this activity.
 * Widgets and the ControllerState are therefore shared directly with those listener classes rather
 * than through accessors, so renaming or retyping a field affects code outside this class.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * One action string is used both for the USB permission PendingIntent and for the IntentFilter
     * of the receiver registered in onCreate. Both must use this same constant, or the receiver
     * never hears the permission answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.dratalio.USBMIDIConnect.USB_PERMISSION";

    /**
     * Static, and assigned only at the end of onCreate with the main looper. It is null until the
     * first onCreate finishes, and a later onCreate replaces it with a logger bound to the new
     * activity.
     */
    public static Logger messageHandler;
    /**
     * Static application context, set in onCreate from getApplicationContext. It outlives any
     * single activity instance and stays null before the first onCreate.
     */
    public static Context appContext;
    /**
     * Starts true, set true in onStart and false in onStop. logMessage and showAlert skip all UI
     * work while it is false, so messages produced while the screen is stopped are lost, not
     * queued.
     */
    public static boolean isVisible = true;
    /**
     * Only read by showStatus, and only when interfaceType is 3. With the default empty value, the
     * status header shows an empty pair of parentheses.
     */
    public static String portName = "";

    /**
     * Holds every controller setting, and its run method is what the worker thread executes. It is
     * created partway through onCreate, so it is null before then; onPause, onResume and onDestroy
     * check for null before using it.
     */
    public ControllerState state;
    public LinearLayout rootLayout;
    public CheckBox capoCheck;
    public CheckBox dynamicsCheck;
    public CheckBox startCheck;
    public CheckBox latchCheck;
    public Button connectButton;
    public Button sendButton;
    public ImageButton prevButton;
    public ImageButton playButton;
    public ImageButton nextButton;
    public ImageButton stopButton;
    public Button learnButton;
    public RadioButton usbRadio;
    public RadioButton bleRadio;
    public RadioButton modeRadioA;
    public RadioButton modeRadioB;
    public RadioButton modeRadioC;
    public RadioButton modeRadioD;
    public RadioButton handRadioL;
    public RadioButton handRadioR;
    public ScrollView scrollView;
    public SeekBar tempoSeek;
    public SeekBar rangeSeek;
    public SeekBar velocitySeek;
    public SeekBar gateSeek;
    public SeekBar leftDurationSeek;
    public SeekBar leftDynamicsSeek;
    public SeekBar leftOctaveSeek;
    public SeekBar keySeek;
    public SeekBar leftModeSeek;
    public SeekBar rightDurationSeek;
    public SeekBar rightDynamicsSeek;
    public SeekBar rightOctaveSeek;
    public SeekBar rightModeSeek;
    public SeekBar sequenceSeek;
    public SeekBar positionSeek;
    public Spinner rightMotifSpinner;
    public Spinner rightChordSpinner;
    public Spinner scaleSpinner;
    public Spinner leftMotifSpinner;
    public Spinner leftChordSpinner;
    public Spinner soundSpinner;
    public Spinner patternSpinner;
    public Spinner ruleSpinner;
    public Spinner progressionSpinner;
    public Spinner timedMappingSpinner;
    public Spinner synthSpinner;
    public Spinner voiceLeadingSpinner;
    public Spinner channelSpinner;
    public Spinner themeSpinner;
    public Spinner performerSpinner;
    public Spinner rangeSpinner;
    public Spinner inputTypeSpinner;
    public Spinner scaleChordSpinner;
    public Spinner timeMappingSpinner;
    public Spinner rhythmSpinner;
    public Spinner secondSynthSpinner;
    public Spinner lengthSpinner;
    public Spinner timbreSpinner;
    public Spinner repeatSpinner;
    public Spinner scalesSpinner;
    public Spinner transportSpinner;
    public Spinner periodSpinner;
    public Spinner interfaceSpinner;
    public Spinner cableSpinner;
    public Spinner gateModeSpinner;
    public Spinner noteLengthSpinner;
    public Switch rightHandSwitch;
    public Switch leftHandSwitch;
    public TextView statusText;
    public TextView tempoNameText;
    public TextView tempoValueText;
    public TextView velocityText;
    public TextView gateText;
    public TextView leftDurationText;
    public TextView leftDynamicsText;
    public TextView leftOctaveText;
    public TextView leftOctaveCaption;
    public TextView keyText;
    public TextView leftModeText;
    public TextView rightDurationText;
    public TextView rightDynamicsText;
    public TextView rightOctaveText;
    public TextView rightOctaveCaption;
    public TextView rightModeText;
    public TextView sequenceText;
    public TextView positionText;
    public TextView positionCountText;
    public TextView leftDurationLabel;
    public TextView leftModeLabel;
    public TextView leftDynamicsLabel;
    public TextView leftMotifLabel;
    public TextView leftChordLabel;
    public TextView rightDurationLabel;
    public TextView rightModeLabel;
    public TextView rightDynamicsLabel;
    public TextView rightMotifLabel;
    public TextView rightChordLabel;
    public TextView sequenceLabel;
    public TextView keyLabel;
    public TextView ruleLabel;
    public TextView progressionLabel;
    public TextView synthLabel;
    public TextView inputTypeLabel;
    public TextView rhythmLabel;
    public TextView repeatLabel;
    public TextView velocityLabel;
    public TextView gateModeLabel;
    /**
     * Built in onCreate with the package restricted to this app and passed into the
     * ControllerState constructor. The state receives it there rather than building its own.
     */
    public PendingIntent permissionIntent;
    /**
     * Registered in onCreate against the USB permission action and unregistered in onDestroy. The
     * two calls must stay paired across the activity's lifetime.
     */
    public UsbPermissionReceiver usbPermissionReceiver;
    public UsbManager usbManager;
    public BluetoothManager bluetoothManager;
    /**
     * Each call to startConnection with a non-negative mode assigns a new Thread running state to
     * this field at maximum priority. The negative, write-to-file mode never touches it.
     */
    public Thread workerThread;
    public boolean sequenceRaised = false;
    /**
     * Null until onCreate copies the dynamics checkbox into it. isDynamicsEnabled falls back to
     * the resource default while it is null, so callers should go through that method rather than
     * read this field.
     */
    public Boolean dynamicsEnabled = null;
    /**
     * Null until onCreate copies the capo checkbox into it. refreshControls passes it straight to
     * setChecked, which unboxes it, so it must be set before refreshControls first runs; onCreate
     * sets it before onResume calls refreshControls.
     */
    public Boolean capoPlusEnabled = null;
    /**
     * Two standard public directory names from Environment. The array is final, but its elements
     * can still be replaced.
     */
    public final CharSequence[] folderNames = {
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_DOWNLOADS
    };
    public int folder = 1;
    /**
     * showAlert only proceeds while this is 0 and increments it before building the dialog. The
     * cancel and dismiss counter listeners attached there receive this activity, and the counter
     * must come back to 0 for later alerts to appear.
     */
    public int dialogShown = 0;
    /**
     * Final and assigned in the constructor. AndroidX requires registerForActivityResult to run
     * before the activity reaches the started state, and the constructor is early enough for that.
     */
    public final ActivityResultLauncher<String> permissionLauncher;

    /**
     * Registers the permission launcher before any lifecycle callback runs. The ResultCallback is
     * what receives the granted or denied answer for the Bluetooth permission that startConnection
     * may request.
     */
    public MainActivity()
    {
        ResultCallback resultCallback = new ResultCallback();
        // The callback gets its activity reference before registration, so it already points at
        // this instance when the permission result comes back.
        resultCallback.activity = this;
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), resultCallback);
    }

    /**
     * Static, and called with an activity whose state and widgets are already set up. It first
     * enables the general transport and tempo controls unconditionally, then enables each hand's
     * widgets from the leftHandOn and rightHandOn flags, and then requests redraws.
     */
    public static void updateControlStates(MainActivity activity)
    {
        ControllerState model = activity.state;
        // Folds the two hand flags into one code: left only gives 1, right only gives 2, both give
        // 3 and neither gives 4. For example, leftHandOn true and rightHandOn false gives 1, and
        // that code is what the switch below maps to the left and right enable flags.
        int handSelection = model.leftHandOn ? (model.rightHandOn ? 3 : 1) : (model.rightHandOn ? 2 : 4);
        // These general controls are enabled every time, whatever the hand flags or connection
        // state, so any disabling done elsewhere is undone by this call.
        activity.connectButton.setEnabled(true);
        activity.sendButton.setEnabled(true);
        activity.prevButton.setEnabled(true);
        activity.playButton.setEnabled(true);
        activity.nextButton.setEnabled(true);
        activity.stopButton.setEnabled(true);
        activity.statusText.setEnabled(true);
        activity.sequenceSeek.setEnabled(true);
        activity.positionSeek.setEnabled(true);
        activity.scaleSpinner.setEnabled(true);
        activity.tempoNameText.setEnabled(true);
        activity.tempoValueText.setEnabled(true);
        activity.velocityText.setEnabled(true);
        activity.tempoSeek.setEnabled(true);
        activity.rangeSeek.setEnabled(true);
        activity.velocitySeek.setEnabled(true);
        activity.leftHandSwitch.setEnabled(true);
        activity.rightHandSwitch.setEnabled(true);

        boolean left;
        boolean right;

        // The switch runs on ChannelIndex.indexOf of that code and decides which hand's controls stay enabled.
        // Any result other than 0, 1 or 2 disables both hands.
        switch (ChannelIndex.indexOf(handSelection)) {
            case 0:
                left = true;
                right = false;
                break;

            case 1:
                left = false;
                right = true;
                break;

            case 2:
                left = true;
                right = true;
                break;

            default:
                left = false;
                right = false;
                break;
        }

        // The octave seek bars need both their hand flag and octaveEditable, so a hand can be
        // active while its octave stays locked.
        boolean octaveEditable = activity.state.octaveEditable();
        // left hand
        activity.leftDurationSeek.setEnabled(left);
        activity.leftDynamicsSeek.setEnabled(left);
        activity.leftOctaveSeek.setEnabled(left && octaveEditable);
        activity.leftModeSeek.setEnabled(left);
        activity.leftMotifSpinner.setEnabled(left);
        activity.leftChordSpinner.setEnabled(left);
        // invalidate only requests a redraw. The widgets in this list include general controls as
        // well as left-hand ones, so the whole panel repaints after the enable changes above.
        activity.leftHandSwitch.invalidate();
        activity.connectButton.invalidate();
        activity.prevButton.invalidate();
        activity.statusText.invalidate();
        activity.tempoNameText.invalidate();
        activity.tempoValueText.invalidate();
        activity.velocityText.invalidate();
        activity.tempoSeek.invalidate();
        activity.rangeSeek.invalidate();
        activity.velocitySeek.invalidate();
        activity.leftDurationSeek.invalidate();
        activity.leftDynamicsSeek.invalidate();
        activity.leftOctaveSeek.invalidate();
        activity.keySeek.invalidate();
        activity.leftModeSeek.invalidate();
        activity.scaleSpinner.invalidate();
        activity.leftMotifSpinner.invalidate();
        activity.leftChordSpinner.invalidate();
        // right hand
        activity.rightDurationSeek.setEnabled(right);
        activity.rightDynamicsSeek.setEnabled(right);
        // Same rule as the left hand: the right octave seek bar is enabled only when the right
        // hand is on and octaves are editable.
        activity.rightOctaveSeek.setEnabled(right && octaveEditable);
        activity.rightModeSeek.setEnabled(right);
        activity.rightMotifSpinner.setEnabled(right);
        activity.rightChordSpinner.setEnabled(right);
        activity.rightHandSwitch.invalidate();
        activity.connectButton.invalidate();
        activity.sendButton.invalidate();
        activity.prevButton.invalidate();
        activity.playButton.invalidate();
        activity.nextButton.invalidate();
        activity.stopButton.invalidate();
        activity.statusText.invalidate();
        activity.sequenceSeek.invalidate();
        activity.positionSeek.invalidate();
        activity.rightDurationSeek.invalidate();
        activity.rightDynamicsSeek.invalidate();
        activity.rightOctaveSeek.invalidate();
        activity.rightModeSeek.invalidate();
        activity.rightMotifSpinner.invalidate();
        activity.rightChordSpinner.invalidate();
    }

    /**
     * Replaces the status text with a header line followed by the given lines. When interfaceType
     * is 3, the header also shows portName in parentheses; otherwise it is the bare header. This
     * method sets the text even while the activity is stopped, unlike logMessage.
     */
    public static void showStatus(MainActivity activity, String lines)
    {
        if(activity.state.interfaceType == 3)
            activity.statusText.setText("X (" + portName + ")\n" + lines);
        else
            activity.statusText.setText("X\n".concat(lines));
    }

    /**
     * With a negative startMode it writes every track to state's output stream and returns without
     * a thread. Otherwise it clears the status, announces USB or BLE, may ask for Bluetooth
     * permission or enabling, and then always starts a worker thread. Both catch blocks cover the
     * whole body, so errors from writeTrack are shown in a dialog instead of escaping to the
     * caller.
     */
    public final void startConnection(int startMode)
    {
        try
        {
            // Stored before branching, so both the write loop and the later worker thread read the
            // requested mode from state.
            state.startMode = startMode;

            if(startMode < 0)
            {
                // write every track to the output stream instead of connecting
                state.running = false;
                // The loop counter is state.track itself, so writeTrack reads the current track
                // from state. Tracks 1 and 2 are written, plus track 3 when extendedEnabled is
                // set, and afterwards track is left at 3 or 4.
                for(state.track = 1; state.track <= (state.extendedEnabled ? 3 : 2); state.track++)
                    state.writeTrack();

                return;
            }

            // An empty message clears the status text, but only while the activity is visible.
            logMessage("");

            // Only the results 1 and 2 produce a message. Any other result of ChannelIndex.indexOf
            // skips the switch and still falls through to starting the worker thread.
            switch(ChannelIndex.indexOf(state.interfaceType))
            {
                case 1:
                {
                    logMessage("USB...\n");
                    break;
                }

                case 2:
                {
                    logMessage("BLE... \n");

                    // The tempo cap and the permission request below also test interfaceType
                    // directly against 3, not only the switch result.
                    if(state.interfaceType == 3) {
                        PatternState patternState = state.pattern;

                        // Interface type 3 caps the tempo index at 19. The tempo value and the
                        // seek bar move with it so all three agree; for example, index 25 becomes
                        // 19 with tempo TEMPO_MID_BPM[19].
                        if(patternState.tempoIndex > 19) {
                            patternState.tempoIndex = 19;
                            patternState.tempo = MusicTables.TEMPO_MID_BPM[19];
                            tempoSeek.setProgress(19);
                        }
                    }

                    // On Android 12 (API 31) and later, with interface type 3 and
                    // BLUETOOTH_CONNECT not yet granted, the permission launcher asks for it. In
                    // every other case the system is asked to turn Bluetooth on. Either way the
                    // code does not wait for the answer, and the worker thread starts right after
                    // the switch.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && state.interfaceType == 3
                            && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    {
                        permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                    }
                    else
                    {
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }

                    break;
                }
            }

            // Thread takes state as its Runnable, so ControllerState.run is the connection loop.
            // Maximum priority is set before start, and a new thread is created on every
            // connecting call.
            workerThread = new Thread(state);
            workerThread.setPriority(Thread.MAX_PRIORITY);
            workerThread.start();
        }
        catch(ResultCallbackException e){
            showError(e);
        }
        catch(IOException e){
            showError(e);
        }
    }

    /**
     * Rebuilds the whole panel from state. It updates routing, enables widgets from
     * extendedEnabled, inputType, synthIndex, handMode and gate, handles entering and leaving key
     * lock, picks which option spinners are visible, and then loads every hand widget from the
     * setting set of the current mode. onResume calls it, and checkChordChanges calls it after
     * deriving settings.
     */
    public final void refreshControls()
    {
        // Read once at the start and used for both octave seek bars near the end, after
        // updateRouting and the key-lock changes have run.
        final boolean octaveEditable = state.octaveEditable();
        state.updateRouting();
        // The second synth always follows the first synth here, and its spinner is disabled a few
        // lines below, so on this screen it only mirrors synthIndex.
        state.secondSynthIndex = state.synthIndex;

        secondSynthSpinner.setSelection(state.secondSynthIndex);

        capoCheck.setChecked(capoPlusEnabled);
        // The capo checkbox is usable only with interface type 2. The interface and cable spinners
        // additionally need capo on, so turning capo off greys them while keeping their
        // selections.
        capoCheck.setEnabled(state.interfaceType == 2);
        interfaceSpinner.setEnabled(state.interfaceType == 2 && isCapoEnabled());
        cableSpinner.setEnabled(state.interfaceType == 2 && isCapoEnabled());
        dynamicsCheck.setChecked(isDynamicsEnabled());
        startCheck.setChecked(state.extendedEnabled);
        latchCheck.setChecked(state.pattern.latch);

        handRadioL.setEnabled(state.extendedEnabled);
        handRadioR.setEnabled(state.extendedEnabled);
        // handMode 2 checks the L radio and 3 checks the R radio. Any other value leaves both
        // unchecked.
        handRadioL.setChecked(state.pattern.handMode == 2);
        handRadioR.setChecked(state.pattern.handMode == 3);
        patternSpinner.setEnabled(state.extendedEnabled);
        learnButton.setEnabled(state.extendedEnabled);
        // Rule and progression share one condition: extended mode, input type 1, synth other than
        // 6, and hand mode 2. If one changes, the other should change with it.
        ruleSpinner.setEnabled(state.extendedEnabled && state.inputType == 1 && state.synthIndex != 6 && state.pattern.handMode == 2);
        progressionSpinner.setEnabled(state.extendedEnabled && state.inputType == 1 && state.synthIndex != 6 && state.pattern.handMode == 2);
        timedMappingSpinner.setEnabled(state.extendedEnabled);
        synthSpinner.setEnabled(state.extendedEnabled);
        voiceLeadingSpinner.setEnabled(state.extendedEnabled);
        // Channel, time mapping and rhythm use the complement of the synth test above: they are
        // usable when input type is not 1 or synth is 6.
        channelSpinner.setEnabled(state.extendedEnabled && (state.inputType != 1 || state.synthIndex == 6));
        // The theme spinner is also disabled when routeMode is 2; the visibility code below then
        // forces the theme index to 0 in that case.
        themeSpinner.setEnabled(state.extendedEnabled && state.inputType != 0 && state.routeMode != 2);
        performerSpinner.setEnabled(state.extendedEnabled && state.inputType != 0);

        rangeSpinner.setEnabled(state.extendedEnabled);
        inputTypeSpinner.setEnabled(state.extendedEnabled);
        scaleChordSpinner.setEnabled(state.extendedEnabled);
        timeMappingSpinner.setEnabled(state.extendedEnabled && (state.inputType != 1 || state.synthIndex == 6));
        rhythmSpinner.setEnabled(state.extendedEnabled && (state.inputType != 1 || state.synthIndex == 6));

        secondSynthSpinner.setEnabled(false);
        lengthSpinner.setEnabled(state.extendedEnabled);
        timbreSpinner.setEnabled(state.extendedEnabled);
        repeatSpinner.setEnabled(state.extendedEnabled);

        // handSettings is indexed as [set][hand][parameter], with hand 0 left and 1 right. Index 6
        // holds the key and 3 the duration, as onCreate fills them. While key lock is on, the
        // second set's keys follow the first set's keys one step up.
        if(state.keyLock)
        {
            // the second setting follows the first one a key higher
            int[][][] settings = state.handSettings;
            // Adds one and wraps past 11 to 0. For example, a first-set key of 4 gives 5, and 11
            // gives 0, which keeps the value a valid index into the 12-entry key range.
            settings[1][0][6] = settings[0][0][6] + 1; if(settings[1][0][6] > 11) settings[1][0][6] = 0;
            settings[1][1][6] = settings[0][1][6] + 1; if(settings[1][1][6] > 11) settings[1][1][6] = 0;

            // In mode 2 the key seek bar only shows the derived second-set right-hand key and
            // cannot be moved. In other modes it stays editable.
            if(state.mode == 2)
            {
                keySeek.setEnabled(false);
                keySeek.setProgress(state.handSettings[1][1][6]);
            }
            else
                keySeek.setEnabled(true);

            // Under key lock, the first set's right-hand duration is pinned to 3. In mode 1 the
            // seek bar shows it and is disabled, so the user cannot move it off 3.
            state.handSettings[0][1][3] = 3;

            if(state.mode == 1)
            {
                rightDurationSeek.setProgress(3);
                rightDurationSeek.setEnabled(false);
            }
            else
                rightDurationSeek.setEnabled(true);

            // Runs only on the refresh that enters key lock. It turns the left hand off and the
            // right hand on; later refreshes while still locked leave the user's switches alone.
            if(!state.previousKeyLock)
            {
                leftHandSwitch.setChecked(false);
                rightHandSwitch.setChecked(true);
                state.leftHandOn = false;
                state.rightHandOn = true;
            }
        }
        else
        {
            // Outside key lock the key seek bar is always editable. This branch either restores
            // the values saved before locking or takes a fresh snapshot of them.
            keySeek.setEnabled(true);

            // Runs once, on the refresh that leaves key lock. It writes savedKey back into both
            // second-set keys, restores the first-set right duration and the hand flags, and then
            // updates the seek bars and switches to match.
            if(state.previousKeyLock)
            {
                // restore the values saved before the lock
                int savedKey = state.savedKey;
                state.handSettings[1][0][6] = savedKey;
                state.handSettings[1][1][6] = savedKey;
                state.handSettings[0][1][3] = state.savedRightDuration;

                // Mode 1 shows the first set, so its key and duration are displayed. Otherwise the
                // saved key and the second-set right duration are displayed.
                if(state.mode == 1)
                {
                    keySeek.setProgress(state.handSettings[0][1][6]);
                    rightDurationSeek.setProgress(state.handSettings[0][1][3]);
                }
                else
                {
                    keySeek.setProgress(savedKey);
                    rightDurationSeek.setProgress(state.handSettings[1][1][3]);
                }

                state.leftHandOn = state.savedLeftHandOn;
                state.rightHandOn = state.savedRightHandOn;
                leftHandSwitch.setChecked(state.leftHandOn);
                rightHandSwitch.setChecked(state.rightHandOn);
            }
            else
            {
                // Each unlocked refresh that is not a transition snapshots the second-set right
                // key and the first-set right duration. These are the values restored when a later
                // lock is released.
                state.savedKey = state.handSettings[1][1][6];
                state.savedRightDuration = state.handSettings[0][1][3];
            }

            // The hand flags are snapshotted on every unlocked refresh, including right after a
            // restore, so the next lock undoes to the latest user choice.
            state.savedLeftHandOn = state.leftHandOn;
            state.savedRightHandOn = state.rightHandOn;
        }

        // Updated last, so the next call can tell whether key lock was just switched on or off by
        // comparing keyLock with this copy.
        state.previousKeyLock = state.keyLock;

        ruleLabel.setEnabled(state.extendedEnabled);
        progressionLabel.setEnabled(state.extendedEnabled);
        synthLabel.setEnabled(state.extendedEnabled);
        inputTypeLabel.setEnabled(state.extendedEnabled);
        rhythmLabel.setEnabled(state.extendedEnabled);
        repeatLabel.setEnabled(state.extendedEnabled);
        // Velocity controls follow latch, and the gate mode label follows a non-zero gate. With
        // gate 0, every gate-dependent control below is disabled as well.
        velocityLabel.setEnabled(state.pattern.latch);
        gateModeLabel.setEnabled(state.pattern.gate > 0);
        velocityText.setEnabled(state.pattern.latch);

        // Hand mode 3 shows the scale/chord and range spinners and hides the input-type chain. The
        // voice-leading spinner is shown only when scaleChordIndex is 0 and is not hidden
        // otherwise, so it keeps whatever visibility it had.
        if (state.pattern.handMode == 3)
        {
            inputTypeSpinner.setVisibility(View.GONE);
            scaleChordSpinner.setVisibility(View.VISIBLE);
            channelSpinner.setVisibility(View.GONE);
            themeSpinner.setVisibility(View.GONE);
            performerSpinner.setVisibility(View.GONE);
            rangeSpinner.setVisibility(View.VISIBLE);
            timedMappingSpinner.setVisibility(View.GONE);
            synthSpinner.setVisibility(View.GONE);
            timeMappingSpinner.setVisibility(View.GONE);
            rhythmSpinner.setVisibility(View.GONE);
            secondSynthSpinner.setVisibility(View.GONE);
            lengthSpinner.setVisibility(View.GONE);

            if(state.scaleChordIndex == 0)
                voiceLeadingSpinner.setVisibility(View.VISIBLE);

            // Range 0 shows timbre and range 1 shows repeat. Any other range index leaves both as
            // they were.
            if(state.rangeIndex == 0)
            {
                timbreSpinner.setVisibility(View.VISIBLE);
                repeatSpinner.setVisibility(View.GONE);
            }
            else if(state.rangeIndex == 1)
            {
                timbreSpinner.setVisibility(View.GONE);
                repeatSpinner.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Every other hand mode shows the input-type chain: one of channel, performer or
            // theme, and then the time, rhythm, second synth or length spinners that depend on it.
            voiceLeadingSpinner.setVisibility(View.GONE);
            inputTypeSpinner.setVisibility(View.VISIBLE);
            scaleChordSpinner.setVisibility(View.GONE);

            // First match wins. Input type 0 shows channel; otherwise synth 6 shows performer;
            // otherwise theme is shown. For example, input type 1 with synth 6 shows performer.
            if(state.inputType == 0)
            {
                channelSpinner.setVisibility(View.VISIBLE);
                performerSpinner.setVisibility(View.GONE);
                themeSpinner.setVisibility(View.GONE);
            }
            else if(state.synthIndex == 6)
            {
                performerSpinner.setVisibility(View.VISIBLE);
                channelSpinner.setVisibility(View.GONE);
                themeSpinner.setVisibility(View.GONE);
            }
            else
            {
                themeSpinner.setVisibility(View.VISIBLE);
                channelSpinner.setVisibility(View.GONE);
                performerSpinner.setVisibility(View.GONE);
            }

            rangeSpinner.setVisibility(View.GONE);

            // Input type 0 shows timed mapping. Channel index 0 then adds time mapping and 1 adds
            // rhythm; other channel indices leave those two as they were.
            if (state.inputType == 0)
            {
                timedMappingSpinner.setVisibility(View.VISIBLE);
                synthSpinner.setVisibility(View.GONE);
                secondSynthSpinner.setVisibility(View.GONE);
                lengthSpinner.setVisibility(View.GONE);

                if (state.channelIndex == 0)
                {
                    timeMappingSpinner.setVisibility(View.VISIBLE);
                    rhythmSpinner.setVisibility(View.GONE);
                }
                else if (state.channelIndex == 1)
                {
                    timeMappingSpinner.setVisibility(View.GONE);
                    rhythmSpinner.setVisibility(View.VISIBLE);
                }
            }
            else if (state.inputType == 1)
            {
                timedMappingSpinner.setVisibility(View.GONE);
                synthSpinner.setVisibility(View.VISIBLE);

                // Synth 6 picks by performer index: 0 shows time mapping, 1 shows rhythm and 2
                // shows the second synth. Other indices only keep the second synth and length
                // hidden.
                if(state.synthIndex == 6)
                {
                    secondSynthSpinner.setVisibility(View.GONE);
                    lengthSpinner.setVisibility(View.GONE);

                    if (state.performerIndex == 0)
                    {
                        timeMappingSpinner.setVisibility(View.VISIBLE);
                        rhythmSpinner.setVisibility(View.GONE);
                        secondSynthSpinner.setVisibility(View.GONE);
                    }
                    else if (state.performerIndex == 1)
                    {
                        rhythmSpinner.setVisibility(View.VISIBLE);
                        timeMappingSpinner.setVisibility(View.GONE);
                        secondSynthSpinner.setVisibility(View.GONE);
                    }
                    else if (state.performerIndex == 2)
                    {
                        secondSynthSpinner.setVisibility(View.VISIBLE);
                        timeMappingSpinner.setVisibility(View.GONE);
                        rhythmSpinner.setVisibility(View.GONE);
                    }
                }
                else
                {
                    timeMappingSpinner.setVisibility(View.GONE);
                    rhythmSpinner.setVisibility(View.GONE);
                    // Routing is recomputed right before routeMode is read. When it is 2, the
                    // theme is reset to 0 in both state and spinner, which then selects the
                    // second-synth spinner below.
                    state.updateRouting();

                    if(state.routeMode == 2)
                    {
                        state.themeIndex = 0;
                        themeSpinner.setSelection(0);
                    }

                    // Theme 0 shows the second synth and theme 1 shows length. Other theme indices
                    // leave both as they were.
                    if (state.themeIndex == 0)
                    {
                        secondSynthSpinner.setVisibility(View.VISIBLE);
                        lengthSpinner.setVisibility(View.GONE);
                    }
                    else if (state.themeIndex == 1)
                    {
                        secondSynthSpinner.setVisibility(View.GONE);
                        lengthSpinner.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Timbre and repeat belong only to hand mode 3, so they are always hidden on this
            // path.
            timbreSpinner.setVisibility(View.GONE);
            repeatSpinner.setVisibility(View.GONE);
        }

        // The scales spinner needs extended mode, a non-zero gate and gate enabled, the same rule
        // onCreate uses when it first enables it.
        scalesSpinner.setEnabled(state.extendedEnabled && (state.pattern.gate > 0) && state.pattern.gateEnabled);
        transportSpinner.setEnabled(state.extendedEnabled);
        usbRadio.setChecked(state.interfaceType == 2);
        bleRadio.setChecked(state.interfaceType == 3);
        modeRadioA.setChecked(state.mode == 1);
        modeRadioB.setChecked(state.mode == 2);
        // The mode A and B radios are checked by mode 1 and 2 and are disabled while dynamics is
        // on. With dynamics on, checkChordChanges derives the second set from the first, so
        // switching between them is blocked.
        modeRadioA.setEnabled(!isDynamicsEnabled());
        modeRadioC.setEnabled(state.pattern.gate > 0);
        modeRadioD.setChecked(state.pattern.gateSource == 2);
        modeRadioC.setChecked(state.pattern.gateSource == 1);
        modeRadioD.setEnabled(state.pattern.gate > 0);
        // Maps the two gate flags to a spinner position: enabled and not inverted gives 0,
        // disabled gives 1, and enabled and inverted gives 2. onCreate starts at enabled, not
        // inverted and position 0, which matches this mapping.
        gateModeSpinner.setSelection(state.pattern.gateEnabled ? (state.pattern.gateInverted ? 2 : 0) : 1);
        gateModeSpinner.setEnabled(state.pattern.gate > 0);
        modeRadioB.setEnabled(!isDynamicsEnabled());
        // The value ChannelIndex.indexOf(state.mode) is the setting index used by every hand widget below, so
        // they all show the same setting.
        leftChordSpinner.setSelection(state.handSettings[ChannelIndex.indexOf(state.mode)][0][0]);
        rightChordSpinner.setSelection(state.handSettings[ChannelIndex.indexOf(state.mode)][1][0]);
        tempoSeek.setProgress(state.pattern.tempoIndex);
        velocitySeek.setEnabled(state.pattern.latch);
        velocitySeek.setProgress(state.pattern.velocity);
        gateSeek.setProgress(state.pattern.gate);
        // noteLength is stored as a value, not a position, and bitToIndex turns it into the
        // spinner position.
        noteLengthSpinner.setSelection(MusicTables.bitToIndex(state.pattern.noteLength));
        noteLengthSpinner.setEnabled(state.pattern.gate > 0);

        // left hand
        leftDurationSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][0][3]);
        leftDynamicsSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][0][4]);
        leftOctaveSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][0][7]);
        leftOctaveSeek.setEnabled(octaveEditable);
        keySeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][0][6]);
        // The key name comes from the left-hand key of the current set. The key-lock wrap above
        // keeps derived keys within 0 to 11 for this lookup.
        keyText.setText(MusicTables.NOTE_NAMES[state.handSettings[ChannelIndex.indexOf(state.mode)][0][6]]);
        leftModeSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][0][1]);
        // right hand
        rightDurationSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][1][3]);
        rightDynamicsSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][1][4]);
        rightOctaveSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][1][7]);
        rightOctaveSeek.setEnabled(octaveEditable);
        rightModeSeek.setProgress(state.handSettings[ChannelIndex.indexOf(state.mode)][1][1]);
        sequenceSeek.setProgress(state.pattern.sequence);
        positionSeek.setProgress(state.pattern.position);

        // Labels turn grey and upper case only when dynamics is off and mode is 2; in every other
        // case they are black with normal case. The colors are opaque ARGB values.
        boolean greyLabels = !isDynamicsEnabled() && state.mode == 2;

        final int color = (greyLabels)?(0xFF555555):(0xFF000000);
        leftDurationLabel.setTextColor(color);
        leftDurationLabel.setAllCaps(greyLabels);
        leftModeLabel.setTextColor(color);
        leftModeLabel.setAllCaps(greyLabels);
        leftDynamicsLabel.setTextColor(color);
        leftDynamicsLabel.setAllCaps(greyLabels);
        leftMotifLabel.setTextColor(color);
        leftMotifLabel.setAllCaps(greyLabels);
        leftChordLabel.setTextColor(color);
        leftChordLabel.setAllCaps(greyLabels);
        rightDurationLabel.setTextColor(color);
        rightDurationLabel.setAllCaps(greyLabels);
        rightModeLabel.setTextColor(color);
        rightModeLabel.setAllCaps(greyLabels);
        rightDynamicsLabel.setTextColor(color);
        rightDynamicsLabel.setAllCaps(greyLabels);
        rightMotifLabel.setTextColor(color);
        rightMotifLabel.setAllCaps(greyLabels);
        rightChordLabel.setTextColor(color);
        rightChordLabel.setAllCaps(greyLabels);
        sequenceLabel.setTextColor(color);
        sequenceLabel.setAllCaps(greyLabels);
        keyLabel.setTextColor(color);
        keyLabel.setAllCaps(greyLabels);
        // Octave texts and captions are always reset to black, whatever the grey-label rule
        // decided.
        leftOctaveText.setTextColor(0xFF000000);
        leftOctaveCaption.setTextColor(0xFF000000);
        rightOctaveText.setTextColor(0xFF000000);
        rightOctaveCaption.setTextColor(0xFF000000);
        // Motif and scale spinners also read the current mode's set. The scale comes from the left
        // hand only, even though onCreate writes the same scale into all four slots.
        leftMotifSpinner.setSelection(state.handSettings[ChannelIndex.indexOf(state.mode)][0][2]);
        rightMotifSpinner.setSelection(state.handSettings[ChannelIndex.indexOf(state.mode)][1][2]);
        scaleSpinner.setSelection(state.handSettings[ChannelIndex.indexOf(state.mode)][0][5]);
        // The hand switches are set last from state, after any key-lock changes, so they show the
        // final flags of this refresh.
        leftHandSwitch.setChecked(state.leftHandOn);
        rightHandSwitch.setChecked(state.rightHandOn);
        scrollView.invalidate();
    }

    /**
     * Shows at most one alert, and only while the activity is visible. The counter is raised
     * before the dialog is built, and a second check of finishing, destroyed and visible runs just
     * before show. The negative button has no listener, so pressing it only closes the dialog.
     */
    public final void showAlert(String title, String text)
    {
        if(dialogShown == 0 && isVisible)
        {
            dialogShown++;
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder
                    .setMessage(text)
                    .setTitle(title)
                    .setIcon(R.drawable.alert_icon)
                    .setNegativeButton("x", null);

            final Dialog dialog = dialogBuilder.create();
            dialog.setOnCancelListener(new CancelCounterListener(this));
            dialog.setOnDismissListener(new DismissCounterListener(this));

            if(!isFinishing() && !isDestroyed() && isVisible)
                dialog.show();
        }
    }

    /**
     * Replaces the status text instead of appending to it. While the activity is stopped the call
     * does nothing.
     */
    public final void logMessage(String text)
    {
        if(isVisible)
            statusText.setText(text);
    }

    /**
     * Handles only request code 12 with RESULT_OK; every other result is ignored. It opens the
     * returned URI for writing and runs startConnection with mode -1, which writes the tracks into
     * that stream instead of connecting.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if(requestCode == 12 && resultCode == RESULT_OK)
        {
            int previousInterface = state.interfaceType;
            // The interface type is forced to 2 while tracks are written and put back afterwards.
            // The restore runs even after an IOException, because that exception is caught in this
            // method.
            state.interfaceType = 2;
            try
            {
                state.outputStream = getContentResolver().openOutputStream(resultData.getData());
                // startConnection catches its own IOException and ResultCallbackException, so a
                // failing write still reaches the close call on the next line.
                startConnection(-1);
                state.outputStream.close();
            }
            catch(IOException e)
            {
                logMessage(e.toString());
            }
            state.interfaceType = previousInterface;
        }
    }

    /**
     * Setup order matters. Widgets are looked up first, then the USB receiver and ControllerState
     * are created, and then each control is given its resource default, which is copied into state
     * before its listener is attached. setRouting runs last because it sizes the position seek bar
     * and may derive settings from the hand values filled in above.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Window window = getWindow();
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        // OR-ing keeps the visibility bits already set while asking for dark status-bar and
        // navigation-bar icons over a light background.
        window.getDecorView().setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        appContext = getApplicationContext();
        connectButton = findViewById(R.id.connectButton);
        rootLayout = findViewById(R.id.rootLayout);
        usbRadio = findViewById(R.id.usbRadio);
        bleRadio = findViewById(R.id.bleRadio);
        sendButton = findViewById(R.id.sendButton);
        prevButton = findViewById(R.id.prevButton);
        playButton = findViewById(R.id.playButton);
        nextButton = findViewById(R.id.nextButton);
        stopButton = findViewById(R.id.stopButton);
        capoCheck = findViewById(R.id.capoCheck);
        dynamicsCheck = findViewById(R.id.dynamicsCheck);
        startCheck = findViewById(R.id.startCheck);
        latchCheck = findViewById(R.id.latchCheck);
        handRadioL = findViewById(R.id.handRadioL);
        handRadioR = findViewById(R.id.handRadioR);
        soundSpinner = findViewById(R.id.soundSpinner);
        patternSpinner = findViewById(R.id.patternSpinner);
        learnButton = findViewById(R.id.learnButton);
        ruleSpinner = findViewById(R.id.ruleSpinner);
        progressionSpinner = findViewById(R.id.progressionSpinner);
        timedMappingSpinner = findViewById(R.id.timedMappingSpinner);
        synthSpinner = findViewById(R.id.synthSpinner);
        voiceLeadingSpinner = findViewById(R.id.voiceLeadingSpinner);
        channelSpinner = findViewById(R.id.channelSpinner);
        themeSpinner = findViewById(R.id.themeSpinner);
        performerSpinner = findViewById(R.id.performerSpinner);
        rangeSpinner = findViewById(R.id.rangeSpinner);
        inputTypeSpinner = findViewById(R.id.inputTypeSpinner);
        scaleChordSpinner = findViewById(R.id.scaleChordSpinner);
        timeMappingSpinner = findViewById(R.id.timeMappingSpinner);
        rhythmSpinner = findViewById(R.id.rhythmSpinner);
        secondSynthSpinner = findViewById(R.id.secondSynthSpinner);
        lengthSpinner = findViewById(R.id.lengthSpinner);
        timbreSpinner = findViewById(R.id.timbreSpinner);
        repeatSpinner = findViewById(R.id.repeatSpinner);
        scalesSpinner = findViewById(R.id.scalesSpinner);
        transportSpinner = findViewById(R.id.transportSpinner);
        periodSpinner = findViewById(R.id.periodSpinner);
        interfaceSpinner = findViewById(R.id.interfaceSpinner);
        cableSpinner = findViewById(R.id.cableSpinner);
        gateModeSpinner = findViewById(R.id.gateModeSpinner);
        noteLengthSpinner = findViewById(R.id.noteLengthSpinner);
        modeRadioA = findViewById(R.id.modeRadioA);
        modeRadioB = findViewById(R.id.modeRadioB);
        modeRadioC = findViewById(R.id.modeRadioC);
        modeRadioD = findViewById(R.id.modeRadioD);
        statusText = findViewById(R.id.statusText);
        tempoNameText = findViewById(R.id.tempoNameText);
        tempoValueText = findViewById(R.id.tempoValueText);
        tempoSeek = findViewById(R.id.tempoSeek);
        rangeSeek = findViewById(R.id.rangeSeek);
        velocityText = findViewById(R.id.velocityText);
        velocitySeek = findViewById(R.id.velocitySeek);
        scrollView = findViewById(R.id.scrollView);
        gateSeek = findViewById(R.id.gateSeek);
        leftDurationSeek = findViewById(R.id.leftDurationSeek);
        leftDynamicsSeek = findViewById(R.id.leftDynamicsSeek);
        leftOctaveSeek = findViewById(R.id.leftOctaveSeek);
        keySeek = findViewById(R.id.keySeek);
        leftModeSeek = findViewById(R.id.leftModeSeek);
        scaleSpinner = findViewById(R.id.scaleSpinner);
        leftMotifSpinner = findViewById(R.id.leftMotifSpinner);
        leftChordSpinner = findViewById(R.id.leftChordSpinner);
        gateText = findViewById(R.id.gateText);
        leftDurationText = findViewById(R.id.leftDurationText);
        leftDynamicsText = findViewById(R.id.leftDynamicsText);
        leftOctaveText = findViewById(R.id.leftOctaveText);
        leftOctaveCaption = findViewById(R.id.leftOctaveCaption);
        keyText = findViewById(R.id.keyText);
        leftModeText = findViewById(R.id.leftModeText);
        leftHandSwitch = findViewById(R.id.leftHandSwitch);
        rightDurationSeek = findViewById(R.id.rightDurationSeek);
        rightDynamicsSeek = findViewById(R.id.rightDynamicsSeek);
        rightOctaveSeek = findViewById(R.id.rightOctaveSeek);
        rightModeSeek = findViewById(R.id.rightModeSeek);
        rightMotifSpinner = findViewById(R.id.rightMotifSpinner);
        rightChordSpinner = findViewById(R.id.rightChordSpinner);
        rightDurationText = findViewById(R.id.rightDurationText);
        rightDynamicsText = findViewById(R.id.rightDynamicsText);
        rightOctaveText = findViewById(R.id.rightOctaveText);
        rightOctaveCaption = findViewById(R.id.rightOctaveCaption);
        rightModeText = findViewById(R.id.rightModeText);
        rightHandSwitch = findViewById(R.id.rightHandSwitch);
        sequenceSeek = findViewById(R.id.sequenceSeek);
        sequenceText = findViewById(R.id.sequenceText);
        positionSeek = findViewById(R.id.positionSeek);
        positionText = findViewById(R.id.positionText);
        positionCountText = findViewById(R.id.positionCountText);
        leftDurationLabel = findViewById(R.id.leftDurationLabel);
        leftModeLabel = findViewById(R.id.leftModeLabel);
        leftDynamicsLabel = findViewById(R.id.leftDynamicsLabel);
        leftMotifLabel = findViewById(R.id.leftMotifLabel);
        leftChordLabel = findViewById(R.id.leftChordLabel);
        rightDurationLabel = findViewById(R.id.rightDurationLabel);
        rightModeLabel = findViewById(R.id.rightModeLabel);
        rightDynamicsLabel = findViewById(R.id.rightDynamicsLabel);
        rightMotifLabel = findViewById(R.id.rightMotifLabel);
        rightChordLabel = findViewById(R.id.rightChordLabel);
        sequenceLabel = findViewById(R.id.sequenceLabel);
        keyLabel = findViewById(R.id.keyLabel);
        ruleLabel = findViewById(R.id.ruleLabel);
        progressionLabel = findViewById(R.id.progressionLabel);
        synthLabel = findViewById(R.id.synthLabel);
        inputTypeLabel = findViewById(R.id.inputTypeLabel);
        rhythmLabel = findViewById(R.id.rhythmLabel);
        repeatLabel = findViewById(R.id.repeatLabel);
        velocityLabel = findViewById(R.id.velocityLabel);
        gateModeLabel = findViewById(R.id.gateModeLabel);

        // The saved interface and cable indices are read into locals here. They are stored into
        // state only after state exists further down, with the resource integers as fallbacks when
        // nothing was saved.
        SharedPreferences sharedPref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
        int defaultInterface = sharedPref.getInt("DefaultInterface", getResources().getInteger(R.integer.default_interface));
        int defaultCable = sharedPref.getInt("DefaultCable", getResources().getInteger(R.integer.default_cable));

        statusText.setMovementMethod(new ScrollingMovementMethod());
        // Each ButtonClickListener in this method gets a distinct index. The values used here run
        // from 0 to 14 with no repeats, and the connect button takes 14.
        connectButton.setOnClickListener(new ButtonClickListener(this, 14));
        sendButton.setOnClickListener(new ButtonClickListener(this, 0));
        prevButton.setOnClickListener(new ButtonClickListener(this, 1));
        usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        // The explicit package restricts the broadcast to this app. From API 31 a PendingIntent
        // must declare whether it is mutable, and this one is mutable: the system adds the device
        // and the answer to it.
        permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbPermissionReceiver = new UsbPermissionReceiver();

        // From Android 13 (API 33), a receiver registered at run time must say whether other apps
        // may reach it. RECEIVER_NOT_EXPORTED keeps them out; older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbPermissionReceiver, filter);

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Needs the USB manager, the Bluetooth manager and the permission intent, so it must
        // follow the three lines that create them.
        state = new ControllerState(usbManager, bluetoothManager, permissionIntent);

        // Copies the low-latency and pro audio feature flags into state when a package manager is
        // available. Otherwise they keep their ControllerState defaults.
        if(getPackageManager() != null)
        {
            state.lowLatencyAudio = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
            state.proAudio = getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        }

        // The first true resource flag wins: USB gives 2, BLE gives 3 and none gives 4. If all
        // three are false, interfaceType keeps the value ControllerState starts with.
        if (getResources().getBoolean(R.bool.interface_usb_default))
            state.interfaceType = 2;
        else if (getResources().getBoolean(R.bool.interface_ble_default))
            state.interfaceType = 3;
        else if (getResources().getBoolean(R.bool.interface_none_default))
            state.interfaceType = 4;

        usbRadio.setChecked(getResources().getBoolean(R.bool.interface_usb_default));
        usbRadio.setOnClickListener(new ButtonClickListener(this, 2));
        bleRadio.setChecked(getResources().getBoolean(R.bool.interface_ble_default));
        bleRadio.setOnClickListener(new ButtonClickListener(this, 3));

        playButton.setOnClickListener(new ButtonClickListener(this, 4));
        playButton.setOnLongClickListener(new LongClickListener(this, 0));
        playButton.setOnTouchListener(new PlayTouchListener(this));
        nextButton.setOnClickListener(new ButtonClickListener(this, 5));
        stopButton.setOnClickListener(new ButtonClickListener(this, 6));

        // The pattern used for most controls: set the widget from the resource default, copy it
        // into the field or state, and only then attach the listener. No listener from this code
        // sees the default being applied.
        dynamicsCheck.setChecked(getResources().getBoolean(R.bool.dynamics_default_enabled));
        dynamicsEnabled = dynamicsCheck.isChecked();
        dynamicsCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        capoCheck.setChecked(getResources().getBoolean(R.bool.capo_default_enabled));
        capoPlusEnabled = capoCheck.isChecked();
        capoCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        // Each spinner is passed to NameUtils.bindSpinner with its own index. The values used in
        // this method run from 0 to 28 with no repeats; the two chord spinners use
        // ItemSelectListener instead.
        interfaceSpinner.setEnabled(isCapoEnabled());
        NameUtils.bindSpinner(this, 0, interfaceSpinner);
        ArrayAdapter<CharSequence> interfaceAdapter = ArrayAdapter.createFromResource(this, R.array.interface_names, android.R.layout.simple_spinner_item);
        interfaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interfaceSpinner.setAdapter(interfaceAdapter);
        // The saved index reaches state before the spinner is selected. The adapter is set first,
        // so the position exists when setSelection runs.
        state.defaultInterface = defaultInterface;
        interfaceSpinner.setSelection(defaultInterface);
        cableSpinner.setEnabled(isCapoEnabled());
        NameUtils.bindSpinner(this, 1, cableSpinner);
        ArrayAdapter<CharSequence> cableAdapter = ArrayAdapter.createFromResource(this, R.array.cable_names, android.R.layout.simple_spinner_item);
        cableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cableSpinner.setAdapter(cableAdapter);
        state.defaultCable = defaultCable;
        cableSpinner.setSelection(defaultCable);
        NameUtils.bindSpinner(this, 2, soundSpinner);
        ArrayAdapter<CharSequence> soundAdapter = ArrayAdapter.createFromResource(this, R.array.sound_names, android.R.layout.simple_spinner_item);
        soundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        soundSpinner.setAdapter(soundAdapter);

        latchCheck.setChecked(getResources().getBoolean(R.bool.latch_default));
        state.pattern.latch = latchCheck.isChecked();
        latchCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        startCheck.setChecked(getResources().getBoolean(R.bool.extended_default_enabled));
        state.extendedEnabled = startCheck.isChecked();
        startCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 3));
        handRadioL.setChecked(getResources().getBoolean(R.bool.hand_left_default));

        // If both hand defaults are true, handMode ends at 3, because the right-hand check runs
        // after this one.
        if(getResources().getBoolean(R.bool.hand_left_default)) state.pattern.handMode = 2;

        handRadioL.setOnClickListener(new ButtonClickListener(this, 7));
        handRadioR.setChecked(getResources().getBoolean(R.bool.hand_right_default));

        if(getResources().getBoolean(R.bool.hand_right_default)) state.pattern.handMode = 3;

        handRadioR.setOnClickListener(new ButtonClickListener(this, 8));
        patternSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 3, patternSpinner);
        ArrayAdapter<CharSequence> patternAdapter = ArrayAdapter.createFromResource(this, R.array.pattern_names, android.R.layout.simple_spinner_item);
        patternAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(patternAdapter);
        state.pattern.deviceIndex = getResources().getInteger(R.integer.pattern_preset_item);
        state.pattern.deviceBank = getResources().getInteger(R.integer.pattern_preset_group);

        // Each bank spans five entries of the pattern list. For example, bank 2 and item 3 select
        // position 2 * 5 + 3 = 13.
        patternSpinner.setSelection(state.pattern.deviceBank * 5 + state.pattern.deviceIndex);

        learnButton.setEnabled(state.extendedEnabled);
        learnButton.setOnClickListener(new ButtonClickListener(this, 9));
        learnButton.setLongClickable(true);
        learnButton.setOnLongClickListener(new LongClickListener(this, 1));

        // This enable rule reads state.inputType as it stands at this point, before inputType is
        // loaded from resources further down. onResume's refreshControls then recomputes it with
        // the full rule, including the synth test.
        ruleSpinner.setEnabled(state.extendedEnabled && state.pattern.handMode == 2 && state.inputType == 1);
        NameUtils.bindSpinner(this, 4, ruleSpinner);
        ArrayAdapter<CharSequence> ruleAdapter = ArrayAdapter.createFromResource(this, R.array.rule_names, android.R.layout.simple_spinner_item);
        ruleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ruleSpinner.setAdapter(ruleAdapter);
        state.ruleIndex = getResources().getInteger(R.integer.rule_index);
        ruleSpinner.setSelection(state.ruleIndex);
        progressionSpinner.setEnabled(state.extendedEnabled && state.pattern.handMode == 2 && state.inputType == 1);
        NameUtils.bindSpinner(this, 5, progressionSpinner);
        ArrayAdapter<CharSequence> progressionAdapter = ArrayAdapter.createFromResource(this, R.array.progression_names, android.R.layout.simple_spinner_item);
        progressionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        progressionSpinner.setAdapter(progressionAdapter);
        state.progressionIndex = getResources().getInteger(R.integer.progression_index);
        progressionSpinner.setSelection(state.progressionIndex);
        state.timedMappingIndex = getResources().getInteger(R.integer.timed_mapping_index);
        timedMappingSpinner.setSelection(state.timedMappingIndex);
        timedMappingSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 6, timedMappingSpinner);
        ArrayAdapter<CharSequence> timedMappingAdapter = ArrayAdapter.createFromResource(this, R.array.timed_mapping_names, android.R.layout.simple_spinner_item);
        timedMappingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timedMappingSpinner.setAdapter(timedMappingAdapter);
        state.synthIndex = getResources().getInteger(R.integer.synth_index);
        synthSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 7, synthSpinner);
        ArrayAdapter<CharSequence> synthAdapter = ArrayAdapter.createFromResource(this, R.array.synth_names, android.R.layout.simple_spinner_item);
        synthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        synthSpinner.setAdapter(synthAdapter);
        synthSpinner.setSelection(state.synthIndex);
        state.voiceLeadingIndex = getResources().getInteger(R.integer.voice_leading_index);
        voiceLeadingSpinner.setSelection(state.voiceLeadingIndex);
        voiceLeadingSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 8, voiceLeadingSpinner);
        ArrayAdapter<CharSequence> voiceLeadingAdapter = ArrayAdapter.createFromResource(this, R.array.voice_leading_names, android.R.layout.simple_spinner_item);
        voiceLeadingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceLeadingSpinner.setAdapter(voiceLeadingAdapter);
        state.inputType = getResources().getInteger(R.integer.input_type);
        inputTypeSpinner.setSelection(state.inputType);
        inputTypeSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 9, inputTypeSpinner);
        ArrayAdapter<CharSequence> inputTypeAdapter = ArrayAdapter.createFromResource(this, R.array.input_type_names, android.R.layout.simple_spinner_item);
        inputTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputTypeSpinner.setAdapter(inputTypeAdapter);
        state.scaleChordIndex = getResources().getInteger(R.integer.scale_chord_index);
        scaleChordSpinner.setSelection(state.scaleChordIndex);
        scaleChordSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 10, scaleChordSpinner);
        ArrayAdapter<CharSequence> scaleChordAdapter = ArrayAdapter.createFromResource(this, R.array.scale_chord_names, android.R.layout.simple_spinner_item);
        scaleChordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scaleChordSpinner.setAdapter(scaleChordAdapter);
        state.channelIndex = getResources().getInteger(R.integer.channel_index);
        channelSpinner.setSelection(state.channelIndex);
        channelSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 11, channelSpinner);
        ArrayAdapter<CharSequence> channelAdapter = ArrayAdapter.createFromResource(this, R.array.channel_names, android.R.layout.simple_spinner_item);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(channelAdapter);
        state.performerIndex = getResources().getInteger(R.integer.performer_index);
        performerSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 12, performerSpinner);
        ArrayAdapter<CharSequence> performerAdapter = ArrayAdapter.createFromResource(this, R.array.performer_names, android.R.layout.simple_spinner_item);
        performerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        performerSpinner.setAdapter(performerAdapter);
        performerSpinner.setSelection(state.performerIndex);
        state.themeIndex = getResources().getInteger(R.integer.theme_index);
        // Keeps the resource theme separately, because refreshControls may reset themeIndex to 0
        // when routeMode is 2.
        state.defaultThemeIndex = state.themeIndex;
        themeSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 13, themeSpinner);
        ArrayAdapter<CharSequence> themeAdapter = ArrayAdapter.createFromResource(this, R.array.theme_names, android.R.layout.simple_spinner_item);
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setSelection(state.themeIndex);
        state.rangeIndex = getResources().getInteger(R.integer.range_index);
        rangeSpinner.setSelection(state.rangeIndex);
        rangeSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 14, rangeSpinner);
        ArrayAdapter<CharSequence> rangeAdapter = ArrayAdapter.createFromResource(this, R.array.range_names, android.R.layout.simple_spinner_item);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeSpinner.setAdapter(rangeAdapter);
        state.timeMappingIndex = getResources().getInteger(R.integer.time_mapping_index);
        timeMappingSpinner.setSelection(state.timeMappingIndex);
        timeMappingSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 15, timeMappingSpinner);
        ArrayAdapter<CharSequence> timeMappingAdapter = ArrayAdapter.createFromResource(this, R.array.time_mapping_names, android.R.layout.simple_spinner_item);
        timeMappingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeMappingSpinner.setAdapter(timeMappingAdapter);
        state.rhythmIndex = getResources().getInteger(R.integer.rhythm_index);
        rhythmSpinner.setSelection(state.rhythmIndex);
        rhythmSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 16, rhythmSpinner);
        ArrayAdapter<CharSequence> rhythmAdapter = ArrayAdapter.createFromResource(this, R.array.rhythm_names, android.R.layout.simple_spinner_item);
        rhythmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rhythmSpinner.setAdapter(rhythmAdapter);
        state.lengthIndex = getResources().getInteger(R.integer.length_index);
        lengthSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 17, lengthSpinner);
        ArrayAdapter<CharSequence> lengthAdapter = ArrayAdapter.createFromResource(this, R.array.length_names, android.R.layout.simple_spinner_item);
        lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lengthSpinner.setAdapter(lengthAdapter);
        lengthSpinner.setSelection(state.lengthIndex);

        // Uses the same synth name list as the synth spinner. refreshControls later overwrites
        // this index with synthIndex, so the resource value only holds until the first refresh.
        state.secondSynthIndex = getResources().getInteger(R.integer.second_synth_index);
        secondSynthSpinner.setSelection(state.secondSynthIndex);
        secondSynthSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 18, secondSynthSpinner);
        ArrayAdapter<CharSequence> secondSynthAdapter = ArrayAdapter.createFromResource(this, R.array.synth_names, android.R.layout.simple_spinner_item);
        secondSynthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        secondSynthSpinner.setAdapter(secondSynthAdapter);

        state.timbreIndex = getResources().getInteger(R.integer.timbre_index);
        timbreSpinner.setSelection(state.timbreIndex);
        timbreSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 19, timbreSpinner);
        ArrayAdapter<CharSequence> timbreAdapter = ArrayAdapter.createFromResource(this, R.array.timbre_names, android.R.layout.simple_spinner_item);
        timbreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timbreSpinner.setAdapter(timbreAdapter);

        state.repeatIndex = getResources().getInteger(R.integer.repeat_index);
        repeatSpinner.setSelection(state.repeatIndex);
        repeatSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 20, repeatSpinner);
        ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(this, R.array.repeat_names, android.R.layout.simple_spinner_item);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(repeatAdapter);

        scalesSpinner.setEnabled(state.extendedEnabled && (state.pattern.gate > 0) && state.pattern.gateEnabled);
        NameUtils.bindSpinner(this, 21, scalesSpinner);
        ArrayAdapter<CharSequence> scalesAdapter = ArrayAdapter.createFromResource(this, R.array.extended_scale_names, android.R.layout.simple_spinner_item);
        scalesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scalesSpinner.setAdapter(scalesAdapter);
        state.scalesIndex = getResources().getInteger(R.integer.scales_index);
        scalesSpinner.setSelection(state.scalesIndex);
        transportSpinner.setEnabled(state.extendedEnabled);
        NameUtils.bindSpinner(this, 22, transportSpinner);
        ArrayAdapter<CharSequence> transportAdapter = ArrayAdapter.createFromResource(this, R.array.transport_names, android.R.layout.simple_spinner_item);
        transportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transportSpinner.setAdapter(transportAdapter);
        state.transportIndex = getResources().getInteger(R.integer.transport_index);
        transportSpinner.setSelection(state.transportIndex);
        NameUtils.bindSpinner(this, 23, periodSpinner);
        ArrayAdapter<CharSequence> periodAdapter = ArrayAdapter.createFromResource(this, R.array.period_names, android.R.layout.simple_spinner_item);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodAdapter);

        // If both mode defaults are true, mode ends at 2, because the B check runs second. If
        // neither is true, mode keeps its ControllerState default.
        if(getResources().getBoolean(R.bool.setting_a_default)) state.mode = 1;

        modeRadioA.setChecked(getResources().getBoolean(R.bool.setting_a_default));
        modeRadioA.setOnClickListener(new ButtonClickListener(this, 10));

        if(getResources().getBoolean(R.bool.setting_b_default)) state.mode = 2;

        modeRadioB.setChecked(getResources().getBoolean(R.bool.setting_b_default));
        modeRadioB.setOnClickListener(new ButtonClickListener(this, 11));

        tempoSeek.setProgress(getResources().getInteger(R.integer.pattern_tempo));
        // The index is read back from the seek bar rather than from the resource. SeekBar clamps
        // progress to its range, so the index stays within the seek bar's limits when it picks
        // from the tempo tables.
        state.pattern.tempoIndex = tempoSeek.getProgress();
        state.pattern.tempo = MusicTables.TEMPO_MID_BPM[state.pattern.tempoIndex];
        tempoNameText.setText(MusicTables.TEMPO_MARKINGS[state.pattern.tempoIndex]);
        tempoSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 0));
        // Formats with the default locale, so digits follow the device's language settings.
        tempoValueText.setText(String.format("%d", MusicTables.TEMPO_MID_BPM[state.pattern.tempoIndex]));
        // The fine seek spans TEMPO_LOW_BPM to TEMPO_HIGH_BPM for the current index, offset so that
        // progress 0 is the minimum. For example, min 60, max 120 and tempo 90 give max 60 and
        // progress 30.
        rangeSeek.setMax(MusicTables.TEMPO_HIGH_BPM[state.pattern.tempoIndex] - MusicTables.TEMPO_LOW_BPM[state.pattern.tempoIndex]);
        rangeSeek.setProgress(MusicTables.TEMPO_MID_BPM[state.pattern.tempoIndex] - MusicTables.TEMPO_LOW_BPM[state.pattern.tempoIndex]);
        rangeSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 1));

        velocitySeek.setProgress(getResources().getInteger(R.integer.pattern_velocity));
        // Read back from the seek bar, like tempo, so state holds the clamped progress rather than
        // the raw resource value.
        state.pattern.velocity = velocitySeek.getProgress();

        velocityText.setText(String.format("%d", state.pattern.velocity));
        velocitySeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 2));
        // The hand flags come from the switches' state as laid out, not from resources. The saved
        // copies are seeded too, so leaving key lock before any unlocked refresh still has values
        // to restore.
        state.leftHandOn = leftHandSwitch.isChecked();
        state.savedLeftHandOn = state.leftHandOn;
        leftHandSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 4));

        modeRadioC.setChecked(getResources().getBoolean(R.bool.gate_left_default));
        modeRadioC.setOnClickListener(new ButtonClickListener(this, 12));

        // Gate source 1 comes from the left default and 2 from the right default. If both are
        // true, 2 wins because it is applied second.
        if(getResources().getBoolean(R.bool.gate_left_default)) state.pattern.gateSource = 1;

        modeRadioD.setChecked(getResources().getBoolean(R.bool.gate_right_default));
        if(getResources().getBoolean(R.bool.gate_right_default)) state.pattern.gateSource = 2;
        modeRadioD.setOnClickListener(new ButtonClickListener(this, 13));

        gateSeek.setProgress(getResources().getInteger(R.integer.pattern_gate));
        state.pattern.gate = gateSeek.getProgress();
        gateText.setText(String.format("%d", gateSeek.getProgress()));
        gateSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 3));
        gateModeSpinner.setEnabled(state.pattern.gate > 0);
        NameUtils.bindSpinner(this, 24, gateModeSpinner);
        ArrayAdapter<CharSequence> gateModeAdapter = ArrayAdapter.createFromResource(this, R.array.gate_mode_names, android.R.layout.simple_spinner_item);
        gateModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gateModeSpinner.setAdapter(gateModeAdapter);

        // Gate mode always starts enabled and not inverted at position 0, whatever the resources
        // say. This is the pair that refreshControls maps back to position 0.
        state.pattern.gateEnabled = true;
        state.pattern.gateInverted = false;
        gateModeSpinner.setSelection(0);
        noteLengthSpinner.setEnabled(state.pattern.gate > 0);
        NameUtils.bindSpinner(this, 25, noteLengthSpinner);
        ArrayAdapter<CharSequence> noteLengthAdapter = ArrayAdapter.createFromResource(this, R.array.note_length_names, android.R.layout.simple_spinner_item);
        noteLengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        noteLengthSpinner.setAdapter(noteLengthAdapter);
        // Note length 16 and spinner position 4 must change together, because refreshControls
        // reselects the spinner through bitToIndex(noteLength).
        state.pattern.noteLength = 16;
        noteLengthSpinner.setSelection(4);

        // left hand controls setup
        leftDurationSeek.setProgress(getResources().getInteger(R.integer.param_duration));
        // Duration is written into both sets straight from the resource, while the other
        // parameters below are read back from their seek bars. A resource value outside the seek
        // bar's range would reach state unclamped here.
        state.handSettings[0][0][3] = getResources().getInteger(R.integer.param_duration);
        state.handSettings[1][0][3] = getResources().getInteger(R.integer.param_duration);
        // The label looks up NOTE_VALUES with the duration of the current mode's set. Both sets
        // were just given the same value, so either set shows the same text.
        leftDurationText.setText(MusicTables.NOTE_VALUES[state.handSettings[ChannelIndex.indexOf(state.mode)][0][3]]);
        leftDurationSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 4));
        leftDynamicsSeek.setProgress(getResources().getInteger(R.integer.param_dynamics));
        state.handSettings[0][0][4] = leftDynamicsSeek.getProgress();
        state.handSettings[1][0][4] = leftDynamicsSeek.getProgress();
        // Dynamics is shown as ten times its stored step, so a value of 3 is shown as 30.
        leftDynamicsText.setText("" + state.handSettings[ChannelIndex.indexOf(state.mode)][0][4] * 10);
        leftDynamicsSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 5));
        leftOctaveSeek.setProgress(getResources().getInteger(R.integer.param_left_octave));
        state.handSettings[0][0][7] = leftOctaveSeek.getProgress();
        state.handSettings[1][0][7] = leftOctaveSeek.getProgress();
        // The octave is shown one below its stored value with a C prefix, so progress 4 is shown
        // as C 3.
        leftOctaveText.setText("C " + (state.handSettings[ChannelIndex.indexOf(state.mode)][0][7] - 1));
        leftOctaveSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 6));
        keySeek.setProgress(getResources().getInteger(R.integer.param_key));
        // One key value is written into all four slots: both hands in both sets. Before key lock
        // or dynamics derives anything, the two sets start with equal keys.
        state.handSettings[0][0][6] = keySeek.getProgress();
        state.handSettings[1][0][6] = keySeek.getProgress();
        state.handSettings[0][1][6] = keySeek.getProgress();
        state.handSettings[1][1][6] = keySeek.getProgress();
        keyText.setText(MusicTables.NOTE_NAMES[state.handSettings[ChannelIndex.indexOf(state.mode)][0][6]]);
        keySeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 7));
        leftModeSeek.setProgress(getResources().getInteger(R.integer.param_mode));
        state.handSettings[0][0][1] = leftModeSeek.getProgress();
        state.handSettings[1][0][1] = leftModeSeek.getProgress();
        leftModeText.setText(MusicTables.MODE_NAMES[state.handSettings[ChannelIndex.indexOf(state.mode)][0][1]]);
        leftModeSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 8));
        scaleSpinner.setSelection(0);
        // The scale is copied into all four slots, as the key is. refreshControls later displays
        // only the left-hand scale of the current set.
        state.handSettings[0][0][5] = scaleSpinner.getSelectedItemPosition();
        state.handSettings[1][0][5] = scaleSpinner.getSelectedItemPosition();
        state.handSettings[0][1][5] = scaleSpinner.getSelectedItemPosition();
        state.handSettings[1][1][5] = scaleSpinner.getSelectedItemPosition();
        NameUtils.bindSpinner(this, 26, scaleSpinner);
        ArrayAdapter<CharSequence> scaleAdapter = ArrayAdapter.createFromResource(this, R.array.scale_names, android.R.layout.simple_spinner_item);
        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scaleSpinner.setAdapter(scaleAdapter);

        leftMotifSpinner.setSelection(0);
        state.handSettings[0][0][2] = leftMotifSpinner.getSelectedItemPosition();
        state.handSettings[1][0][2] = leftMotifSpinner.getSelectedItemPosition();
        NameUtils.bindSpinner(this, 27, leftMotifSpinner);
        ArrayAdapter<CharSequence> leftMotifAdapter = ArrayAdapter.createFromResource(this, R.array.motif_names, android.R.layout.simple_spinner_item);
        leftMotifAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leftMotifSpinner.setAdapter(leftMotifAdapter);
        // Like the left hand above, the right-hand flag comes from the switch and seeds its saved
        // copy before the listener is attached.
        state.rightHandOn = rightHandSwitch.isChecked();
        state.savedRightHandOn = state.rightHandOn;
        rightHandSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 5));

        // right hand controls setup
        rightDurationSeek.setProgress(getResources().getInteger(R.integer.param_duration));
        state.handSettings[0][1][3] = rightDurationSeek.getProgress();
        state.handSettings[1][1][3] = rightDurationSeek.getProgress();
        // The right-hand labels use the same lookups as the left: NOTE_VALUES for duration, value
        // times ten for dynamics, one less for the octave, and MODE_NAMES for mode.
        rightDurationText.setText(MusicTables.NOTE_VALUES[state.handSettings[ChannelIndex.indexOf(state.mode)][1][3]]);
        rightDurationSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 9));
        rightDynamicsSeek.setProgress(getResources().getInteger(R.integer.param_dynamics));
        state.handSettings[0][1][4] = rightDynamicsSeek.getProgress();
        state.handSettings[1][1][4] = rightDynamicsSeek.getProgress();
        rightDynamicsText.setText("" + state.handSettings[ChannelIndex.indexOf(state.mode)][1][4] * 10);
        rightDynamicsSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 10));
        rightOctaveSeek.setProgress(getResources().getInteger(R.integer.param_right_octave));
        state.handSettings[0][1][7] = rightOctaveSeek.getProgress();
        state.handSettings[1][1][7] = rightOctaveSeek.getProgress();
        rightOctaveText.setText("C " + (state.handSettings[ChannelIndex.indexOf(state.mode)][1][7] - 1));
        rightOctaveSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 11));
        rightModeSeek.setProgress(getResources().getInteger(R.integer.param_mode));
        state.handSettings[0][1][1] = rightModeSeek.getProgress();
        state.handSettings[1][1][1] = rightModeSeek.getProgress();
        rightModeText.setText(MusicTables.MODE_NAMES[state.handSettings[ChannelIndex.indexOf(state.mode)][1][1]]);
        rightModeSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 12));
        rightMotifSpinner.setSelection(0);
        state.handSettings[0][1][2] = rightMotifSpinner.getSelectedItemPosition();
        state.handSettings[1][1][2] = rightMotifSpinner.getSelectedItemPosition();
        NameUtils.bindSpinner(this, 28, rightMotifSpinner);
        ArrayAdapter<CharSequence> rightMotifAdapter = ArrayAdapter.createFromResource(this, R.array.motif_names, android.R.layout.simple_spinner_item);
        rightMotifAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rightMotifSpinner.setAdapter(rightMotifAdapter);

        // The chord spinners use ItemSelectListener with 1 for left and 0 for right. The listener
        // is attached before the adapter and the default selection.
        leftChordSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 1));
        ArrayAdapter<CharSequence> leftChordAdapter = ArrayAdapter.createFromResource(this, R.array.chord_names, android.R.layout.simple_spinner_item);
        leftChordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leftChordSpinner.setAdapter(leftChordAdapter);
        // Resolves the three flags into a position: flag 1 with flag 2 gives 0, flag 1 alone gives
        // 2, flag 3 with flag 2 gives 1, flag 3 alone gives 3, and neither gives 4.
        leftChordSpinner.setSelection(getResources().getBoolean(R.bool.chord_default_flag_1) ? getResources().getBoolean(R.bool.chord_default_flag_2) ? 0 : 2
                : getResources().getBoolean(R.bool.chord_default_flag_3) ? getResources().getBoolean(R.bool.chord_default_flag_2) ? 1 : 3 : 4);
        state.handSettings[0][0][0] = leftChordSpinner.getSelectedItemPosition();
        state.handSettings[1][0][0] = leftChordSpinner.getSelectedItemPosition();
        rightChordSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 0));
        ArrayAdapter<CharSequence> rightChordAdapter = ArrayAdapter.createFromResource(this, R.array.chord_names, android.R.layout.simple_spinner_item);
        rightChordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rightChordSpinner.setAdapter(rightChordAdapter);
        // Starts at 3 and overwrites it in each branch except flag 3 without flag 2. It yields the
        // same position as the left-hand expression for every combination of the three flags.
        int rightChordSelection = 3;
        if (getResources().getBoolean(R.bool.chord_default_flag_1)) {
            rightChordSelection = getResources().getBoolean(R.bool.chord_default_flag_2) ? 0 : 2;
        } else if (getResources().getBoolean(R.bool.chord_default_flag_3)) {
            if (getResources().getBoolean(R.bool.chord_default_flag_2)) {
                rightChordSelection = 1;
            }
        } else {
            rightChordSelection = 4;
        }
        rightChordSpinner.setSelection(rightChordSelection);
        state.handSettings[0][1][0] = rightChordSpinner.getSelectedItemPosition();
        state.handSettings[1][1][0] = rightChordSpinner.getSelectedItemPosition();

        sequenceSeek.setProgress(getResources().getInteger(R.integer.pattern_sequence));
        state.pattern.sequence = sequenceSeek.getProgress();
        sequenceText.setText("" + state.pattern.sequence);
        sequenceSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 13));
        // The start position is remembered separately from the live position. The text is
        // one-based, so progress 0 is shown as 1.
        positionSeek.setProgress(getResources().getInteger(R.integer.pattern_position));
        state.pattern.position = positionSeek.getProgress();
        state.startPosition = state.pattern.position;
        positionText.setText("" + (state.pattern.position + 1));
        positionSeek.setOnSeekBarChangeListener(new ParamSeekListener(this, 14));
        // Re-applies the current routes only to run updateMaxProgress. That sizes the position
        // seek bar, and with dynamics on it derives the second set, so it must come after every
        // hand setting above is filled.
        setRouting(state.pattern.chordRoute, state.pattern.monoRoute);
        // The logger is tied to the main looper, so work it posts runs on the UI thread.
        messageHandler = new Logger(this, Looper.getMainLooper());
        // Insets are handled by a listener that gets this activity and the window captured at the
        // start of onCreate.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new WindowInsetsListener(this, window));
    }

    /**
     * Saves the default interface and cable indices, then unregisters the receiver registered in
     * onCreate, before the superclass teardown.
     */
    @Override
    public final void onDestroy()
    {
        if (state != null)
        {
            SharedPreferences sharedPref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            if ( null != sharedPref )
            {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if ( null != sharedPrefEditor )
                {
                    sharedPrefEditor.putInt("DefaultInterface", state.defaultInterface);
                    sharedPrefEditor.putInt("DefaultCable", state.defaultCable);
                    // commit writes synchronously on the calling thread, and its boolean result is
                    // not checked.
                    sharedPrefEditor.commit();
                }
            }
        }
        unregisterReceiver(usbPermissionReceiver);
        super.onDestroy();
    }

    /**
     * Writes the same two values as onDestroy. onPause runs before onDestroy, so the values are
     * saved even when the activity is paused and never destroyed.
     */
    @Override
    public final void onPause()
    {
        if (state != null)
        {
            SharedPreferences sharedPref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            if ( null != sharedPref )
            {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if ( null != sharedPrefEditor )
                {
                    sharedPrefEditor.putInt("DefaultInterface", state.defaultInterface);
                    sharedPrefEditor.putInt("DefaultCable", state.defaultCable);
                    sharedPrefEditor.commit();
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] results)
    {

    }

    /**
     * Runs on every return to the foreground. It reloads the saved interface and cable indices
     * into state, then rebuilds the whole panel with refreshControls, so any state change made
     * while away shows up here.
     */
    @Override
    public final void onResume()
    {
        if (state != null)
        {
            SharedPreferences sharedPref = getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
            if ( null != sharedPref )
            {
                int defaultInterface = sharedPref.getInt("DefaultInterface", getResources().getInteger(R.integer.default_interface));
                int defaultCable = sharedPref.getInt("DefaultCable", getResources().getInteger(R.integer.default_cable));
                state.defaultInterface = defaultInterface;
                state.defaultCable = defaultCable;
                refreshControls();
            }
        }
        super.onResume();
    }

    /**
     * The flag is set after the superclass call, and onStop clears it before the superclass call,
     * so it is false through the whole stopped period.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        isVisible = true;
    }

    @Override
    public final void onStop()
    {
        isVisible = false;
        super.onStop();
    }

    /**
     * Unlike showAlert, this shows the dialog whenever it is called, with no visibility or counter
     * check. The title is the exception's toString and the message is its localized message.
     */
    public final void showError(Exception e)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(e.getLocalizedMessage())
                .setTitle(e.toString())
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setNegativeButton("x", null);

        dialog.create().show();
    }

    /**
     * The close button gets a DialogChoiceListener with index 0, so pressing it runs that listener
     * instead of only closing the dialog.
     */
    public final void showMessage(String message)
    {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton("x", new DialogChoiceListener(this, 0));
        dialogBuilder.create().show();
    }

    /**
     * Uses the same ChannelIndex cases as startConnection: 1 is labelled USB and 2 BLE, each with
     * an empty message. Other results show nothing.
     */
    public final void showModeInfo()
    {
        switch (ChannelIndex.indexOf(state.interfaceType))
        {
            case 1:
                showAlert("USB", "");
                break;

            case 2:
                showAlert("BLE", "");
                break;
        }
    }

    /**
     * Returns the live checkbox value once onCreate has stored it, and the resource default before
     * then. isDynamicsEnabled below follows the same rule.
     */
    public final boolean isCapoEnabled()
    {
        Boolean enabled = capoPlusEnabled;
        if (enabled == null)
            return getResources().getBoolean(R.bool.capo_default_enabled);
        return enabled;
    }

    public final boolean isDynamicsEnabled()
    {
        Boolean enabled = dynamicsEnabled;
        if (enabled == null)
            return getResources().getBoolean(R.bool.dynamics_default_enabled);
        return enabled;
    }

    /**
     * Stores both routes in the pattern and recomputes the position range right away, so setting
     * the routes and sizing the seek bar always happen together.
     */
    public final void setRouting(int chordRoute, int monoRoute)
    {
        PatternState patternState = state.pattern;
        patternState.chordRoute = chordRoute;
        patternState.monoRoute = monoRoute;
        updateMaxProgress();
    }

    // the two settings must differ in every value; with dynamics on the second one is derived from the first
    public final boolean checkChordChanges()
    {
        // Parameter indices follow onCreate: 0 chord, 1 mode, 2 motif, 3 duration, 4 dynamics, 5
        // scale, 6 key, 7 octave. Set 0 and set 1 are compared parameter by parameter for each
        // hand.
        int[][][] settings = state.handSettings;
        int[] leftFirst = settings[0][0];
        int[] leftSecond = settings[1][0];
        int[] rightFirst = settings[0][1];
        int[] rightSecond = settings[1][1];

        boolean leftChordSame = leftFirst[0] == leftSecond[0];
        boolean leftModeSame = leftFirst[1] == leftSecond[1];
        boolean leftMotifSame = leftFirst[2] == leftSecond[2];
        boolean leftDurationSame = leftFirst[3] == leftSecond[3];
        boolean leftDynamicsSame = leftFirst[4] == leftSecond[4];
        boolean leftScaleSame = leftFirst[5] == leftSecond[5];
        boolean leftKeySame = leftFirst[6] == leftSecond[6];

        boolean rightChordSame = rightFirst[0] == rightSecond[0];
        boolean rightModeSame = rightFirst[1] == rightSecond[1];
        boolean rightMotifSame = rightFirst[2] == rightSecond[2];
        boolean rightDurationSame = rightFirst[3] == rightSecond[3];
        boolean rightDynamicsSame = rightFirst[4] == rightSecond[4];
        boolean rightScaleSame = rightFirst[5] == rightSecond[5];
        boolean rightKeySame = rightFirst[6] == rightSecond[6];

        boolean leftOctaveSame = settings[0][0][7] == settings[1][0][7];
        boolean rightOctaveSame = settings[0][1][7] == settings[1][1][7];

        // Any single equal parameter, in either hand, fails the check unless dynamics is on.
        boolean anySame = leftChordSame || leftModeSame || leftMotifSame || leftDurationSame || leftDynamicsSame
                || leftScaleSame || leftKeySame || rightChordSame || rightModeSame || rightMotifSame
                || rightDurationSame || rightDynamicsSame || rightScaleSame || rightKeySame
                || leftOctaveSame || rightOctaveSame;

        boolean allowed;

        // With dynamics on, the second set is always rebuilt from the first and the result is
        // true, whatever the comparison found. With dynamics off, only a full mismatch passes, and
        // it leaves the values unchanged.
        if (!anySame || isDynamicsEnabled())
        {
            if (isDynamicsEnabled())
            {
                int monoRoute = state.pattern.monoRoute;
                int[][][] values = state.handSettings;
                int[] left = values[0][0];
                int[] derivedLeft = values[1][0];

                // The derived scale is the first set's scale plus 1, or plus 2 when monoRoute is
                // 3, wrapping above 3 to 0. For example, scale 2 with monoRoute 3 gives 4, which
                // wraps to 0, and with monoRoute 0 it gives 3.
                int leftScale = (monoRoute == 3 ? 2 : 1) + left[5];
                derivedLeft[5] = leftScale > 3 ? 0 : leftScale;
                int rightScale = (monoRoute == 3 ? 2 : 1) + values[0][1][5];
                values[1][1][5] = rightScale > 3 ? 0 : rightScale;

                int leftChord = left[0];

                // Swaps chord 0 with 1 and 2 with 3. Chord 4 becomes 3 in extended mode and 0
                // otherwise, and any other value is copied unchanged.
                switch (leftChord)
                {
                    case 0:
                        leftChord = 1;
                        break;
                    case 1:
                        leftChord = 0;
                        break;
                    case 2:
                        leftChord = 3;
                        break;
                    case 3:
                        leftChord = 2;
                        break;
                    case 4:
                        leftChord = state.extendedEnabled ? 3 : 0;
                        break;
                }

                derivedLeft[0] = leftChord;

                int derivedLeftScale = derivedLeft[5];
                boolean leftSevenModes = MusicTables.isFirstGroup(derivedLeftScale);
                // The number of modes depends on the derived scale: 7 when isFirstGroup holds, 6
                // when the scale is 4, and 8 otherwise. The derived mode steps by 1, or by 3 when
                // monoRoute is 3 with seven modes, modulo that count. For example, mode 5 with
                // seven modes and monoRoute 3 gives 8 mod 7 = 1.
                int leftModeCount = leftSevenModes ? 7 : derivedLeftScale == 4 ? 6 : 8;

                derivedLeft[1] = (left[1] + (monoRoute == 3 && leftSevenModes ? 3 : 1)) % leftModeCount;
                // The left motif toggles: 0 becomes 1, and any motif of 1 or more becomes 0.
                int leftMotif = left[2] + 1;
                derivedLeft[2] = leftMotif >= 2 ? 0 : leftMotif;
                // Duration 0 becomes 1 and any other duration becomes 0. Dynamics is mirrored as 3
                // minus the value, so 1 becomes 2.
                derivedLeft[3] = left[3] == 0 ? 1 : 0;
                derivedLeft[4] = 3 - left[4];
                // The key moves up 5, or up 1 when monoRoute is 3, then wraps by 12. For example,
                // key 9 plus 5 gives 14, which wraps to 2.
                int leftKey = (monoRoute == 3 ? 1 : 5) + left[6];
                derivedLeft[6] = leftKey >= 12 ? leftKey - 12 : leftKey;

                int rightChord = values[0][1][0];

                switch (rightChord)
                {
                    case 0:
                        rightChord = 1;
                        break;
                    case 1:
                        rightChord = 0;
                        break;
                    case 2:
                        rightChord = 3;
                        break;
                    case 3:
                        rightChord = 2;
                        break;
                    case 4:
                        rightChord = state.extendedEnabled ? 3 : 0;
                        break;
                }

                int[] derivedRight = values[1][1];
                derivedRight[0] = rightChord;

                int derivedRightScale = derivedRight[5];
                boolean rightSevenModes = MusicTables.isFirstGroup(derivedRightScale);
                int rightModeCount = rightSevenModes ? 7 : derivedRightScale == 4 ? 6 : 8;
                int[] right = state.handSettings[0][1];

                derivedRight[1] = (right[1] + (monoRoute == 3 && rightSevenModes ? 3 : 1)) % rightModeCount;
                // The right motif cycles through five values, stepping by 2 when monoRoute is 4
                // and by 1 otherwise. For example, motif 4 plus 1 gives 0.
                derivedRight[2] = (right[2] + (monoRoute == 4 ? 2 : 1)) % 5;
                derivedRight[3] = right[3] == 0 ? 1 : 0;
                derivedRight[4] = 3 - right[4];
                int rightKey = (monoRoute == 3 ? 1 : 5) + right[6];
                derivedRight[6] = rightKey >= 12 ? rightKey - 12 : rightKey;

                // The left octave is read before updateOctaveRange, and only the highOctave flag
                // that call sets decides which way it moves.
                int leftOctave = state.handSettings[0][0][7];
                state.updateOctaveRange();

                // With highOctave set, octaves 7 and 8 go down and all others go up. Without it,
                // every octave except 1 goes down and 1 goes up. For example, octave 4 without
                // highOctave becomes 3.
                if (state.highOctave ? leftOctave == 7 || leftOctave == 8 : leftOctave != 1)
                    leftOctave--;
                else
                    leftOctave++;

                values[1][0][7] = leftOctave;
                int rightOctave = values[0][1][7];

                // The right octave goes up by one unless it is already 8, in which case it becomes
                // 7.
                if (rightOctave != 8)
                    rightOctave++;
                else
                    rightOctave--;

                values[1][1][7] = rightOctave;
            }

            // Redraws the panel so the derived second-set values are shown whenever the current
            // mode selects that set.
            refreshControls();
            allowed = true;
        }
        else
        {
            // Builds one line for each equal parameter, naming both sets through their string
            // resources. Lines are joined with newlines, starting without one. Scale and key
            // produce a single line whichever hand matches, and the octave line is added last.
            String errors;
            boolean hasLine;

            if (leftChordSame)
            {
                errors = getString(R.string.setting_a) + " Left Hand Chord = " + getString(R.string.setting_b) + " Left Hand Chord";
                hasLine = true;
            }
            else
            {
                errors = "";
                hasLine = false;
            }

            if (leftModeSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Left Hand Mode = ").append(getString(R.string.setting_b)).append(" Left Hand Mode").toString();
                hasLine = true;
            }

            if (leftMotifSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Left Hand Motif = ").append(getString(R.string.setting_b)).append(" Left Hand Motif").toString();
                hasLine = true;
            }

            if (leftDurationSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Left Hand Duration = ").append(getString(R.string.setting_b)).append(" Left Hand Duration").toString();
                hasLine = true;
            }

            if (leftDynamicsSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Left Hand Dynamics = ").append(getString(R.string.setting_b)).append(" Left Hand Dynamics").toString();
                hasLine = true;
            }

            if (rightChordSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Right Hand Chord = ").append(getString(R.string.setting_b)).append(" Right Hand Chord").toString();
                hasLine = true;
            }

            if (rightModeSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Right Hand Mode = ").append(getString(R.string.setting_b)).append(" Right Hand Mode").toString();
                hasLine = true;
            }

            if (rightMotifSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Right Hand Motif = ").append(getString(R.string.setting_b)).append(" Right Hand Motif").toString();
                hasLine = true;
            }

            if (rightDurationSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Right Hand Duration = ").append(getString(R.string.setting_b)).append(" Right Hand Duration")
                        .toString();
                hasLine = true;
            }

            if (rightDynamicsSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Right Hand Dynamics = ").append(getString(R.string.setting_b)).append(" Right Hand Dynamics")
                        .toString();
                hasLine = true;
            }

            if (leftScaleSame || rightScaleSame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Scale = ").append(getString(R.string.setting_b)).append(" Scale").toString();
                hasLine = true;
            }

            if (leftKeySame || rightKeySame)
            {
                errors = NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append(getString(R.string.setting_a))
                        .append(" Key = ").append(getString(R.string.setting_b)).append(" Key").toString();
                hasLine = true;
            }

            // Goes through showAlert, so nothing is shown while another alert is open or the
            // activity is stopped. The method still returns false in that case.
            showAlert("!=", leftOctaveSame || rightOctaveSame
                    ? NameUtils.startBuilder(errors).append(hasLine ? "\n" : "").append("CapoOctave = Fine Octave").toString()
                    : errors);
            allowed = false;
        }

        return allowed;
    }

    /**
     * With dynamics on, the second set is derived first. The position count is then 256 for
     * monoRoute 0 or any unlisted value, 512 for 1, 1536 for 2, sixty-four times the two sets'
     * scale sizes for 3, and 640 for 4 when chordRoute is 0 or 1.
     */
    public final void updateMaxProgress()
    {
        if(isDynamicsEnabled())
            checkChordChanges();

        PatternState patternState = state.pattern;
        int positions = 256;

        switch(patternState.monoRoute) {
            case 0:
                break;
            case 1:
                positions = 512;
                break;
            case 2:
                positions = 1536;
                break;
            case 3: {
                int[][] first = state.handSettings[0];
                int[] firstSizes = state.scaleSizes(first[0][5], first[1][5]);
                int[][] second = state.handSettings[1];
                int[] secondSizes = state.scaleSizes(second[0][5], second[1][5]);

                // Adds index 1 of both scaleSizes results and multiplies by 64. For example, sizes
                // 7 and 8 give 15 * 64 = 960 positions.
                positions = (firstSizes[1] + secondSizes[1]) * 64;
            }
            break;
            case 4:
                // With monoRoute 4 and any other chordRoute, the count stays at the starting 256.
                if (patternState.chordRoute == 0 || patternState.chordRoute == 1)
                    positions = 640;

                break;
        }

        state.maxPosition = positions;
        // Progress is zero-based, so the seek bar's maximum is one less than the count while the
        // text shows the count itself. For example, 256 positions give a maximum of 255 and the
        // text / 256.
        positionSeek.setMax(state.maxPosition - 1);
        positionSeek.invalidate();
        positionCountText.setText(String.format("/ %d", state.maxPosition));
    }
}
