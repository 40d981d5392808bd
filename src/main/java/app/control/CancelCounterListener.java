/*
 * Each time a dialog is cancelled, lowers the shared activity.dialogShown count by one and puts it
 * back to zero if the decrement took it below zero.
 */
package app.control;

import android.content.DialogInterface;

import com.dratalio.USBMIDIConnect.MainActivity;

public final class CancelCounterListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelCounterListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (--this.activity.dialogShown < 0) {
            this.activity.dialogShown = 0;
        }
    }
}
