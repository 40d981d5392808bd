package app.control;

import G.C0_2;
import G.t_2;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.dratalio.USBMIDIConnect.MainActivity;

// pads the root layout so its content starts at the top of the visible display frame
public final class WindowInsetsListener implements t_2 {
    public final MainActivity activity;
    public final Window window;

    public WindowInsetsListener(MainActivity mainActivity, Window window) {

        this.activity = mainActivity;
        this.window = window;
    }

    /**
     * Reads the top of the visible display frame on every call. Left, right and bottom padding are
     * always reset to 0.
     */
    @Override
    public final C0_2 l(final View view, C0_2 insets)
    {
        insets.a.f(1);
        final Rect rootView = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rootView);
        final int topSpace = rootView.top;
        activity.rootLayout.setPadding(0, topSpace, 0, 0);
        return C0_2.b;
    }
}
