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
     * Each instance serves one spinner, chosen by controlId. Where the sequencer lock is held,
     * most branches leave state unchanged, call showModeInfo and move the spinner back to the
     * stored value.
     */
    public final MainActivity activity;
    public final int controlId;

    public ControlSelectListener(MainActivity activity, int controlId) {
        this.controlId = controlId;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Shared by several branches that revert deviceSpinner or read state.
        AdapterView<?> spinner;
        ControllerState st;
        switch (controlId) {
            case 0:
                // Moving the spinner back with setSelection can call back into this listener. That
                // pass hits the same branch and sets the spinner to the value it already shows.
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.keyTonicSpinner.setSelection(activity.state.keyTonic);
                } else {
                    activity.state.keyTonic = position;
                }
                return;
            case 1:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.keyModeSpinner.setSelection(activity.state.keyMode);
                } else {
                    activity.state.keyMode = position;
                }
                return;
            case 2:
                // Both hands are read before checkChordChanges, so routing and any revert use the
                // values held before that call.
                int oldSecondHand = activity.state.arrangement.secondHand;
                int oldFirstHand = activity.state.arrangement.firstHand;
                activity.checkChordChanges();
                boolean firstHandUnlocked = !activity.state.sequencerLock.isLocked();
                if (firstHandUnlocked) {
                    // setRouting runs before firstHand is written, so it gets the new first hand
                    // as an argument while state still holds the old one.
                    activity.setRouting(position, oldSecondHand);
                } else {
                    activity.showModeInfo();
                }
                // The lock is read only once above, so the routing step and the state write always
                // agree.
                if (firstHandUnlocked) {
                    activity.state.arrangement.firstHand = position;
                } else {
                    activity.showModeInfo();
                    activity.state.arrangement.firstHand = oldFirstHand;
                    activity.firstHandSpinner.setSelection(oldFirstHand);
                }
                return;
            case 3:
                // The spinner position encodes bank * 5 + index.
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // Rebuilds the spinner position from the stored pair. For example, index 2 in
                    // bank 1 gives 2 + 1 * 5 = 7.
                    int dev = activity.state.arrangement.deviceIndex;
                    int pos = dev + activity.state.arrangement.deviceBank * 5;
                    spinner = activity.deviceSpinner;
                    spinner.setSelection(pos);
                } else {
                    st = activity.state;
                    // Positions 5 and up mean bank 1 or higher. They are refused while a voice
                    // conflict exists or voiceBusy is set. Bank 0 is always accepted.
                    if ((ControllerState.hasVoiceConflict(st.arrangement.voicing, st.fillLayerRoute, st.splitRoute, st.fillSplitRoute, st.modeType, st.voiceRoute, st.fillLayerChannel) || activity.state.voiceBusy) && position >= 5) {
                        spinner = activity.deviceSpinner;
                        int dev = activity.state.arrangement.deviceIndex;
                        int pos = dev + activity.state.arrangement.deviceBank * 5;
                        spinner.setSelection(pos);
                        activity.showAlert("aria, syncopation - voice !", "");
                        return;
                    }
                    // This splits the position back into index and bank. Position 7 gives index 7
                    // % 5 = 2 and bank 7 / 5 = 1.
                    activity.state.arrangement.deviceIndex = position % 5;
                    activity.state.arrangement.deviceBank = position / 5;
                }
                return;
            case 4:
                activity.state.inputChannel = position;
                return;
            case 5:
                activity.state.outputChannel = position;
                return;
            case 6:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.leadRouteSpinner.setSelection(activity.state.leadRoute);
                } else {
                    activity.state.leadRoute = position;
                    activity.refreshControls();
                }
                return;
            case 7:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.leadModeSpinner.setSelection(activity.state.leadMode);
                } else {
                    // recalculate runs first so that lastModeType matches the current leadMode and
                    // not a value left over from earlier.
                    activity.state.recalculate();
                    int lastModeType = activity.state.modeType;
                    int lastMode = activity.state.leadMode;
                    activity.state.leadMode = position;
                    // The second recalculate gives the modeType of the new leadMode, which the
                    // conflict check and the fill handling below need.
                    activity.state.recalculate();
                    ControllerState st1 = activity.state;
                    // The conflict check runs only when deviceBank > 0. With bank 0 any lead mode
                    // is accepted.
                    if ((st1.arrangement.deviceBank > 0) && (activity.state.voiceBusy || (ControllerState.hasVoiceConflict(st1.arrangement.voicing, st1.fillLayerRoute, st1.splitRoute, st1.fillSplitRoute, st1.modeType,  st1.voiceRoute, st1.fillLayerChannel)))) {
                        activity.state.leadMode = lastMode;
                        activity.leadModeSpinner.setSelection(lastMode);
                        // Recalculates after the restore so the derived fields match the leadMode
                        // that was put back.
                        activity.state.recalculate();
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        st1 = activity.state;
                        // Mode type 2 has no fill mode: remember it and disable the spinner.
                        if (st1.modeType == 2) {
                            // fillMode is saved only on entry into mode type 2. Otherwise a second
                            // selection inside type 2 would overwrite the saved value with 0.
                            if (lastModeType != 2) {
                                activity.state.savedFillMode = activity.state.fillMode;
                                activity.state.fillMode = 0;
                                activity.fillModeSpinner.setEnabled(false);
                            }
                        } else {
                            // Leaving type 2 restores the saved fill mode. Case 13 keeps
                            // savedFillMode current outside type 2, so this is the user's last
                            // choice.
                            activity.state.fillMode = activity.state.savedFillMode;
                            activity.fillModeSpinner.setEnabled(true);
                        }
                        // Runs on both paths so the fill spinner always shows state.fillMode.
                        activity.fillModeSpinner.setSelection(activity.state.fillMode);
                    }
                    // Runs whether the new lead mode was accepted or refused.
                    activity.refreshControls();
                }
                return;
            case 8:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillRouteSpinner.setSelection(activity.state.fillRoute);
                } else {
                    activity.state.fillRoute = position;
                    activity.refreshControls();
                }
                return;
            case 9:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.splitRouteSpinner.setSelection(activity.state.splitRoute);
                } else {
                    st = activity.state;
                    // The candidate position is checked in place of splitRoute. With bank > 0,
                    // position 1 is also refused while leadMode is 6 and voiceRoute is 2.
                    if ((st.arrangement.deviceBank > 0) && (((position == 1) && (st.leadMode == 6) && (st.voiceRoute == 2)) || (ControllerState.hasVoiceConflict(st.arrangement.voicing, st.fillLayerRoute, position, st.fillSplitRoute, st.modeType, st.voiceRoute, st.fillLayerChannel)))) {
                        activity.splitRouteSpinner.setSelection(activity.state.splitRoute);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.splitRoute = position;
                    }
                }
                // Runs whether the change was locked, refused or accepted.
                activity.refreshControls();
                return;
            case 10:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.layerRouteSpinner.setSelection(activity.state.layerRoute);
                } else {
                    activity.state.layerRoute = position;
                }
                // Runs even when the lock kept the old route.
                activity.refreshControls();
                return;
            case 11:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillSplitRouteSpinner.setSelection(activity.state.fillSplitRoute);
                } else {
                    st = activity.state;
                    // The candidate position is checked in place of fillSplitRoute. The check
                    // applies only when deviceBank > 0.
                    if ((st.arrangement.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.arrangement.voicing, st.fillLayerRoute, st.splitRoute, position, st.modeType, st.voiceRoute, st.fillLayerChannel))) {
                        activity.fillSplitRouteSpinner.setSelection(activity.state.fillSplitRoute);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.fillSplitRoute = position;
                        // Only positions 0 and 1 change which channel spinner is shown. Other
                        // positions leave visibility as it was.
                        if (position == 0) {
                            activity.leadChannelSpinner.setVisibility(View.VISIBLE);
                            activity.splitChannelSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.leadChannelSpinner.setVisibility(View.GONE);
                            activity.splitChannelSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            case 12:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.voiceRouteSpinner.setSelection(activity.state.voiceRoute);
                } else {
                    st = activity.state;
                    // With bank > 0, voice route 2 is always refused, conflict or not.
                    if ((st.arrangement.deviceBank > 0) && ((position == 2) || (ControllerState.hasVoiceConflict(st.arrangement.voicing, st.fillLayerRoute, st.splitRoute, st.fillSplitRoute, st.modeType, position, st.fillLayerChannel)))) {
                        activity.voiceRouteSpinner.setSelection(activity.state.voiceRoute);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.voiceRoute = position;
                        // Exactly one of the lead, split and layer channel spinners is shown for
                        // positions 0 to 2. Other positions change nothing.
                        if (position == 0) {
                            activity.leadChannelSpinner.setVisibility(View.VISIBLE);
                            activity.splitChannelSpinner.setVisibility(View.GONE);
                            activity.layerChannelSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.leadChannelSpinner.setVisibility(View.GONE);
                            activity.splitChannelSpinner.setVisibility(View.VISIBLE);
                            activity.layerChannelSpinner.setVisibility(View.GONE);
                        } else if (position == 2) {
                            activity.leadChannelSpinner.setVisibility(View.GONE);
                            activity.splitChannelSpinner.setVisibility(View.GONE);
                            activity.layerChannelSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                    activity.refreshControls();
                }
                return;
            case 13:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillModeSpinner.setSelection(activity.state.fillMode);
                } else {
                    activity.state.fillMode = position;
                    activity.state.recalculate();
                    // Selections made in mode type 2 are not saved, so case 7 can restore the last
                    // choice made outside it.
                    if (activity.state.modeType != 2) {
                        activity.state.savedFillMode = activity.state.fillMode;
                    }
                    // Only fill modes 0 and 1 switch channel spinners. Other values leave
                    // visibility unchanged.
                    switch (activity.state.fillMode) {
                        case 0:
                            activity.layerChannelSpinner.setVisibility(View.VISIBLE);
                            activity.fillSplitChannelSpinner.setVisibility(View.GONE);
                            return;
                        case 1:
                            activity.layerChannelSpinner.setVisibility(View.GONE);
                            activity.fillSplitChannelSpinner.setVisibility(View.VISIBLE);
                            return;
                    }

                }
                return;
            case 14:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillLayerRouteSpinner.setSelection(activity.state.fillLayerRoute);
                } else {
                    st = activity.state;
                    // The candidate route is checked in place of fillLayerRoute, and only when
                    // deviceBank > 0.
                    if ((st.arrangement.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.arrangement.voicing, position, st.splitRoute, st.fillSplitRoute, st.modeType, st.voiceRoute, st.fillLayerChannel))) {
                        activity.fillLayerRouteSpinner.setSelection(activity.state.fillLayerRoute);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.fillLayerRoute = position;

                        if (position == 0) {
                            activity.fillLayerChannelSpinner.setVisibility(View.VISIBLE);
                            activity.fillLayerAltChannelSpinner.setVisibility(View.GONE);
                        } else if (position == 1) {
                            activity.fillLayerChannelSpinner.setVisibility(View.GONE);
                            activity.fillLayerAltChannelSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            case 15:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.leadChannelSpinner.setSelection(activity.state.leadChannel);
                } else {
                    activity.state.leadChannel = position;
                }
                return;
            case 16:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.splitChannelSpinner.setSelection(activity.state.splitChannel);
                } else {
                    activity.state.splitChannel = position;
                }
                return;
            case 17:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillSplitChannelSpinner.setSelection(activity.state.fillSplitChannel);
                } else {
                    activity.state.fillSplitChannel = position;
                }
                return;
            case 18:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.layerChannelSpinner.setSelection(activity.state.layerChannel);
                } else {
                    activity.state.layerChannel = position;
                }
                return;
            case 19:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillLayerChannelSpinner.setSelection(activity.state.fillLayerChannel);
                } else {
                    st = activity.state;
                    // The candidate channel is checked in place of fillLayerChannel, and only when
                    // deviceBank > 0.
                    if ((st.arrangement.deviceBank > 0) && (ControllerState.hasVoiceConflict(st.arrangement.voicing, st.fillLayerRoute, st.splitRoute, st.fillSplitRoute, st.modeType, st.voiceRoute, position))) {
                        activity.fillLayerChannelSpinner.setSelection(activity.state.fillLayerChannel);
                        activity.showAlert("aria, syncopation - voice !", "");
                    } else {
                        activity.state.fillLayerChannel = position;
                    }
                }
                return;
            case 20:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.fillLayerAltChannelSpinner.setSelection(activity.state.fillLayerAltChannel);
                } else {
                    activity.state.fillLayerAltChannel = position;
                }
                return;
            case 21:
                // This input channel and the one in case 4 are stored even while the lock is held.
                // There is no revert.
                activity.state.altInputChannel = position;
                return;
            case 22:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.altOutputChannelSpinner.setSelection(activity.state.altOutputChannel);
                } else {
                    activity.state.altOutputChannel = position;
                }
                return;
            case 23:
                int firstHand = activity.state.arrangement.firstHand;
                int oldSecondHandValue = activity.state.arrangement.secondHand;
                activity.checkChordChanges();
                boolean secondHandUnlocked = !activity.state.sequencerLock.isLocked();
                if (secondHandUnlocked) {
                    activity.setRouting(firstHand, position);
                } else {
                    activity.showModeInfo();
                }
                if (secondHandUnlocked) {
                    activity.state.arrangement.secondHand = position;
                } else {
                    activity.state.arrangement.secondHand = oldSecondHandValue;
                    activity.secondHandSpinner.setSelection(oldSecondHandValue);
                }
                return;
            case 24:
                // Position 0 turns on the first hand only, 1 the second only, and 2 both. Any
                // other position turns both off.
                activity.state.arrangement.firstChordOn = (position == 0) || (position == 2);
                activity.state.arrangement.secondChordOn = (position == 1) || (position == 2);
                activity.refreshControls();
                return;
            case 25:
                if (activity.state.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    // accidentals is stored as a bit value and the spinner works in indexes, so
                    // each direction is converted.
                    int bms = ChordState.bitToIndex(activity.state.arrangement.accidentals);
                    activity.accidentalsSpinner.setSelection(bms);
                } else {
                    activity.state.arrangement.accidentals = ChordState.indexToBit(position);
                }
                return;
            case 26:
                // handSettings is indexed as [set][hand][field]. Here field 5 is the scale and
                // field 1 is the value the labels are indexed by. classifyIndex(activeSet) picks
                // the set.
                int prevScale = activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][5];
                // -1 marks an unset scale: reset it in both sets.
                if (activity.state.handSettings[1][1][5] == -1) {
                    activity.state.handSettings[0][0][5] = 0;
                    activity.state.handSettings[0][1][5] = 0;
                    activity.state.handSettings[1][0][5] = 0;
                    activity.state.handSettings[1][1][5] = 0;
                    activity.scaleSpinner.setSelection(0);
                } else if ((position == 4 && ((activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][1] > 5) || (activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][1] > 5))) ||
                        (ChordState.isFirstGroup(position) && ((activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][1] > 6) || (activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][1] > 6)))
                        ) {
                    // Scale 4 allows field 1 up to 5 in both hands. Scales in the first group
                    // allow it up to 6. Otherwise the spinner is moved back.
                    activity.showAlert("mode - scale !", "");
                    activity.scaleSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][5]);
                } else {
                    // classifyIndex gets the other set number: 2 when activeSet is 1, else 1.
                    // Unless dynamics are enabled, the other set's scale cannot be chosen, and the
                    // spinner goes back with no alert.
                    if (position == activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet == 1 ? 2 : 1)][1][5] && (!activity.isDynamicsEnabled())) {
                        activity.scaleSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][5]);
                        return;
                    }
                    // Both hands of the active set always share one scale.
                    activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][5] = position;
                    activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][5] = position;
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                    // Routing is reapplied with the current hands so that the new scale takes
                    // effect.
                    activity.setRouting(activity.state.arrangement.firstHand, activity.state.arrangement.secondHand);

                    // First-group scales label each hand with MODE_NAMES. All other scales use
                    // ROMAN_NUMERALS. Both are indexed by field 1.
                    if (ChordState.isFirstGroup(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][5])) {
                        activity.firstHandLabel.setText((ChordState.MODE_NAMES[activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][1]]));
                        activity.secondHandLabel.setText((ChordState.MODE_NAMES[activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][1]]));
                    } else {
                        activity.firstHandLabel.setText(ChordState.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][1]]);
                        activity.secondHandLabel.setText((ChordState.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][1]]));
                    }
                }
                return;
            case 27:
                // Field 2 is the motif and hand 0 is the first hand. When it is -1, the first-hand
                // motif is reset to 0 in both sets and the selection is ignored.
                if (activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][2] == -1) {
                    activity.state.handSettings[0][0][2] = 0;
                    activity.state.handSettings[1][0][2] = 0;
                    activity.firstMotifSpinner.setSelection(0);
                } else if (position == activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet == 1 ? 2 : 1)][0][2] && (!activity.isDynamicsEnabled())) {
                    activity.firstMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][2]);
                }
                else {
                    // The two hands of a set may not both have a motif from the middle group.
                    if (ChordState.isMiddleGroup(position) && ChordState.isMiddleGroup(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][2])) {
                        activity.showAlert("motif - hand !", "");
                        activity.firstMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][2]);
                    } else {
                        // A motif outside the middle group resets field 3 when that field is above
                        // 1. The seek bar then shows the new value.
                        if (!ChordState.isMiddleGroup(position) && activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][3] > 1) {
                            if (activity.state.handSettings[1][0][3] == -1) {
                                activity.state.handSettings[0][0][3] = 1;
                                activity.state.handSettings[1][0][3] = 1;
                            } else
                                activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][3] = 0;
                            activity.seekA0.setProgress(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][3]);
                            activity.seekA0.invalidate();
                        }
                        // While set 1 still holds -1, the motif goes into both sets and
                        // checkChordChanges is skipped.
                        if (activity.state.handSettings[1][0][2] == -1) {
                            activity.state.handSettings[0][0][2] = position;
                            activity.state.handSettings[1][0][2] = position;
                        } else {
                            activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][2] = position;
                            if (activity.isDynamicsEnabled())
                                activity.checkChordChanges();
                        }
                    }
                }
                return;
            default:
                // This branch serves the second-hand motif (hand 1) for controlId 28 and any other
                // unlisted id. The rules are the same as in case 27, with the hands swapped.
                if (activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][2] == -1) {
                    activity.state.handSettings[0][1][2] = 0;
                    activity.state.handSettings[1][1][2] = 0;
                    activity.secondMotifSpinner.setSelection(0);
                } else if (position == activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet == 1 ? 2 : 1)][1][2] && (!activity.isDynamicsEnabled())) {
                    activity.secondMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][2]);
                } else {
                    if (ChordState.isMiddleGroup(position) && ChordState.isMiddleGroup(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][0][2])) {
                        activity.showAlert("motif - hand !", "");
                        activity.secondMotifSpinner.setSelection(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][2]);
                    } else {
                        if (!ChordState.isMiddleGroup(position) && activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][3] > 1) {
                            if (activity.state.handSettings[1][1][3] == -1) {
                                activity.state.handSettings[0][1][3] = 1;
                                activity.state.handSettings[1][1][3] = 1;
                            } else
                                activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][3] = 1;
                            activity.seekF0.setProgress(activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][3]);
                            activity.seekF0.invalidate();
                        }
                        if (activity.state.handSettings[1][1][2] == -1) {
                            activity.state.handSettings[0][1][2] = position;
                            activity.state.handSettings[1][1][2] = position;
                        } else {
                            activity.state.handSettings[ChannelIndex.classifyIndex(activity.state.activeSet)][1][2] = position;
                            if (activity.isDynamicsEnabled())
                                activity.checkChordChanges();
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }
}
