/*
 * hs() and p() return the controller's own hand-settings array and pattern, so asserts read what
 * the listeners wrote. alert() and silent() rely on MainActivity's dialogShown rising while an
 * alert is open and falling when it is dismissed.
 */
package com.dratalio.USBMIDIConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.control.PatternState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opens the screen as onCreate builds it and acts on it as a user does: only on enabled, shown
 * views, idling the main looper after each act.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase
{
    ActivityController<MainActivity> screen;
    MainActivity a;

    @Before
    public void open()
    {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views report isShown().
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        a = screen.get();
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void usable(View v)
    {
        // Failing here keeps a test from driving a control that the app has disabled or hidden.
        assertTrue("enabled and shown", v.isEnabled() && v.isShown());
    }

    /** Drags a seek bar (fromUser = true); a disabled bar can't be moved. */
    public static void seek(SeekBar bar, int progress)
    {
        usable(bar);
        drag(bar, progress);
        idle();
    }

    /** Moves the bar as a user does (fromUser = true); also the start command's seek. */
    public static void drag(SeekBar bar, int progress)
    {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        // The accessibility set-progress action goes through the bar's user path, so the app's
        // change listener runs its checks as it would for a real drag.
        bar.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), args);
    }

    static void pick(Spinner spinner, int item)
    {
        usable(spinner);
        // idle() afterwards runs whatever the selection change queued on the main looper, so the
        // app has reacted before the asserts.
        spinner.setSelection(item, false);
        idle();
    }

    static void click(View v)
    {
        usable(v);
        v.performClick();
        idle();
    }

    /** The title of the one alert shown, which is then dismissed. */
    String alert()
    {
        // Exactly one alert must be open, and dismissing it must bring the count back to 0, so a
        // second stacked alert fails here.
        assertEquals("alerts shown", 1, a.dialogShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String title = String.valueOf(shadowOf(dialog).getTitle());
        dialog.dismiss();
        idle();
        assertEquals(0, a.dialogShown);
        return title;
    }

    void silent()
    {
        assertEquals("no alert", 0, a.dialogShown);
    }

    int[][][] hs()
    {
        return a.state.handSettings;
    }

    PatternState p()
    {
        return a.state.pattern;
    }

    static String text(android.widget.TextView v)
    {
        return v.getText().toString();
    }
}
