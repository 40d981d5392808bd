/*
 * Handles long presses. Index 0 sets delayEnabled only while the sequencer lock is held. Any other
 * index resets numberCounter and the learn button to 0.
 */
package app.control;

import android.view.View;

import com.dratalio.USBMIDIConnect.MainActivity;

public final class LongClickListener implements View.OnLongClickListener
{
    public final int index;
    public final MainActivity activity;
    public LongClickListener (MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }
    @Override
    public final boolean onLongClick(View view) {
        switch (index) {
            case 0:
                // Returning false leaves the long press unconsumed, so the normal click can still
                // follow.
                if (ControllerState.sequencerLock.isLocked())
                    activity.state.delayEnabled = true;
                else
                    return false;
                break;
            default:
                activity.state.numberCounter = 0L;
                activity.learnButton.setText("0");
        }
        return true;
    }
}
