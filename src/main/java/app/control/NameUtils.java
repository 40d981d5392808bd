/*
 * Three helpers with no state: bindSpinner gives a spinner a ControlSelectListener for id, and
 * startBuilder starts a StringBuilder with text. withSuffix appends suffix only when the name
 * lacks it, so "a.txt" stays as is and "a" becomes "a.txt".
 */
package app.control;

import android.widget.Spinner;

import com.dratalio.USBMIDIConnect.MainActivity;

/**
 * Small helpers for the screen: spinner wiring, message building and file names.
 */
public final class NameUtils
{
    public static void bindSpinner(MainActivity activity, int id, Spinner spinner)
    {
        spinner.setOnItemSelectedListener(new ControlSelectListener(activity, id));
    }

    public static StringBuilder startBuilder(String text)
    {
        return new StringBuilder(text);
    }

    public static String withSuffix(String name, String suffix)
    {
        return name.endsWith(suffix) ? name : name + suffix;
    }
}
