/*
 * Drives the hand controls of MainActivity and checks hs(), indexed [setting][hand][field]:
 * setting 0 is A and 1 is B, hand 0 is left and 1 is right, and the fields traced here are chord,
 * mode, motif, duration, dynamics, scale, key and octave. A refused change must raise one titled
 * alert, or none where silent() follows, and must put the control back on the stored value.
 * Setting B is derived from A while the dynamics check is on. It can be edited by hand only after
 * that check is cleared.
 */
package com.dratalio.USBMIDIConnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each hand's fields in settings A and B, their cross-checks, dynamics, hand switches, key lock. */
public class HandSettingsTest extends ScreenTestBase
{
    @Test
    public void durationAndMotifChecks()
    {
        // With motif 0 the left duration can't pass 1, so both the stored value and the bar stay
        // at 1, an 8th note.
        seek(a.leftDurationSeek, 2);
        assertEquals("duration - motif !", alert());
        assertEquals(1, hs()[0][0][3]);
        assertEquals(1, a.leftDurationSeek.getProgress());
        assertEquals("8th note", text(a.leftDurationText));

        // Motif 3 lets duration 3, a half note, through without an alert.
        pick(a.leftMotifSpinner, 3);
        assertEquals(3, hs()[0][0][2]);
        seek(a.leftDurationSeek, 3);
        silent();
        assertEquals(3, hs()[0][0][3]);
        assertEquals("half note", text(a.leftDurationText));

        // The right hand refuses motif 4 and keeps motif 0, which also holds its duration at 1.
        pick(a.rightMotifSpinner, 4);
        assertEquals("motif - hand !", alert());
        assertEquals(0, hs()[0][1][2]);
        assertEquals(0, a.rightMotifSpinner.getSelectedItemPosition());
        seek(a.rightDurationSeek, 2);
        assertEquals("duration - motif !", alert());
        assertEquals(1, hs()[0][1][3]);

        // a plain motif again takes the long duration back
        pick(a.leftMotifSpinner, 1);
        assertEquals(1, hs()[0][0][2]);
        assertEquals(1, hs()[0][0][3]);
        assertEquals(hs()[0][0][3], a.leftDurationSeek.getProgress());
    }

