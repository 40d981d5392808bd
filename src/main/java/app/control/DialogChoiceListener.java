package app.control;

import android.content.DialogInterface;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * Action 0 and action 1 only dismiss the dialog. Any other action sets activity.folder from the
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
                // Item 0 selects folder 1 and item 1 selects folder 2. Any other item leaves folder
                // unchanged. This path does not dismiss the dialog.
                switch (which) {
                    case 0: {
                        activity.folder = 1;
                        return;
                    }
                    case 1: {
                        activity.folder = 2;
                        return;
                    }
                }
            }
        }
    }
}
