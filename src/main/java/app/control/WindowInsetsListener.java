/*
 * Applies window insets by measuring the window's visible display frame instead of reading the
 * insets passed in. It then reports every inset as consumed, so they are not handed on.
 */
package app.control;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dratalio.USBMIDIConnect.MainActivity;

// pads the root layout so its content starts at the top of the visible display frame
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final Window window;

    public WindowInsetsListener(MainActivity activity, Window window) {

        this.activity = activity;
        this.window = window;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, WindowInsetsCompat insets)
    {
        final Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        // Only frame.top is used. Left, right and bottom padding become 0, replacing any padding
        // the layout had.
        activity.rootLayout.setPadding(0, frame.top, 0, 0);
        return WindowInsetsCompat.CONSUMED;
    }
}
