/*
 * Checks the screen-wide controls of a freshly built MainActivity against a.state and its pattern
 * p(). Each test acts as a user would. It then compares both the stored state and what the views
 * show, including which controls a change enables or disables. Holding
 * ControllerState.sequencerLock from the test thread stands for a running sequence, and recreate()
 * shows what survives a restart.
 */
package com.dratalio.USBMIDIConnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import app.control.ControllerState;
import app.control.UsbPermissionReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shared controls of the screen: interface, tempo, velocity, gate, sequence, positions. */
public class MainScreenTest extends ScreenTestBase
{
    @Test
    public void opensWithDefaults()
    {
        // Mode 1 is setting A and interface type 2 is USB, as the checked radios beside them
        // confirm. Velocity is 100, but its bar stays off until latch is set.
        assertEquals(1, a.state.mode);
        assertTrue(a.modeRadioA.isChecked());
        assertTrue(a.dynamicsCheck.isChecked());
        assertFalse("setting B is derived while dynamics is on", a.modeRadioB.isEnabled());
        assertEquals(2, a.state.interfaceType);
        assertTrue(a.usbRadio.isChecked() && a.capoCheck.isChecked() && a.interfaceSpinner.isEnabled());
        assertEquals(1, a.interfaceSpinner.getSelectedItemPosition());
        assertEquals("Moderato", text(a.tempoNameText));
        assertEquals("114", text(a.tempoValueText));
        assertEquals(100, p().velocity);
        assertFalse(a.velocitySeek.isEnabled());
        assertEquals(0, p().gate);
        // The rows are A left, A right, B left, B right, each in the field order chord, mode,
        // motif, duration, dynamics, scale, key, octave.
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 0, 0, 3}, hs()[0][0]);
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 0, 0, 5}, hs()[0][1]);
        assertArrayEquals(new int[] {1, 1, 1, 0, 1, 1, 5, 2}, hs()[1][0]);
        assertArrayEquals(new int[] {1, 1, 1, 0, 1, 1, 5, 6}, hs()[1][1]);
        assertEquals("8th note", text(a.leftDurationText));
        assertEquals("C 2", text(a.leftOctaveText));
        assertEquals("I - Ionic", text(a.leftModeText));
        assertEquals("C", text(a.keyText));
        assertEquals("/ 256", text(a.positionCountText));
        assertTrue(a.state.leftHandOn && a.state.rightHandOn);
        assertFalse(a.state.extendedEnabled || a.learnButton.isEnabled());
        silent();
    }

    @Test
    public void interfaceRadiosSwitchCapoAndPickers()
    {
        // BLE is type 3. With it, capo and the interface and cable pickers go disabled.
        click(a.bleRadio);
        assertEquals(3, a.state.interfaceType);
        assertFalse(a.usbRadio.isChecked());
        assertFalse(a.capoCheck.isEnabled() || a.interfaceSpinner.isEnabled() || a.cableSpinner.isEnabled());
        // BLE with no pro or low-latency audio plays no sequence 0, not even one the user picks
        assertEquals(1, p().sequence);
        assertEquals("1", text(a.sequenceText));
        // Dragging to 0 is not taken, and the stored value and the bar both stay 1.
        seek(a.sequenceSeek, 0);
        assertEquals(1, p().sequence);
        assertEquals(1, a.sequenceSeek.getProgress());

        click(a.usbRadio);
        assertEquals(2, a.state.interfaceType);
        assertTrue(a.capoCheck.isEnabled() && a.interfaceSpinner.isEnabled() && a.cableSpinner.isEnabled());
        assertEquals("the raised sequence goes back", 0, p().sequence);

        // Clearing capo sets capoPlusEnabled false and disables both pickers. A BLE round trip
        // enables the capo box again but leaves the pickers off while capo stays cleared.
        click(a.capoCheck);
        assertFalse(a.capoPlusEnabled);
        assertFalse(a.interfaceSpinner.isEnabled() || a.cableSpinner.isEnabled());
        click(a.bleRadio);
        click(a.usbRadio);
        assertTrue(a.capoCheck.isEnabled());
        assertFalse(a.interfaceSpinner.isEnabled() || a.cableSpinner.isEnabled());
    }

    @Test
    public void tempoMovesMarkingAndFineBpm()
    {
        // Marking 14 is Allegro with middle BPM 138. The fine bar spans 120 to 156, so its max is
        // 36 and its progress is 138 - 120 = 18.
        seek(a.tempoSeek, 14);
        assertEquals(14, p().tempoIndex);
        assertEquals(138, p().tempo);
        assertEquals("Allegro", text(a.tempoNameText));
        assertEquals("138", text(a.tempoValueText));
        assertEquals(156 - 120, a.rangeSeek.getMax());
        assertEquals(138 - 120, a.rangeSeek.getProgress());

        // Fine progress 30 gives 120 + 30 = 150 and leaves the marking as it is.
        seek(a.rangeSeek, 30);
        assertEquals(150, p().tempo);
        assertEquals("150", text(a.tempoValueText));
        assertEquals("Allegro", text(a.tempoNameText));

        // a narrower range: the fine bar is re-centred and the BPM is the marking's middle again
        seek(a.tempoSeek, 9);
        assertEquals(84, p().tempo);
        assertEquals("Marcia", text(a.tempoNameText));
        // For Marcia the fine bar has max 2 and sits at 1, so 84 is the middle of a three-step
        // span.
        assertEquals(2, a.rangeSeek.getMax());
        assertEquals(1, a.rangeSeek.getProgress());
        seek(a.tempoSeek, 6);
        assertEquals(74, p().tempo);
        assertEquals("Adagietto", text(a.tempoNameText));
    }

    @Test
    public void velocityOnlyWithLatch()
    {
        assertFalse(a.velocitySeek.isEnabled());
        // Velocity can be set only while latch is on. Clearing latch disables the bar and its text
        // again.
        click(a.latchCheck);
        assertTrue(p().latch);
        assertTrue(a.velocitySeek.isEnabled() && a.velocityLabel.isEnabled());
        seek(a.velocitySeek, 64);
        assertEquals(64, p().velocity);
        assertEquals("64", text(a.velocityText));
        click(a.latchCheck);
        assertFalse(p().latch || a.velocitySeek.isEnabled() || a.velocityText.isEnabled());
    }

    @Test
    public void gateWithModeNoteLengthAndSource()
    {
        // At gate 0 the D radio and the note length picker are disabled. A gate of 50 enables them
        // and the gate mode picker.
        assertFalse(a.modeRadioD.isEnabled() || a.noteLengthSpinner.isEnabled());
        seek(a.gateSeek, 50);
        assertEquals(50, p().gate);
        assertEquals("50", text(a.gateText));
        assertTrue(a.gateModeSpinner.isEnabled() && a.noteLengthSpinner.isEnabled() && a.modeRadioD.isEnabled());

        // Gate mode item 0 is enabled and not inverted, item 1 is off, and item 2 is enabled and
        // inverted.
        pick(a.gateModeSpinner, 2);
        assertTrue(p().gateEnabled && p().gateInverted);
        pick(a.gateModeSpinner, 1);
        assertFalse(p().gateEnabled);
        assertEquals(1, a.gateModeSpinner.getSelectedItemPosition());
        pick(a.gateModeSpinner, 0);
        assertTrue(p().gateEnabled);
        assertFalse(p().gateInverted);

        // Item 5 stores a note length of 32 and item 7 stores 128. Moving the gate again must keep
        // the picked length.
        pick(a.noteLengthSpinner, 5);
        assertEquals(32, p().noteLength);
        seek(a.gateSeek, 60); // refreshes every control
        assertEquals(32, p().noteLength);
        assertEquals(5, a.noteLengthSpinner.getSelectedItemPosition());
        pick(a.noteLengthSpinner, 7);
        seek(a.gateSeek, 70);
        assertEquals(128, p().noteLength);

        // Gate source 1 goes with radio C and 2 goes with radio D, and checking one clears the
        // other.
        assertEquals(1, p().gateSource);
        click(a.modeRadioD);
        assertEquals(2, p().gateSource);
        assertFalse(a.modeRadioC.isChecked());
        click(a.modeRadioC);
        assertEquals(1, p().gateSource);
    }

    @Test
    public void sequenceAndPositionBars()
    {
        seek(a.sequenceSeek, 9);
        assertEquals(9, p().sequence);
        assertEquals("9", text(a.sequenceText));
        // The position is stored from 0 and shown from 1, so 41 shows as 42.
        seek(a.positionSeek, 41);
        assertEquals(41, p().position);
        assertEquals("42", text(a.positionText));

        pick(a.periodSpinner, 2);
        // Period item 2 holds 1536 positions, so the bar's max is 1535.
        assertEquals(1535, a.positionSeek.getMax());
        seek(a.positionSeek, 1000);
        assertEquals("1001", text(a.positionText));
        // a shorter sequence pulls the position inside it
        pick(a.periodSpinner, 0);
        // Stored 1000 is clamped to the last of 256 positions, 255, which shows as 256.
        assertEquals(255, p().position);
        assertEquals("256", text(a.positionText));
    }

    @Test
    public void algorithmAndPeriodSetPositionCount()
    {
        // Sound item 1 sets chordRoute and leaves the count at 256; the period picker sets
        // monoRoute and the count.
        pick(a.soundSpinner, 1);
        assertEquals(1, p().chordRoute);
        assertEquals("/ 256", text(a.positionCountText));
        pick(a.periodSpinner, 1);
        assertEquals(1, p().monoRoute);
        assertEquals("/ 512", text(a.positionCountText));
        assertEquals(511, a.positionSeek.getMax());
        pick(a.periodSpinner, 2);
        assertEquals("/ 1536", text(a.positionCountText));
        pick(a.periodSpinner, 4);
        assertEquals("/ 640", text(a.positionCountText));
        // scale steps: 64 per note of each setting's right-hand scale (7 + 7, then 8 + 7)
        pick(a.periodSpinner, 3);
        assertEquals("/ 896", text(a.positionCountText));
        pick(a.scaleSpinner, 3);
        // maxPosition holds the count: 64 * (8 + 7) = 960 once A's scale 3 adds an eighth note.
        assertEquals(960, a.state.maxPosition);
        assertEquals("/ 960", text(a.positionCountText));
        pick(a.periodSpinner, 0);
        assertEquals("/ 256", text(a.positionCountText));
        // The bar's max is the count minus one, as 511 was for 512 above.
        assertEquals(255, a.positionSeek.getMax());
    }

    @Test
    public void interfaceAndCableKeptAcrossRestart()
    {
        pick(a.interfaceSpinner, 3);
        pick(a.cableSpinner, 7);
        assertEquals(3, a.state.defaultInterface);
        assertEquals(7, a.state.defaultCable);
        // recreate() destroys the activity and builds a new one, so a must be fetched again and
        // the looper idled before any check.
        MainActivity before = a;
        screen.recreate();
        a = screen.get();
        idle();
        assertNotSame(before, a);
        // The picked interface and cable come back both in the new activity's state and in its
        // pickers.
        assertEquals(3, a.state.defaultInterface);
        assertEquals(7, a.state.defaultCable);
        assertEquals(3, a.interfaceSpinner.getSelectedItemPosition());
        assertEquals(7, a.cableSpinner.getSelectedItemPosition());
        // the destroyed screen's USB permission receiver is gone
        assertEquals(1, shadowOf(a.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof UsbPermissionReceiver).count());
    }

    @Test
    public void changesRefusedWhilePlaying()
    {
        // The test takes the sequencer lock as a running sequence would. Each change below must
        // then raise an alert titled with the current interface and be left as it was, in both
        // state and view.
        ControllerState.sequencerLock.lock();
        try
        {
            click(a.bleRadio);
            assertEquals("USB", alert());
            assertEquals(2, a.state.interfaceType);
            assertTrue(a.usbRadio.isChecked());
            assertFalse(a.bleRadio.isChecked());

            click(a.latchCheck);
            assertEquals("USB", alert());
            assertFalse(p().latch || a.latchCheck.isChecked());

            seek(a.gateSeek, 50);
            assertEquals("USB", alert());
            assertEquals(0, p().gate);
            assertEquals(0, a.gateSeek.getProgress());

            pick(a.interfaceSpinner, 4);
            assertEquals("USB", alert());
            assertEquals(1, a.state.defaultInterface);
            assertEquals(1, a.interfaceSpinner.getSelectedItemPosition());

            pick(a.periodSpinner, 2);
            assertEquals("USB", alert());
            assertEquals(0, p().monoRoute);
            assertEquals(0, a.periodSpinner.getSelectedItemPosition());
            assertEquals("/ 256", text(a.positionCountText));

            pick(a.rightChordSpinner, 2);
            assertEquals("USB", alert());
            assertEquals(0, hs()[0][1][0]);
            assertEquals(0, a.rightChordSpinner.getSelectedItemPosition());

            // the position is not refused: the run jumps there
            seek(a.positionSeek, 40);
            silent();
            assertEquals(40, p().position);
            // Instead of being refused, a position change under the lock sets pendingRefresh and
            // pendingChords.
            assertTrue(a.state.pendingRefresh && a.state.pendingChords);
        }
        finally
        {
            // The lock is static, so it is released in finally to keep a failed assert from
            // leaving it held for later tests.
            ControllerState.sequencerLock.unlock();
        }
        // With the lock free, the switch to BLE is taken. Under the lock, the extended check is
        // then refused with the title BLE.
        click(a.bleRadio);
        ControllerState.sequencerLock.lock();
        try
        {
            click(a.startCheck);
            assertEquals("BLE", alert());
            assertFalse(a.state.extendedEnabled || a.startCheck.isChecked());
        }
        finally
        {
            ControllerState.sequencerLock.unlock();
        }
    }

    @Test
    public void helpDialogShowsItsText()
    {
        // The send button opens a help dialog. Its positive button, >>>, replaces that dialog with
        // a second one holding the text, and the second dialog's negative button closes it.
        click(a.sendButton);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        Button next = help.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(">>>", next.getText().toString());
        next.performClick();
        idle();
        assertFalse(help.isShowing());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(help, message);
        assertTrue(message.isShowing());
        String shown = String.valueOf(shadowOf(message).getMessage());
        assertTrue(shown, shown.contains("Algorithm #2 - \n  0000000 1000000"));
        assertTrue(shown, shown.contains("Block - >\n") && shown.endsWith("Group of 5 - (>>>>>).."));
        message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(message.isShowing());
    }
}
