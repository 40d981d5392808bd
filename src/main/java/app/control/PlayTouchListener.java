/*
 * Clears delayEnabled when the finger lifts or the gesture is cancelled, which lets play() leave
 * its hold at the end of the current position. Returning false leaves the event to the view's own
 * handling, such as its click and long-click listeners.
 */
package app.control;

import android.view.MotionEvent;
import android.view.View;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * The play button's touch listener: releasing the finger ends the hold that a long press started.
 */
public final class PlayTouchListener implements View.OnTouchListener
{
    public final MainActivity activity;

    public PlayTouchListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            activity.state.delayEnabled = false;
        return false;
    }
}
