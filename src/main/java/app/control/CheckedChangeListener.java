package app.control;

import android.widget.CompoundButton;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.R;

/**
 * index selects the checkbox handled. While locked, most boxes are reset to their current state.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    public final int index;
    public final MainActivity activity;
    public CheckedChangeListener (MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
    @Override
    public final void onCheckedChanged(
            CompoundButton compoundButton, boolean checked)
    {
        MainActivity messageHandler = activity;
        switch (index) {
            case 0:
                if (ControllerState.sequencerLock.isLocked()) {
                    messageHandler.showModeInfo();
                    messageHandler.dynamicsCheck.setChecked(messageHandler.isDynamicsEnabled());
                }
                else {
                    // On the first call dynamicsEnabled is still null, so the resource default is
                    // loaded and the box re-synced instead of using checked. setChecked calls this
                    // listener again if the state changes, and that call takes the else branch.
                    if (messageHandler.dynamicsEnabled == null) {
                        messageHandler.dynamicsEnabled =
                                messageHandler.getResources().getBoolean(
                                        R.bool.dynamics_default_enabled);
                        messageHandler.dynamicsCheck.setChecked(messageHandler.isDynamicsEnabled());
                    }
                    else {
                        messageHandler.dynamicsEnabled = checked;
                        // Changing dynamics resets channelMode to 1 and updates the maximum
                        // progress before the controls refresh.
                        messageHandler.state.mode = 1;
                        messageHandler.updateMaxProgress();
                        messageHandler.refreshControls();
                    }
                }
                break;
            case 1:
                // Same lazy default as dynamics, but the lock does not block the capo box.
                if (messageHandler.capoPlusEnabled == null) {
                    messageHandler.capoPlusEnabled =
                            messageHandler.getResources().getBoolean(R.bool.capo_default_enabled);
                    messageHandler.capoCheck.setChecked(messageHandler.isCapoEnabled());
                }
                else
                    messageHandler.capoPlusEnabled = checked;
                messageHandler.interfaceSpinner.setEnabled(messageHandler.capoPlusEnabled);
                messageHandler.cableSpinner.setEnabled(messageHandler.capoPlusEnabled);
                break;
            case 2:
                if (ControllerState.sequencerLock.isLocked()) {
                    messageHandler.showModeInfo();
                    messageHandler.latchCheck.setChecked(messageHandler.state.pattern.latch);
                }
                else {
                    messageHandler.state.pattern.latch = checked;
                    // The velocity bar is usable only while full range is on.
                    messageHandler.velocitySeek.setEnabled(checked);
                    messageHandler.refreshControls();
                }
                break;
            case 3:
                if (ControllerState.sequencerLock.isLocked()) {
                    messageHandler.showModeInfo();
                    messageHandler.startCheck.setChecked(messageHandler.state.extendedEnabled);
                }
                else
                    messageHandler.state.extendedEnabled = checked;
                // Refreshes even when locked.
                messageHandler.refreshControls();
                break;
            case 4:
                // the left hand cannot be switched off alone, nor switched on while locked
                if (!checked &&
                        !messageHandler.state.rightHandOn && !messageHandler.state.keyLock)
                {
                    messageHandler.showAlert("hand !", "");
                    // Re-checking calls this listener again with checked true, which then passes
                    // through the else branch.
                    messageHandler.leftHandSwitch.setChecked(true);
                }
                else if (checked && messageHandler.state.keyLock)
                {
                    messageHandler.showAlert("hand !", "");
                    messageHandler.leftHandSwitch.setChecked(false);
                }
                else {
                    messageHandler.state.leftHandOn = checked;
                    MainActivity.updateControlStates(messageHandler);
                }
                break;
            default:
                // the right hand cannot be switched off alone, nor switched off while locked
                if (!checked && !messageHandler.state.leftHandOn
                        && !messageHandler.state.keyLock)
                {
                    messageHandler.showAlert("hand !", "");
                    messageHandler.rightHandSwitch.setChecked(true);
                }
                else if (!checked && messageHandler.state.keyLock) {
                    messageHandler.showAlert("hand !", "");
                    messageHandler.rightHandSwitch.setChecked(true);
                }
                else {
                    // Switching the right hand on is accepted even while handLock is set.
                    messageHandler.state.rightHandOn = checked;
                    MainActivity.updateControlStates(messageHandler);
                }
        }
    }
}
