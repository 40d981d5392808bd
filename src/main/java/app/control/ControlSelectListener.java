/*
 * Turns each spinner selection into a change of the activity's shared state, and controlId, fixed
 * when the listener is built, picks the field that the position goes to. Most cases test the
 * static ControllerState.sequencerLock first. While it is locked, the activity shows its mode info
 * and the spinner is set back to the value state still holds, so the screen matches state. Several
 * cases pass the candidate position to ControllerState.hasVoiceConflict in the slot of the field
 * being changed, and if it is refused they reset the spinner and show an alert. Cases that affect
 * layout then toggle spinner visibility or call refreshControls.
 */
package app.control;

import android.view.View;
import android.widget.AdapterView;

import com.dratalio.USBMIDIConnect.MainActivity;
import util.ChannelIndex;

/**
 * Handles selections on the settings spinners; controlId tells which spinner this instance serves.
 */
public final class ControlSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Owning activity; every case reads and writes activity.state and the activity's spinners and
     * labels through this reference.
     */
    public final MainActivity activity;
    /**
     * Picks the switch case in onItemSelected: ids 0 to 27 have their own case, and any other id
     * falls to default, which serves rightMotifSpinner.
     */
    public final int controlId;

    public ControlSelectListener(MainActivity activity, int controlId) {
        this.controlId = controlId;
        this.activity = activity;
    }

    /**
     * Each case ends in a return, so one selection updates the state behind only one control. Most
     * cases store or check position as given, but case 3 splits it into index and bank, case 24
     * maps it to two flags and case 25 converts it with indexToBit.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Shared by several branches that read state.
        ControllerState st;
        switch (controlId) {
            case 0:
                // This lock test, repeated in most cases below, runs before any write. When
                // locked, state is left as it was and the spinner is moved back to the stored
                // value. When unlocked, the position is stored with no range check.
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.interfaceSpinner.setSelection(activity.state.defaultInterface);
                } else {
                    activity.state.defaultInterface = position;
                }
                return;
            case 1:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Same pattern as case 0, applied to defaultCable and cableSpinner.
                    activity.cableSpinner.setSelection(activity.state.defaultCable);
                } else {
                    activity.state.defaultCable = position;
                }
                return;
            case 2:
                // Both routes are read before checkChordChanges, so routing and any revert use the
                // values held before that call.
                int monoRoute = activity.state.pattern.monoRoute;
                int oldChordRoute = activity.state.pattern.chordRoute;
                // The lock is read only after checkChordChanges returns, so the test below
                // reflects the lock as it stands after that call.
                activity.checkChordChanges();
                // The lock is read once and kept, so both branches below act on the same reading.
                boolean chordRouteUnlocked = !ControllerState.sequencerLock.isLocked();
                if (chordRouteUnlocked) {
                    // setRouting runs before chordRoute is written, so it gets the new chord route
                    // as an argument while state still holds the old one.
                    activity.setRouting(position, monoRoute);
                } else {
                    activity.showModeInfo();
                }
                if (chordRouteUnlocked) {
                    activity.state.pattern.chordRoute = position;
                } else {
                    activity.showModeInfo();
                    // Writes back the value read on entry, so chordRoute ends as it was even if
                    // checkChordChanges changed it.
                    activity.state.pattern.chordRoute = oldChordRoute;
                    activity.soundSpinner.setSelection(oldChordRoute);
                }
                return;
            case 3:
                // The spinner position encodes bank * 5 + index.
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Rebuilds the spinner position from the stored fields: bank 1 with index 3
                    // gives 3 + 5 = 8.
                    activity.patternSpinner.setSelection(activity.state.pattern.deviceIndex + activity.state.pattern.deviceBank * 5);
                } else {
                    // st is only a shorter name for activity.state; reads through either one see
                    // the same fields.
                    st = activity.state;
                    // Positions 0 to 4 are bank 0 and are accepted without a check. From 5 up, a
                    // voice conflict with the current fields or a set voiceBusy refuses the
                    // change.
                    if ((ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, st.inputType, st.channelIndex, st.routeMode, st.performerIndex, st.timbreIndex) || activity.state.voiceBusy) && position >= 5) {
                        activity.patternSpinner.setSelection(activity.state.pattern.deviceIndex + activity.state.pattern.deviceBank * 5);
                        activity.showAlert("aria, syncopation - voice !", "");
                        return;
                    }
                    // Splits the position: 7 gives index 2 and bank 1, and 13 gives index 3 and
                    // bank 2.
                    activity.state.pattern.deviceIndex = position % 5;
                    activity.state.pattern.deviceBank = position / 5;
                }
                return;
            case 4:
                // No lock test and no refresh: the rule index is written straight away.
                activity.state.ruleIndex = position;
                return;
            case 5:
                // Case 5 also skips the lock test and stores the progression index directly.
                activity.state.progressionIndex = position;
                return;
            case 6:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.timedMappingSpinner.setSelection(activity.state.timedMappingIndex);
                } else {
                    // The index is written before refreshControls runs, so the refresh reads the
                    // new value.
                    activity.state.timedMappingIndex = position;
                    activity.refreshControls();
                }
                return;
            case 7:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Locked path: synthIndex is left alone and updateRouting is not called.
                    activity.synthSpinner.setSelection(activity.state.synthIndex);
                } else {
                    // updateRouting runs first so that oldRouteMode matches the current synthIndex and
                    // not a value left over from earlier.
                    activity.state.updateRouting();
                    int oldRouteMode = activity.state.routeMode;
                    // Kept so that a refused selection can put the old synth back.
                    int oldSynth = activity.state.synthIndex;
                    activity.state.synthIndex = position;
                    // The second updateRouting gives the routeMode of the new synthIndex, which the
                    // conflict check and the theme handling below need.
                    activity.state.updateRouting();
                    st = activity.state;
                    // The conflict check runs only when deviceBank > 0. With bank 0 any new synth
                    // is accepted.
                    if ((st.pattern.deviceBank > 0) && (activity.state.voiceBusy || (ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, st.inputType, st.channelIndex, st.routeMode,  st.performerIndex, st.timbreIndex)))) {
                        activity.state.synthIndex = oldSynth;
                        // The spinner is moved back as well, so it agrees with the restored
                        // synthIndex.
                        activity.synthSpinner.setSelection(oldSynth);
                        // Recalculates after the restore so the derived fields match the synthIndex
                        // that was put back.
                        activity.state.updateRouting();
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        // Route mode 2 takes no theme index: remember it and disable the spinner.
                        if (st.routeMode == 2) {
                            // themeIndex is saved only on entry into route mode 2. Otherwise a second
                            // selection inside mode 2 would overwrite the saved value with 0.
                            if (oldRouteMode != 2) {
                                // The current theme is saved before themeIndex is set to 0. In the
                                // reverse order the saved value would be 0.
                                activity.state.defaultThemeIndex = activity.state.themeIndex;
                                activity.state.themeIndex = 0;
                                activity.themeSpinner.setEnabled(false);
                            }
                        } else {
                            // Leaving mode 2 restores the saved theme index. Case 13 keeps
                            // defaultThemeIndex current outside mode 2, so this is the user's last
                            // choice.
                            activity.state.themeIndex = activity.state.defaultThemeIndex;
                            activity.themeSpinner.setEnabled(true);
                        }
                        // Runs on both paths so the theme spinner always shows state.themeIndex.
                        activity.themeSpinner.setSelection(activity.state.themeIndex);
                    }
                    // Runs whether the new synth index was accepted or refused.
                    activity.refreshControls();
                }
                return;
            case 8:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Case 8 follows the lock pattern and refreshes only when the new index was
                    // stored.
                    activity.voiceLeadingSpinner.setSelection(activity.state.voiceLeadingIndex);
                } else {
                    activity.state.voiceLeadingIndex = position;
                    activity.refreshControls();
                }
                return;
            case 9:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.inputTypeSpinner.setSelection(activity.state.inputType);
                } else {
                    st = activity.state;
                    // The candidate position is checked in place of inputType. With bank > 0,
                    // position 1 is also refused while synthIndex is 6 and performerIndex is 2.
                    if ((st.pattern.deviceBank > 0) && (((position == 1) && (st.synthIndex == 6) && (st.performerIndex == 2)) || (ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, position, st.channelIndex, st.routeMode, st.performerIndex, st.timbreIndex)))) {
                        // Only the spinner is reset, because inputType was never written on this
                        // path.
                        activity.inputTypeSpinner.setSelection(activity.state.inputType);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        // Accepted: inputType takes the candidate value only at this point.
                        activity.state.inputType = position;
                    }
                }
                // This call sits outside the lock branch, so refreshControls runs when locked,
                // when refused and when accepted.
                activity.refreshControls();
                return;
            case 10:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // As in case 9, the refresh after this branch runs on the locked path too.
                    activity.scaleChordSpinner.setSelection(activity.state.scaleChordIndex);
                } else {
                    activity.state.scaleChordIndex = position;
                }
                activity.refreshControls();
                return;
            case 11:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.channelSpinner.setSelection(activity.state.channelIndex);
                } else {
                    st = activity.state;
                    // The candidate position is checked in place of channelIndex. The check
                    // applies only when deviceBank > 0.
                    if ((st.pattern.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, st.inputType, position, st.routeMode, st.performerIndex, st.timbreIndex))) {
                        activity.channelSpinner.setSelection(activity.state.channelIndex);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        // channelIndex is written only on the accepted path, before the visibility
                        // switch.
                        activity.state.channelIndex = position;
                        // Only positions 0 and 1 switch between the time mapping and rhythm
                        // spinners. Other positions leave visibility as it was.
                        if (position == 0) {
                            // Cases 11, 12 and 13 all toggle some of these spinners, so whichever
                            // of those selections came last decides their visibility.
                            activity.timeMappingSpinner.setVisibility(View.VISIBLE);
                            activity.rhythmSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.timeMappingSpinner.setVisibility(View.GONE);
                            activity.rhythmSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            case 12:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.performerSpinner.setSelection(activity.state.performerIndex);
                } else {
                    st = activity.state;
                    // With bank > 0, performer index 2 is always refused, conflict or not.
                    if ((st.pattern.deviceBank > 0) && ((position == 2) || (ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, st.inputType, st.channelIndex, st.routeMode, position, st.timbreIndex)))) {
                        // A refused performer resets only the spinner; performerIndex keeps its
                        // old value.
                        activity.performerSpinner.setSelection(activity.state.performerIndex);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.performerIndex = position;
                        // Exactly one of the time mapping, rhythm and second synth spinners is
                        // shown for positions 0 to 2. Other positions change nothing.
                        if (position == 0) {
                            activity.timeMappingSpinner.setVisibility(View.VISIBLE);
                            activity.rhythmSpinner.setVisibility(View.GONE);
                            activity.secondSynthSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.timeMappingSpinner.setVisibility(View.GONE);
                            activity.rhythmSpinner.setVisibility(View.VISIBLE);
                            activity.secondSynthSpinner.setVisibility(View.GONE);
                        } else if (position == 2) {
                            activity.timeMappingSpinner.setVisibility(View.GONE);
                            activity.rhythmSpinner.setVisibility(View.GONE);
                            activity.secondSynthSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                    // This call is inside the unlocked branch, so a refused performer still gets a
                    // refresh but a locked one does not.
                    activity.refreshControls();
                }
                return;
            case 13:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.themeSpinner.setSelection(activity.state.themeIndex);
                } else {
                    activity.state.themeIndex = position;
                    // updateRouting runs after the write and before routeMode is read, so the mode
                    // test below uses the value that call leaves.
                    activity.state.updateRouting();
                    // Selections made in route mode 2 are not saved, so case 7 can restore the last
                    // choice made outside it.
                    if (activity.state.routeMode != 2) {
                        activity.state.defaultThemeIndex = activity.state.themeIndex;
                    }
                    // Only themes 0 and 1 switch the synth and length spinners. Other values leave
                    // visibility unchanged.
                    switch (activity.state.themeIndex) {
                        case 0:
                            activity.secondSynthSpinner.setVisibility(View.VISIBLE);
                            activity.lengthSpinner.setVisibility(View.GONE);
                            return;
                        case 1:
                            activity.secondSynthSpinner.setVisibility(View.GONE);
                            activity.lengthSpinner.setVisibility(View.VISIBLE);
                            return;
                    }

                }
                return;
            case 14:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Locked: rangeIndex is unchanged and the spinner goes back to it.
                    activity.rangeSpinner.setSelection(activity.state.rangeIndex);
                } else {
                    st = activity.state;
                    // The candidate route is checked in place of rangeIndex, and only when
                    // deviceBank > 0.
                    if ((st.pattern.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.pattern.handMode, position, st.inputType, st.channelIndex, st.routeMode, st.performerIndex, st.timbreIndex))) {
                        activity.rangeSpinner.setSelection(activity.state.rangeIndex);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.rangeIndex = position;

                        // As in case 11, only positions 0 and 1 switch between the timbre and
                        // repeat spinners. Other positions leave visibility as it was.
                        if (position == 0) {
                            activity.timbreSpinner.setVisibility(View.VISIBLE);
                            activity.repeatSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.timbreSpinner.setVisibility(View.GONE);
                            activity.repeatSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            case 15:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Cases 15 to 18 and 20 store their index with only the lock test, with no
                    // conflict check and no refresh.
                    activity.timeMappingSpinner.setSelection(activity.state.timeMappingIndex);
                } else {
                    activity.state.timeMappingIndex = position;
                }
                return;
            case 16:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.rhythmSpinner.setSelection(activity.state.rhythmIndex);
                } else {
                    activity.state.rhythmIndex = position;
                }
                return;
            case 17:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.lengthSpinner.setSelection(activity.state.lengthIndex);
                } else {
                    activity.state.lengthIndex = position;
                }
                return;
            case 18:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.secondSynthSpinner.setSelection(activity.state.secondSynthIndex);
                } else {
                    activity.state.secondSynthIndex = position;
                }
                return;
            case 19:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.timbreSpinner.setSelection(activity.state.timbreIndex);
                } else {
                    st = activity.state;
                    // The candidate timbre is checked in place of timbreIndex, and only when
                    // deviceBank > 0.
                    if ((st.pattern.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.pattern.handMode, st.rangeIndex, st.inputType, st.channelIndex, st.routeMode, st.performerIndex, position))) {
                        // A refused timbre resets the spinner; timbreIndex is not written.
                        activity.timbreSpinner.setSelection(activity.state.timbreIndex);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.timbreIndex = position;
                    }
                }
                return;
            case 20:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.repeatSpinner.setSelection(activity.state.repeatIndex);
                } else {
                    activity.state.repeatIndex = position;
                }
                return;
            case 21:
                // This scales index and the rule in case 4 are stored even while the lock is held.
                // There is no revert.
                activity.state.scalesIndex = position;
                return;
            case 22:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.transportSpinner.setSelection(activity.state.transportIndex);
                } else {
                    activity.state.transportIndex = position;
                }
                return;
            case 23:
                // Mirror of case 2 with the roles swapped: the chord route read on entry is passed
                // unchanged, and position is the new mono route.
                int chordRoute = activity.state.pattern.chordRoute;
                int oldMonoRoute = activity.state.pattern.monoRoute;
                activity.checkChordChanges();
                boolean monoRouteUnlocked = !ControllerState.sequencerLock.isLocked();
                if (monoRouteUnlocked) {
                    activity.setRouting(chordRoute, position);
                } else {
                    activity.showModeInfo();
                }
                if (monoRouteUnlocked) {
                    activity.state.pattern.monoRoute = position;
                } else {
                    // Restores the mono route held on entry, even if checkChordChanges changed it.
                    // Unlike case 2, the locked path calls showModeInfo once.
                    activity.state.pattern.monoRoute = oldMonoRoute;
                    activity.periodSpinner.setSelection(oldMonoRoute);
                }
                return;
            case 24:
                // Position 0 turns on the plain gate only, 1 the inversion only, and 2 both. Any
                // other position turns both off.
                activity.state.pattern.gateEnabled = (position == 0) || (position == 2);
                activity.state.pattern.gateInverted = (position == 1) || (position == 2);
                // No lock test: the gate flags change even while the lock is held, and the
                // controls are then refreshed.
                activity.refreshControls();
                return;
            case 25:
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // noteLength is stored as a bit value and the spinner works in indexes, so
                    // each direction is converted.
                    activity.noteLengthSpinner.setSelection(MusicTables.bitToIndex(activity.state.pattern.noteLength));
                } else {
                    activity.state.pattern.noteLength = MusicTables.indexToBit(position);
                }
                return;
            case 26:
                // handSettings is indexed as [set][hand][field]. Here field 5 is the scale and
                // field 1 is the value the labels are indexed by. indexOf(mode) picks
                // the set.
                // -1 marks an unset scale: reset it in both sets.
                if (activity.state.handSettings[1][1][5] == -1) {
                    // All four hand and set entries are reset together, so both sets leave the
                    // unset state at once. The chosen position is discarded and the spinner goes
                    // to 0.
                    activity.state.handSettings[0][0][5] = 0;
                    activity.state.handSettings[0][1][5] = 0;
                    activity.state.handSettings[1][0][5] = 0;
                    activity.state.handSettings[1][1][5] = 0;
                    activity.scaleSpinner.setSelection(0);
                } else if ((position == 4 && ((activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1] > 5) || (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1] > 5))) ||
                        (MusicTables.isFirstGroup(position) && ((activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1] > 6) || (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1] > 6)))
                        ) {
                    activity.showAlert("mode - scale !", "");
                    // Resets the spinner to hand 0's scale; both hands carry the same scale, since
                    // an accepted choice writes them together below.
                    activity.scaleSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5]);
                } else {
                    // indexOf gets the other set's row: 2 when mode is 1, else 1.
                    // Unless dynamics are enabled, the other set's scale cannot be chosen, and the
                    // spinner goes back with no alert.
                    if (position == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][5] && (!activity.isDynamicsEnabled())) {
                        activity.scaleSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5]);
                        return;
                    }
                    // Both hands of the current set get the same scale; the other set is left
                    // untouched.
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5] = position;
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][5] = position;
                    // With dynamics enabled, checkChordChanges runs before setRouting, so routing
                    // is set only after that call returns.
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                    // setRouting is called with the chord and mono routes already stored, not with
                    // new ones.
                    activity.setRouting(activity.state.pattern.chordRoute, activity.state.pattern.monoRoute);

                    // The label table follows the new scale's group: MODE_NAMES for the first
                    // group and ROMAN_NUMERALS otherwise. Both tables are indexed by each hand's
                    // field 1.
                    if (MusicTables.isFirstGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][5])) {
                        activity.leftModeText.setText((MusicTables.MODE_NAMES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]]));
                        activity.rightModeText.setText((MusicTables.MODE_NAMES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]]));
                    } else {
                        activity.leftModeText.setText(MusicTables.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]]);
                        activity.rightModeText.setText((MusicTables.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]]));
                    }
                }
                return;
            case 27:
                // Case 27 serves leftMotifSpinner for hand 0, where field 2 is the motif and field
                // 3 sets leftDurationSeek. Unlike case 26, the unset test reads the current set,
                // and the reset touches hand 0 in both sets.
                if (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2] == -1) {
                    activity.state.handSettings[0][0][2] = 0;
                    activity.state.handSettings[1][0][2] = 0;
                    activity.leftMotifSpinner.setSelection(0);
                } else if (position == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][2] && (!activity.isDynamicsEnabled())) {
                    activity.leftMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2]);
                }
                else {
                    // The two hands may not both hold a middle-group motif. If hand 1 already has
                    // one, a middle-group choice here is refused.
                    if (MusicTables.isMiddleGroup(position) && MusicTables.isMiddleGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2])) {
                        activity.showAlert("motif - hand !", "");
                        activity.leftMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2]);
                    } else {
                        // Choosing a motif outside the middle group caps field 3 at 1. A value of
                        // 3 becomes 1, while 0 or 1 is kept.
                        if (!MusicTables.isMiddleGroup(position) && activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3] > 1) {
                            // -1 in set 1 marks field 3 as unset, so both sets are written;
                            // otherwise only the current set is.
                            if (activity.state.handSettings[1][0][3] == -1) {
                                activity.state.handSettings[0][0][3] = 1;
                                activity.state.handSettings[1][0][3] = 1;
                            } else
                                activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3] = 1;
                            // invalidate follows setProgress so the seek bar is redrawn with the
                            // capped value.
                            activity.leftDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3]);
                            activity.leftDurationSeek.invalidate();
                        }
                        // The set-1 motif acts as the unset marker. At -1, both sets take the
                        // position and checkChordChanges is skipped.
                        if (activity.state.handSettings[1][0][2] == -1) {
                            activity.state.handSettings[0][0][2] = position;
                            activity.state.handSettings[1][0][2] = position;
                        } else {
                            activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2] = position;
                            if (activity.isDynamicsEnabled())
                                activity.checkChordChanges();
                        }
                    }
                }
                return;
            default:
                // Same steps as case 27 for hand 1, rightMotifSpinner and rightDurationSeek; the
                // middle-group test reads hand 0's motif instead.
                if (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2] == -1) {
                    activity.state.handSettings[0][1][2] = 0;
                    activity.state.handSettings[1][1][2] = 0;
                    activity.rightMotifSpinner.setSelection(0);
                } else if (position == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][2] && (!activity.isDynamicsEnabled())) {
                    activity.rightMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2]);
                } else {
                    if (MusicTables.isMiddleGroup(position) && MusicTables.isMiddleGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2])) {
                        activity.showAlert("motif - hand !", "");
                        activity.rightMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2]);
                    } else {
                        // Applies the same cap as case 27, here to hand 1's field 3.
                        if (!MusicTables.isMiddleGroup(position) && activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3] > 1) {
                            if (activity.state.handSettings[1][1][3] == -1) {
                                activity.state.handSettings[0][1][3] = 1;
                                activity.state.handSettings[1][1][3] = 1;
                            } else
                                activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3] = 1;
                            activity.rightDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3]);
                            activity.rightDurationSeek.invalidate();
                        }
                        if (activity.state.handSettings[1][1][2] == -1) {
                            activity.state.handSettings[0][1][2] = position;
                            activity.state.handSettings[1][1][2] = position;
                        } else {
                            // Only the current set changes here, and with dynamics enabled
                            // checkChordChanges then runs.
                            activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2] = position;
                            if (activity.isDynamicsEnabled())
                                activity.checkChordChanges();
                        }
                    }
                }
                return;
        }
    }

    /**
     * Left empty: clearing the selection changes no state.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }
}
