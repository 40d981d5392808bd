package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in: makes Robolectric's spinner behave as on a phone. Robolectric's own shadow calls
 * the item-selected listener at once inside setSelection(int); a phone calls it later, on the next
 * layout, once the screen is built. Registered for every run in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class PhoneSpinner extends ShadowAbsSpinner
{
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position)
    {
        // @Direct runs the framework's own AbsSpinner.setSelection(int), bypassing every shadow,
        // including this one.
        reflector(Platform.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Platform
    {
        @Direct
        void setSelection(int position);
    }
}
