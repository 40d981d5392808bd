/*
 * Exercises the extended-part controls through ScreenTestBase's helpers. Turning startCheck on
 * enables the hand radios, the pattern spinner and the input type. Later picks are either accepted
 * or refused with the VOICE alert, and a refusal leaves the earlier choice in place. The learn
 * button adds a step to a counter that wraps modulo 2^48 − 1, and a long press clears it.
 */
package com.dratalio.USBMIDIConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** The extended part: its selections, the voice limit of pattern banks above 0, the learn counter. */
public class ExtendedModeTest extends ScreenTestBase
{
    /**
     * The exact alert text that a refused pick shows.
     */
    static final String VOICE = "aria, syncopation - voice !";

    @Test
    public void selectionsAndVoiceConflicts()
    {
        assertFalse(a.handRadioL.isEnabled() || a.patternSpinner.isEnabled() || a.inputTypeSpinner.isEnabled());
        click(a.startCheck);
        assertTrue(a.state.extendedEnabled);
        assertTrue(a.handRadioL.isEnabled() && a.handRadioL.isChecked() && a.patternSpinner.isEnabled());
        // Enabling the part selects the left-hand radio and hand mode 2.
        assertEquals(2, p().handMode);
        assertTrue(a.channelSpinner.isShown());
        assertFalse(a.synthSpinner.isShown());

        pick(a.inputTypeSpinner, 1);
        assertEquals(1, a.state.inputType);
        // Input type 1 swaps the channel spinner for the synth and theme spinners.
        assertTrue(a.synthSpinner.isShown() && a.themeSpinner.isShown());
        assertFalse(a.channelSpinner.isShown());
        pick(a.themeSpinner, 1);
        // synths 4 and 5 take no theme: theme 0 while they play, the user's theme after
        pick(a.synthSpinner, 4);
        // Synth 4 sets route mode 2 and forces theme 0 while keeping the user's theme 1 to restore
        // later.
        assertEquals(2, a.state.routeMode);
        assertEquals(0, a.state.themeIndex);
        assertFalse(a.themeSpinner.isEnabled());

        // bank 0 takes three voices (both hands, input 2, synth 5); bank 1 does not
        pick(a.patternSpinner, 5);
        // With synth 4 chosen, pattern 5 in bank 0 is refused; the spinner returns to 0 and the
        // bank stays 0.
        assertEquals(VOICE, alert());
        assertEquals(0, p().deviceBank);
        assertEquals(0, a.patternSpinner.getSelectedItemPosition());
        pick(a.synthSpinner, 0);
        assertEquals(1, a.state.routeMode);
        // Leaving synth 4 restores route mode 1 and the theme 1 picked earlier.
        assertEquals(1, a.state.themeIndex);
        assertTrue(a.themeSpinner.isEnabled());
        pick(a.patternSpinner, 7);
        silent();
        // Pattern 7 falls in bank 1 at device index 2 and is accepted with no alert.
        assertEquals(1, p().deviceBank);
        assertEquals(2, p().deviceIndex);

        pick(a.synthSpinner, 4);
        // In bank 1, synth 4 is refused instead, so the synth and route mode stay as they were.
        assertEquals(VOICE, alert());
        assertEquals(0, a.state.synthIndex);
        assertEquals(0, a.synthSpinner.getSelectedItemPosition());
        assertEquals(1, a.state.routeMode);

        pick(a.synthSpinner, 6);
        assertTrue(a.performerSpinner.isShown());
        pick(a.performerSpinner, 2);
        // Performer 2 is refused the same way and returns to 0.
        assertEquals(VOICE, alert());
        assertEquals(0, a.state.performerIndex);
        assertEquals(0, a.performerSpinner.getSelectedItemPosition());

        click(a.handRadioR);
        assertEquals(3, p().handMode);
        assertTrue(a.rangeSpinner.isShown() && a.scaleChordSpinner.isShown());
        // The right hand hides the input type completely: GONE rather than invisible.
        assertEquals(View.GONE, a.inputTypeSpinner.getVisibility());
        pick(a.rangeSpinner, 1);
        silent();
        assertEquals(1, a.state.rangeIndex);
        click(a.handRadioL);
        // The left hand is refused here, so handMode stays 3 and the right radio stays checked.
        assertEquals(VOICE, alert());
        assertEquals(3, p().handMode);
        assertTrue(a.handRadioR.isChecked());
        assertFalse(a.handRadioL.isChecked());

        click(a.startCheck);
        assertFalse(a.state.extendedEnabled);
        // Turning the part off disables its controls again, the learn button included.
        assertFalse(a.handRadioR.isEnabled() || a.patternSpinner.isEnabled() || a.learnButton.isEnabled());
    }

    @Test
    public void learnCounter()
    {
        click(a.startCheck);
        pick(a.patternSpinner, 2);
        assertEquals(2, p().deviceIndex);
        click(a.learnButton);
        // With device index 2, each click adds 2^45 = 35184372088832, which the button shows.
        assertEquals(1L << 45, a.state.numberCounter);
        assertEquals("35184372088832", text(a.learnButton));
        for (int i = 0; i < 7; i++)
            click(a.learnButton);
        assertEquals("8 * 2^45 mod (2^48 - 1)", 1L, a.state.numberCounter);
        assertEquals("1", text(a.learnButton));
        // A long press clears the counter and the button text.
        assertTrue(a.learnButton.performLongClick());
        assertEquals(0L, a.state.numberCounter);
        assertEquals("0", text(a.learnButton));

        pick(a.patternSpinner, 1);
        click(a.learnButton);
        // On pattern 1 a click leaves the counter unchanged.
        assertEquals(0L, a.state.numberCounter);
        pick(a.patternSpinner, 9);
        click(a.learnButton);
        // Pattern 9 steps by 2^45, as pattern 2 does.
        assertEquals(1L << 45, a.state.numberCounter);
    }
}
