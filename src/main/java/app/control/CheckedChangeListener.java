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
        switch (index) {
            case 0:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.dynamicsCheck.setChecked(activity.isDynamicsEnabled());
                }
                else {
                    // On the first call dynamicsEnabled is still null, so the resource default is
                    // loaded and the box re-synced instead of using checked. setChecked calls this
                    // listener again if the state changes, and that call takes the else branch.
                    if (activity.dynamicsEnabled == null) {
                        activity.dynamicsEnabled =
                                activity.getResources().getBoolean(
                                        R.bool.dynamics_default_enabled);
                        activity.dynamicsCheck.setChecked(activity.isDynamicsEnabled());
                    }
                    else {
                        activity.dynamicsEnabled = checked;
                        // Changing dynamics resets mode to 1 and updates the maximum
                        // progress before the controls refresh.
                        activity.state.mode = 1;
                        activity.updateMaxProgress();
                        activity.refreshControls();
                    }
                }
                break;
            case 1:
                // Same lazy default as dynamics, but the lock does not block the capo box.
                if (activity.capoPlusEnabled == null) {
                    activity.capoPlusEnabled =
                            activity.getResources().getBoolean(R.bool.capo_default_enabled);
                    activity.capoCheck.setChecked(activity.isCapoEnabled());
                }
                else
                    activity.capoPlusEnabled = checked;
                activity.interfaceSpinner.setEnabled(activity.capoPlusEnabled);
                activity.cableSpinner.setEnabled(activity.capoPlusEnabled);
                break;
            case 2:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.latchCheck.setChecked(activity.state.pattern.latch);
                }
                else {
                    activity.state.pattern.latch = checked;
                    // The velocity bar is usable only while the latch is on.
                    activity.velocitySeek.setEnabled(checked);
                    activity.refreshControls();
                }
                break;
            case 3:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.startCheck.setChecked(activity.state.extendedEnabled);
                }
                else
                    activity.state.extendedEnabled = checked;
                // Refreshes even when locked.
                activity.refreshControls();
                break;
            case 4:
                // the left hand cannot be switched off alone, nor switched on while locked
                if (!checked &&
                        !activity.state.rightHandOn && !activity.state.keyLock)
                {
                    activity.showAlert("hand !", "");
                    // Re-checking calls this listener again with checked true, which then passes
                    // through the else branch.
                    activity.leftHandSwitch.setChecked(true);
                }
                else if (checked && activity.state.keyLock)
                {
                    activity.showAlert("hand !", "");
                    activity.leftHandSwitch.setChecked(false);
                }
                else {
                    activity.state.leftHandOn = checked;
                    MainActivity.updateControlStates(activity);
                }
                break;
            default:
                // the right hand cannot be switched off alone, nor switched off while locked
                if (!checked && !activity.state.leftHandOn
                        && !activity.state.keyLock)
                {
                    activity.showAlert("hand !", "");
                    activity.rightHandSwitch.setChecked(true);
                }
                else if (!checked && activity.state.keyLock) {
                    activity.showAlert("hand !", "");
                    activity.rightHandSwitch.setChecked(true);
                }
                else {
                    // Switching the right hand on is accepted even while keyLock is set.
                    activity.state.rightHandOn = checked;
                    MainActivity.updateControlStates(activity);
                }
        }
    }
}
