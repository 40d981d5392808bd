/*
 * Stores a pick in a chord spinner as field 0 (chord) of one hand in the setting that state.mode
 * selects. While a run holds sequencerLock, it shows the mode info and puts the old chord back.
 * Without dynamics, it also puts the old chord back when the pick equals the chord of the same
 * hand in the other setting. With dynamics, every pick is stored and checkChordChanges is called.
 */
package app.control;

import android.view.View;
import android.widget.AdapterView;

import com.dratalio.USBMIDIConnect.MainActivity;

import util.ChannelIndex;

/**
 * The chord spinners: index 0 serves the right hand, 1 the left hand. The rules are those of the
 * motif spinners in ControlSelectListener.
 */
public final class ItemSelectListener implements AdapterView.OnItemSelectedListener
{
    public final MainActivity activity;
    public final int index;

    public ItemSelectListener(MainActivity activity, int index)
    {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        ControllerState state = activity.state;
        int hand = index == 0 ? 1 : 0;
        int[] current = state.handSettings[ChannelIndex.indexOf(state.mode)][hand];
        // Mode 1 compares against the setting of mode 2; any other mode compares against mode 1.
        int other = state.handSettings[ChannelIndex.indexOf(state.mode == 1 ? 2 : 1)][hand][0];

        if (ControllerState.sequencerLock.isLocked())
        {
            activity.showModeInfo();
            parent.setSelection(current[0]);
        }
        else if (position == other && !activity.isDynamicsEnabled())
            parent.setSelection(current[0]);
        else
        {
            current[0] = position;
            if (activity.isDynamicsEnabled())
                activity.checkChordChanges();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }
}
