package app.control;

import android.content.DialogInterface;
import android.os.Environment;

import com.dratalio.USBMIDIConnect.MainActivity;
import util.ChannelIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Action 0 dismisses the dialog and shows the file name. Any other action writes the MIDI file.
 */
public final class SaveFileClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final String fileName;

    public SaveFileClickListener(MainActivity activity, String fileName, int action) {
        this.action = action;
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                dialog.dismiss();
                this.activity.showMessage(this.fileName);
                return;
            default: {
                // The target folder depends on activity.folder, so the folder must be set before this
                // runs.
                File file = Environment.getExternalStoragePublicDirectory((String) activity.folderNames[ChannelIndex.indexOf(activity.folder)]);
                File newFile = new File(file, NameUtils.withSuffix(fileName, ".mid"));
                int previousInterface = activity.state.interfaceType;
                // Interface type 2 sends the MIDI data to the file stream while saving.
                activity.state.interfaceType = 2;
                try {
                    file.mkdirs();
                    activity.state.outputStream = new FileOutputStream(newFile);
                    // startConnection writes to outputStream while interfaceType is 2. The stream is
                    // therefore opened before the call and closed after it.
                    activity.startConnection(-1);
                    activity.state.outputStream.close();
                } catch (IOException err) {
                    this.activity.logMessage(newFile.getAbsolutePath());
                    this.activity.showError(err);
                }
                // The earlier interface type is also restored after an IOException, because the catch
                // does not rethrow.
                activity.state.interfaceType = previousInterface;
            }
        }
    }
}
