package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.ScreenTestBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host, not part of the app: run.sh runs this class, which starts MainActivity in
 * Robolectric with the stand-in MIDI devices and carries out the actions read from standard input, one
 * a line, until EOF or "quit". Views are named by MainActivity's public fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run
{
    private static final String[] BUTTONS = {"positive", "negative", "neutral"};
    private static final int[] BUTTON_IDS = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
    private MainActivity activity;

    public static void main(String[] args)
    {
        // JUnitCore without its text listener: only the session's lines are printed
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception
    {
        // attached before the app starts: the user's radio choice decides which one plays
        UsbMidiStandIn.plugIn(RuntimeEnvironment.getApplication(), true);
        BleMidiStandIn.pairUp(RuntimeEnvironment.getApplication(), "BLE MIDI stand-in");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ScreenTestBase.idle();
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (echo)
                System.out.println("> " + line);
            try
            {
                act(line.split("\\s+"));
            }
            catch (Exception e)
            {
                System.out.println("error: " + (e instanceof IllegalStateException ? e.getMessage() : e.toString()));
            }
            ScreenTestBase.idle();
        }
        Thread worker = activity.workerThread;
        if (worker != null && worker.isAlive())
        {
            activity.state.stopRequested = true;
            worker.join(2000);
        }
        controller.pause().stop().destroy();
    }

    private void act(String[] a) throws Exception
    {
        String arg = a.length > 1 ? a[1] : "";
        int n = a.length > 2 ? Integer.parseInt(a[2]) : -1;
        if (a[0].matches("seek|pick") && n < 0)
            throw new IllegalStateException(a[0] + " needs a view and a number");
        // a disabled view takes no touch, as on a phone
        if (a[0].matches("tap|longpress|seek|pick") && !view(arg).isEnabled())
        {
            System.out.println(arg + " is disabled: no action");
            return;
        }
        switch (a[0])
        {
            case "tap":
                // performClick calls the click listener directly; unlike a finger, it sends no
                // touch events, so touch listeners and pressed states are not exercised.
                view(arg).performClick();
                break;
            case "longpress":
                view(arg).performLongClick();
                break;
            case "release":
                // Only a single ACTION_UP at (0,0) is sent, with no ACTION_DOWN before it, unlike
                // a real finger lifting.
                view(arg).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                break;
            case "seek":
                // as a user moves it: fromUser = true
                ScreenTestBase.drag((SeekBar) view(arg), n);
                break;
            case "pick":
                ((AbsSpinner) view(arg)).setSelection(n, false);
                break;
            case "dialog":
                Dialog d = ShadowDialog.getLatestDialog();
                for (int i = 0; d != null && d.isShowing() && i < 3; i++)
                    if (button(d, i) != null && (arg.equals(BUTTONS[i]) || arg.equals(text(button(d, i)))))
                    {
                        button(d, i).performClick();
                        return;
                    }
                throw new IllegalStateException(d == null || !d.isShowing() ? "no dialog open" : "no button " + arg);
            case "answer":
                answer(new File(arg));
                break;
            case "wait":
                // real time for the app's worker thread, the same time on the main looper's clock
                for (long left = Long.parseLong(arg); left > 0; left -= 10)
                {
                    Thread.sleep(Math.min(10, left));
                    // Sleeping lets the worker thread run in real time, while Robolectric's paused
                    // main looper only moves when idleFor advances its clock, so both go forward
                    // together in 10 ms steps; for example, wait 25 runs steps of 10, 10 and 5.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
                }
                break;
            case "status":
                String status = text(activity.statusText);
                System.out.println(status.isEmpty() ? "(no status)" : status);
                break;
            case "alert":
                alert();
                break;
            case "midi":
                UsbMidiStandIn.events().forEach(e -> System.out.println("usb " + e));
                BleMidiStandIn.events().forEach(e -> System.out.println("ble " + e));
                if (UsbMidiStandIn.events().isEmpty() && BleMidiStandIn.events().isEmpty())
                    System.out.println("(no MIDI received)");
                break;
            case "show":
                show(arg, view(arg));
                break;
            case "picture":
                picture(new File(arg));
                break;
            default:
                throw new IllegalStateException("unknown action " + a[0]);
        }
    }

    private View view(String name) throws IllegalAccessException
    {
        try
        {
            return (View) MainActivity.class.getField(name).get(activity);
        }
        catch (NoSuchFieldException | ClassCastException e)
        {
            throw new IllegalStateException("no view " + name);
        }
    }

    private static void show(String name, View v)
    {
        String s = v instanceof TextView ? " text \"" + text(v) + "\"" : "";
        if (v instanceof CompoundButton)
            s += ((CompoundButton) v).isChecked() ? " checked" : " unchecked";
        if (v instanceof ProgressBar)
            s += " progress " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
        if (v instanceof AdapterView)
            s += " item " + ((AdapterView<?>) v).getSelectedItemPosition() + " \"" + ((AdapterView<?>) v).getSelectedItem() + "\"";
        s += (v.isEnabled() ? ", enabled" : ", disabled") + (v.isShown() ? "" : ", not shown");
        System.out.println(name + ":" + s);
    }

    private static String text(View v)
    {
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    }

    // A shown button of an android or androidx AlertDialog (both use button1..3), or null.
    private static View button(Dialog d, int i)
    {
        View b = d.findViewById(BUTTON_IDS[i]);
        return b != null && b.getVisibility() == View.VISIBLE ? b : null;
    }

    private static void alert()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        String s = d == null ? "no alert" : "alert (" + (d.isShowing() ? "showing" : "closed") + "): title \""
                + shadowOf(d).getTitle() + "\", message \"" + text(d.findViewById(android.R.id.message)) + "\", buttons";
        for (int i = 0; d != null && i < 3; i++)
            s += button(d, i) == null ? "" : " " + BUTTONS[i] + " \"" + text(button(d, i)) + "\"";
        System.out.println(s);
    }

    private void answer(File file) throws Exception
    {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null)
            throw new IllegalStateException("no pending request");
        Uri uri = Uri.fromFile(file);
        // Robolectric's content resolver opens no file Uri by itself
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        // No picker appears: the pending request is answered at once with RESULT_OK and the file's
        // Uri, as a user choosing that file would answer it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        System.out.println("answered " + request.intent.getAction() + " with " + uri);
    }

    private void picture(File file) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // as the screen looks once the check box and button animations have ended
        root.jumpDrawablesToCurrentState();
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
        {
            // the open dialog, centred over the dimmed screen
            View top = d.getWindow().getDecorView();
            top.jumpDrawablesToCurrentState();
            canvas.drawColor(0x99000000);
            // Robolectric composes no windows, so the dialog is painted by hand over a fixed dim;
            // for example, a 320x200 dialog on a 720x1280 bitmap is drawn at (200, 540).
            canvas.translate((bmp.getWidth() - top.getWidth()) / 2f, (bmp.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
