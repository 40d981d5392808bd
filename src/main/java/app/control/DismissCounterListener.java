/*
 * Each time a dialog is dismissed, lowers activity.dialogShown by one and resets it to zero if it
 * went negative, the same as CancelCounterListener does on cancel.
 */
package app.control;

import android.content.DialogInterface;

import com.dratalio.USBMIDIConnect.MainActivity;

public final class DismissCounterListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DismissCounterListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (--this.activity.dialogShown < 0) {
            this.activity.dialogShown = 0;
        }
    }
}
