package app.control;

import android.content.DialogInterface;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * Action 0 and action 1 only dismiss the dialog. Any other action sets activity.mode from the
 * chosen item.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogChoiceListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                break;
            default: {
                // Item 0 selects mode 1 and item 1 selects mode 2. Any other item leaves mode
                // unchanged. This path does not dismiss the dialog.
                switch (which) {
                    case 0: {
                        activity.mode = 1;
                        return;
                    }
                    case 1: {
                        activity.mode = 2;
                        return;
                    }
                }
            }
        }
    }
}