    @Test
    public void octaveModeAndScaleChecks()
    {
        // Left octave 5 would reach the right hand's default 5, so it is refused and stays 3.
        // Octave 4 is taken and shows as C 3, one less than the stored value. The right hand can't
        // come down onto the left's 4 either.
        seek(a.leftOctaveSeek, 5);
        assertEquals("octave - mode !", alert());
        assertEquals(3, hs()[0][0][7]);
        assertEquals(3, a.leftOctaveSeek.getProgress());
        seek(a.leftOctaveSeek, 4);
        silent();
        assertEquals(4, hs()[0][0][7]);
        assertEquals("C 3", text(a.leftOctaveText));
        seek(a.rightOctaveSeek, 4);
        assertEquals("octave - mode !", alert());
        assertEquals(5, hs()[0][1][7]);

        // octaves 4 and 5 touch: the left mode may not pass the right one
        seek(a.leftModeSeek, 2);
        assertEquals("octave - mode !", alert());
        assertEquals(0, hs()[0][0][1]);
        // Raising the right mode to 3 first lets the left take 2. Mode texts show the stored index
        // plus one in Roman numerals.
        seek(a.rightModeSeek, 3);
        seek(a.leftModeSeek, 2);
        silent();
        assertEquals(2, hs()[0][0][1]);
        assertEquals("III - Phrygian", text(a.leftModeText));
        assertEquals("IV - LYdian", text(a.rightModeText));

        // Mode 7, the eighth, is refused in scale 0. Scale 3 is written to both hands and lets it
        // in, after which the mode texts lose their names (VIII, III).
        seek(a.rightModeSeek, 7);
        assertEquals("mode - scale !", alert());
        assertEquals(3, hs()[0][1][1]);
        pick(a.scaleSpinner, 3);
        assertEquals(3, hs()[0][0][5]);
        assertEquals(3, hs()[0][1][5]);
        seek(a.rightModeSeek, 7);
        silent();
        assertEquals(7, hs()[0][1][1]);
        assertEquals("VIII", text(a.rightModeText));
        assertEquals("III", text(a.leftModeText));
        // While the right mode is 7, moving to scale 4 or back to 0 is refused, and the spinner
        // returns to 3.
        pick(a.scaleSpinner, 4);
        assertEquals("mode - scale !", alert());
        pick(a.scaleSpinner, 0);
        assertEquals("mode - scale !", alert());
        assertEquals(3, hs()[0][1][5]);
        assertEquals(3, a.scaleSpinner.getSelectedItemPosition());

        // the right hand's root must stay a MIDI note: octave * 12 + key + 24 <= 127
        seek(a.keySeek, 8);
        assertEquals(8, hs()[0][1][6]);
        assertEquals("G#", text(a.keyText));
        // Key 8 at octave 8 gives 8 * 12 + 8 + 24 = 128, one past 127, so the octave is refused
        // under the same title. Octave 7 gives 116.
        seek(a.rightOctaveSeek, 8);
        assertEquals("octave - mode !", alert());
        assertEquals(5, hs()[0][1][7]);
        seek(a.rightOctaveSeek, 7);
        silent();
        assertEquals(7, hs()[0][1][7]);
        seek(a.keySeek, 11); // 7 * 12 + 11 + 24 = 119 fits; octave 8 does not
        seek(a.rightOctaveSeek, 8);
        assertEquals("octave - mode !", alert());
        seek(a.rightOctaveSeek, 7);
        // Key 3 makes octave 8 fit (123). Key 8 at octave 8 would then give 128, so it is the key
        // that is refused, and it stays 4.
        seek(a.keySeek, 3);
        seek(a.rightOctaveSeek, 8);
        seek(a.keySeek, 4); // 8 * 12 + 4 + 24 = 124 fits
        seek(a.keySeek, 8);
        assertEquals("octave - mode !", alert());
        assertEquals(4, hs()[0][1][6]);
        seek(a.rightOctaveSeek, 7);
        assertEquals("C 6", text(a.rightOctaveText));
    }

