/*
 * Writes "permission granted" or "permission denied" to the activity's log, and a null answer
 * counts as denied. activity is a public field and has to be set before a result arrives.
 */
package app.control;

import androidx.activity.result.ActivityResultCallback;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * Receives the answer to the permission request that MainActivity.permissionLauncher makes and
 * shows it in the status text.
 */
public final class ResultCallback implements ActivityResultCallback<Boolean>
{
    public MainActivity activity;

    @Override
    public final void onActivityResult(Boolean granted)
    {
        activity.logMessage(Boolean.TRUE.equals(granted) ? "permission granted\n" : "permission denied\n");
    }
}