    @Test
    public void settingBAndSameValuesRefusedWithoutDynamics()
    {
        // Clearing dynamics stops setting B being derived and enables its radio button.
        click(a.dynamicsCheck);
        assertFalse(a.isDynamicsEnabled());
        assertTrue(a.modeRadioB.isEnabled());
        // values that setting B holds are refused silently in setting A
        seek(a.leftDurationSeek, 0);
        seek(a.keySeek, 5);
        seek(a.leftOctaveSeek, 2);
        pick(a.leftChordSpinner, 1);
        pick(a.scaleSpinner, 1);
        silent();
        // All five picks above matched B's left values, so A's left row keeps its opening value.
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 0, 0, 3}, hs()[0][0]);
        assertEquals(0, hs()[0][1][6]);
        assertEquals(1, a.leftDurationSeek.getProgress());
        assertEquals(0, a.keySeek.getProgress());
        assertEquals(0, a.leftChordSpinner.getSelectedItemPosition());
        assertEquals(0, a.scaleSpinner.getSelectedItemPosition());
        // Dynamics 3 differs from B's 1 and is taken. The text shows the value times ten.
        seek(a.leftDynamicsSeek, 3);
        assertEquals(3, hs()[0][0][4]);
        assertEquals("30", text(a.leftDynamicsText));
        assertArrayEquals("B untouched", new int[] {1, 1, 1, 0, 1, 1, 5, 2}, hs()[1][0]);

        // Mode 2 loads B's values into the shared controls, and the capitalised duration label
        // marks which setting is shown. B in turn silently refuses A's values (dynamics 3, right
        // duration 1), and B's motif 1 still holds the left duration at 1.
        click(a.modeRadioB);
        assertEquals(2, a.state.mode);
        assertEquals(2, a.leftOctaveSeek.getProgress());
        assertEquals("F", text(a.keyText));
        assertEquals("16th note", text(a.leftDurationText));
        assertEquals("10", text(a.leftDynamicsText));
        assertEquals(1, a.leftChordSpinner.getSelectedItemPosition());
        assertTrue(a.leftDurationLabel.isAllCaps());
        seek(a.leftDynamicsSeek, 3);
        seek(a.rightDurationSeek, 1);
        silent();
        assertEquals(1, hs()[1][0][4]);
        assertEquals(0, hs()[1][1][3]);
        seek(a.leftDurationSeek, 2);
        assertEquals("duration - motif !", alert());
        // Changes made in B land only in hs()[1]; A's right octave and chord keep 5 and 0.
        seek(a.rightOctaveSeek, 7);
        pick(a.rightChordSpinner, 3);
        assertEquals(7, hs()[1][1][7]);
        assertEquals(3, hs()[1][1][0]);
        assertEquals(5, hs()[0][1][7]);
        assertEquals(0, hs()[0][1][0]);

        click(a.modeRadioA);
        assertEquals("C 4", text(a.rightOctaveText));
        assertEquals(0, a.rightChordSpinner.getSelectedItemPosition());
        assertFalse(a.leftDurationLabel.isAllCaps());

        // a plain motif resets the long duration to an 8th note in either setting, even to the
        // other setting's: play is refused with the list
        pick(a.leftMotifSpinner, 3);
        seek(a.leftDurationSeek, 3);
        pick(a.leftMotifSpinner, 0);
        assertEquals(1, hs()[0][0][3]);
        click(a.modeRadioB);
        pick(a.leftMotifSpinner, 3);
        seek(a.leftDurationSeek, 3);
        pick(a.leftMotifSpinner, 2);
        assertEquals(1, hs()[1][0][3]);
        click(a.playButton);
        // The message is read before alert() dismisses the dialog. Play stays refused, so no
        // worker thread is started.
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("!=", alert());
        assertEquals("Setting A Left Hand Duration = Setting B Left Hand Duration", message);
        assertNull(a.workerThread);
    }

    @Test
    public void dynamicsDerivesSettingB()
    {
        // With extended off, left chord 4 derives B chord 0. After startCheck the derived chords
        // differ: right 4 gives 3 and left 2 gives 3.
        pick(a.leftChordSpinner, 4);
        assertEquals(0, hs()[1][0][0]);
        click(a.startCheck);
        pick(a.rightChordSpinner, 4);
        assertEquals("extended", 3, hs()[1][1][0]);
        pick(a.leftChordSpinner, 2);
        assertEquals(3, hs()[1][0][0]);

        // Derived octaves traced here: left 1 gives 2 and 4 gives 3, right 8 gives 7 and 7 gives
        // 8.
        seek(a.leftOctaveSeek, 1);
        assertEquals(2, hs()[1][0][7]);
        seek(a.leftOctaveSeek, 4);
        assertEquals(3, hs()[1][0][7]);
        seek(a.rightOctaveSeek, 8);
        assertEquals(7, hs()[1][1][7]);
        seek(a.rightOctaveSeek, 7);
        assertEquals(8, hs()[1][1][7]);

        // B's key fits A's key + 5 mod 12, as 0 gives 5 at start and 9 gives 14 - 12 = 2. B's
        // dynamics fits 3 minus A's: 0 gives 3, 3 gives 0, 2 gives 1.
        seek(a.keySeek, 9);
        assertEquals(2, hs()[1][0][6]);
        assertEquals(2, hs()[1][1][6]);
        seek(a.leftDynamicsSeek, 0);
        assertEquals(3, hs()[1][0][4]);
        seek(a.rightDynamicsSeek, 3);
        assertEquals(0, hs()[1][1][4]);
        // Left motif 4 sets B's left motif and duration to 0. A's duration 0 then gives B duration
        // 1.
        pick(a.leftMotifSpinner, 4);
        assertEquals(0, hs()[1][0][2]);
        assertEquals(0, hs()[1][0][3]);
        seek(a.leftDurationSeek, 0);
        assertEquals(1, hs()[1][0][3]);

        pick(a.scaleSpinner, 3);
        assertEquals("past 3 drops to 0", 0, hs()[1][0][5]);
        seek(a.rightModeSeek, 7);
        assertEquals("7 modes in scale 0", 1, hs()[1][1][1]);
        seek(a.rightModeSeek, 6);
        pick(a.scaleSpinner, 1);
        seek(a.leftModeSeek, 5);
        assertEquals(2, hs()[1][0][5]);
        assertEquals(6, hs()[1][0][1]);
        assertEquals(2, hs()[1][1][6]);

        // scale steps: scale + 2, key + 1, mode + 3 in a seven-mode scale
        pick(a.periodSpinner, 3);
        assertEquals(3, hs()[1][0][5]);
        assertEquals(10, hs()[1][0][6]);
        assertEquals("8 modes", 6, hs()[1][0][1]);
        // Back in scale 0, the left mode 5 + 3 = 8 wraps to 1 among seven modes, and the scale
        // becomes 0 + 2 = 2.
        pick(a.scaleSpinner, 0);
        assertEquals(2, hs()[1][0][5]);
        assertEquals(1, hs()[1][0][1]);

        // 640 steps: the right motif steps by 2
        pick(a.periodSpinner, 4);
        pick(a.rightMotifSpinner, 2);
        assertEquals(4, hs()[1][1][2]);
        pick(a.periodSpinner, 0);
        assertEquals(3, hs()[1][1][2]);
        silent();
    }

    @Test
    public void handSwitchesAndKeyLock()
    {
        // With only the left hand off, the left controls go disabled and the right ones stay
        // usable. Switching the right hand off too is refused with "hand !".
        click(a.leftHandSwitch);
        assertFalse(a.state.leftHandOn);
        assertFalse(a.leftDurationSeek.isEnabled() || a.leftChordSpinner.isEnabled() || a.leftModeSeek.isEnabled());
        assertTrue(a.rightDurationSeek.isEnabled() && a.rightChordSpinner.isEnabled());
        click(a.rightHandSwitch);
        assertEquals("hand !", alert());
        assertTrue(a.state.rightHandOn && a.rightHandSwitch.isChecked());
        click(a.leftHandSwitch);
        assertTrue(a.state.leftHandOn && a.leftDurationSeek.isEnabled());

        // extended, right hand, scale chord 2: setting B a key higher, right hand alone
        click(a.startCheck);
        click(a.handRadioR);
        // Scale chord 1 with extended and hand R turns keyLock on. It switches the left hand off,
        // sets A's right duration to 3 and sets B's key to 1 for both hands. Both switches are
        // then refused.
        pick(a.scaleChordSpinner, 1);
        assertTrue(a.state.keyLock);
        assertFalse(a.state.leftHandOn || a.leftHandSwitch.isChecked());
        assertEquals(3, hs()[0][1][3]);
        assertEquals(3, a.rightDurationSeek.getProgress());
        assertEquals(1, hs()[1][0][6]);
        assertEquals(1, hs()[1][1][6]);
        click(a.leftHandSwitch);
        assertEquals("hand !", alert());
        assertFalse(a.state.leftHandOn || a.leftHandSwitch.isChecked());
        click(a.rightHandSwitch);
        assertEquals("hand !", alert());
        assertTrue(a.state.rightHandOn && a.rightHandSwitch.isChecked());

        // Scale chord 0 undoes it: the left hand returns, the right duration goes back to 1, and
        // B's right key is derived as 5 again.
        pick(a.scaleChordSpinner, 0);
        assertFalse(a.state.keyLock);
        assertTrue(a.state.leftHandOn && a.leftHandSwitch.isChecked());
        assertEquals(1, hs()[0][1][3]);
        assertEquals(5, hs()[1][1][6]);

        // in setting B the key is locked to A's key + 1
        click(a.dynamicsCheck);
        click(a.modeRadioB);
        pick(a.scaleChordSpinner, 1);
        assertFalse(a.keySeek.isEnabled());
        assertEquals(1, a.keySeek.getProgress());
        assertEquals("C#", text(a.keyText));
    }
}
