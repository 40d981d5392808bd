package app.control;

import android.widget.SeekBar;

import com.dratalio.USBMIDIConnect.MainActivity;
import com.dratalio.USBMIDIConnect.R;
import util.ChannelIndex;

/**
 * Routes one seek bar's changes into the shared controller state. control selects the parameter
 * being edited. Values not matched by any case are handled as position.
 */
public final class ParamSeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Fixed at construction. It picks the branch taken in onProgressChanged for every change this
     * bar reports.
     */
    public final int control;
    public final MainActivity activity;

    public ParamSeekListener(MainActivity activity, int control) {
        this.control = control;
        this.activity = activity;
    }

    /**
     * Handles both user drags and programmatic setProgress calls. A programmatic call (fromUser
     * false) loads resource defaults into fields still holding the -1 "unset" marker and pushes
     * stored values back into the bar. A user call is checked first, then either stored or
     * rejected. A rejected value is undone by calling setProgress with the stored value. When that
     * differs from the current position, this method runs again with fromUser false, so labels and
     * dependent bars are refreshed from state.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // default sits before case 13 but still only catches unmatched values. Every case ends in
        // break, so there is no fall-through.
        switch (control) {
            case 3: {
                // While the sequencer lock is held, the gate stays at its stored value and the mode
                // info is shown. Gate has no -1 default path.
                if (ControllerState.sequencerLock.isLocked()) {
                    activity.gateSeek.setProgress(activity.state.pattern.gate);
                    activity.showModeInfo();
                } else {
                    activity.state.pattern.gate = progress;
                }
                // The label reads the bar rather than the state, so after a revert it shows the
                // restored position.
                activity.gateText.setText(String.format("%d", activity.gateSeek.getProgress()));
                activity.refreshControls();
                break;
            }

            case 2: {
                // Programmatic changes never store progress here. They only replace a -1 velocity
                // with the resource default, so the label always shows stored state.
                if (!fromUser) {
                    if (activity.state.pattern.velocity == -1)
                        activity.state.pattern.velocity = activity.getResources().getInteger(R.integer.pattern_velocity);
                } else if (ControllerState.sequencerLock.isLocked()) {
                    activity.showModeInfo();
                    activity.velocitySeek.setProgress(activity.state.pattern.velocity);
                } else
                    activity.state.pattern.velocity = progress;
                activity.velocityText.setText(String.format("%d", activity.state.pattern.velocity));
                break;
            }

            case 0: {
                if (!fromUser) {
                    // The tempo index and its middle BPM are defaulted together, so tempo is
                    // never left unset once the index is known.
                    if (activity.state.pattern.tempoIndex == -1) {
                        activity.state.pattern.tempoIndex = activity.getResources().getInteger(R.integer.pattern_tempo);
                        activity.state.pattern.tempo = MusicTables.TEMPO_MID_BPM[activity.state.pattern.tempoIndex];
                    }
                    activity.tempoSeek.setProgress(activity.state.pattern.tempoIndex);
                } else {
                    // With interface type 3 while the sequencer lock is held, tempo indexes above 19 are refused and the
                    // bar snaps back.
                    if ((progress > 19) && (activity.state.interfaceType == 3) && (ControllerState.sequencerLock.isLocked()))
                        activity.tempoSeek.setProgress(activity.state.pattern.tempoIndex);
                    else {
                        activity.state.pattern.tempoIndex = progress;
                        activity.state.pattern.tempo = MusicTables.TEMPO_MID_BPM[progress];
                    }
                }
                // The fine-range bar spans the low-to-high BPM of the chosen index and is centred
                // on the middle BPM. For example, low 60, mid 72 and high 80 give max 20 and
                // progress 12. Because this call is programmatic, case 1 ignores it and tempo
                // stays at the middle value set above.
                activity.rangeSeek.setMax(MusicTables.TEMPO_HIGH_BPM[activity.state.pattern.tempoIndex] - MusicTables.TEMPO_LOW_BPM[activity.state.pattern.tempoIndex]);
                activity.rangeSeek.setProgress(MusicTables.TEMPO_MID_BPM[activity.state.pattern.tempoIndex] - MusicTables.TEMPO_LOW_BPM[activity.state.pattern.tempoIndex]);
                activity.tempoNameText.setText(MusicTables.TEMPO_MARKINGS[activity.state.pattern.tempoIndex]);
                activity.tempoValueText.setText(String.format("%d", MusicTables.TEMPO_MID_BPM[activity.state.pattern.tempoIndex]));
                break;
            }

            case 1: {
                // Only user drags set the BPM, as low BPM plus offset. With low 60 and progress 12
                // this gives 72. Programmatic moves from case 0 are skipped.
                if (fromUser) {
                    activity.tempoValueText.setText(String.format("%d", MusicTables.TEMPO_LOW_BPM[activity.state.pattern.tempoIndex] + progress));
                    activity.state.pattern.tempo = MusicTables.TEMPO_LOW_BPM[activity.state.pattern.tempoIndex] + progress;
                }
                break;
            }

            default: {
                // A -1 position is replaced by the default, which is also recorded as startPosition.
                // Any other call stores progress directly.
                if (!fromUser && activity.state.pattern.position == -1) {
                    activity.state.pattern.position = activity.getResources().getInteger(R.integer.pattern_position);
                    activity.state.startPosition = activity.state.pattern.position;
                    activity.positionSeek.setProgress(activity.state.pattern.position);
                } else {
                    activity.state.pattern.position = progress;
                }
                // Position is stored from 0 but shown from 1.
                activity.positionText.setText("" + (activity.state.pattern.position + 1));
                // While the sequencer lock is held, a user change also flags a pending refresh and chord
                // update.
                if (fromUser && ControllerState.sequencerLock.isLocked()) {
                    activity.state.pendingRefresh = true;
                    activity.state.pendingChords = true;
                }
                break;
            }

            case 13: {
                if (!fromUser) {
                    if (activity.state.pattern.sequence == -1)
                        activity.state.pattern.sequence = activity.getResources().getInteger(R.integer.pattern_sequence);
                    activity.sequenceSeek.setProgress(activity.state.pattern.sequence);
                } else if (progress == 0 && activity.state.interfaceType == 3 && !activity.state.proAudio && !activity.state.lowLatencyAudio) {
                    activity.state.pattern.sequence = 1;
                    activity.sequenceSeek.setProgress(1);
                    activity.sequenceRaised = true;
                } else {
                    activity.state.pattern.sequence = progress;
                    activity.sequenceRaised = false;
                }
                activity.sequenceText.setText(activity.state.pattern.sequence + "");
                break;
            }

            case 4: {
                if (!fromUser) {
                    // Only setting index 1 is tested for the -1 marker, but both settings are
                    // defaulted together. The same pattern holds in every per-hand case below.
                    if (activity.state.handSettings[1][0][3] == -1) {
                        activity.state.handSettings[0][0][3] = activity.getResources().getInteger(R.integer.param_duration);
                        activity.state.handSettings[1][0][3] = activity.getResources().getInteger(R.integer.param_duration);
                    }
                    // handSettings is indexed by setting index, then hand (0 for the left row of
                    // bars, 1 for the right), then field. Here field 3 is the duration.
                    activity.leftDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][3]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.leftDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3]);
                } else {
                    // alert if not allowed
                    if (((progress > 1) && !MusicTables.isMiddleGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][2]))
                            || (progress > 3)) {
                        // Durations above 3 are always refused. Durations 2 and 3 are allowed only
                        // when field 2 of the same hand is in the middle group. So stored values
                        // stay within 0..3.
                        activity.showAlert("duration - motif !", "");
                        activity.leftDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3] = progress;
                        if (activity.isDynamicsEnabled())
                            activity.checkChordChanges();
                    }
                }
                // The stored duration is used as an index into NOTE_VALUES.
                activity.leftDurationText.setText(MusicTables.NOTE_VALUES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][3]]);
                break;
            }

            case 5: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][0][4] == -1) {
                        activity.state.handSettings[0][0][4] = activity.getResources().getInteger(R.integer.param_dynamics);
                        activity.state.handSettings[1][0][4] = activity.getResources().getInteger(R.integer.param_dynamics);
                    }
                    activity.leftDynamicsSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][4]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][4]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.leftDynamicsSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][4]);
                } else {
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][4] = progress;
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                }
                // The dynamics is shown as ten times the stored value, so 3 displays "30".
                activity.leftDynamicsText.setText("" + activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][4] * 10);
                break;
            }

            case 6: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][0][7] == -1 && !fromUser) {
                        activity.state.handSettings[0][0][7] = activity.getResources().getInteger(R.integer.param_left_octave);
                        activity.state.handSettings[1][0][7] = activity.getResources().getInteger(R.integer.param_left_octave);
                    }
                    activity.leftOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][7]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.leftOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7]);
                } else if ((progress != 0) && (progress < 5)
                        && (((activity.state.handSettings[0][0][1] <= activity.state.handSettings[0][1][1]) && (activity.state.handSettings[1][0][1] <= activity.state.handSettings[1][1][1]))
                            || (progress != 4) || (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7] != 5))) {
                    // The left octave is accepted only in 1..4. Octave 4 is refused when this
                    // setting's right octave is 5 and either setting has its left mode above its
                    // right mode. This keeps the two octaves from touching while the modes are
                    // inverted.
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7] = progress;
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                } else {
                    activity.showAlert("octave - mode !", "");
                    activity.leftOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7]);
                }
                // The label shows the stored octave minus one, so 4 displays "C 3".
                activity.leftOctaveText.setText("C " + (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7] - 1));
                break;
            }

            case 7: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][0][6] == -1) {
                        activity.state.handSettings[0][0][6] = activity.getResources().getInteger(R.integer.param_key);
                        activity.state.handSettings[0][1][6] = activity.getResources().getInteger(R.integer.param_key);
                        activity.state.handSettings[1][0][6] = activity.getResources().getInteger(R.integer.param_key);
                        activity.state.handSettings[1][1][6] = activity.getResources().getInteger(R.integer.param_key);
                    }
                    activity.keySeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6]);
                } else if (((activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7] * 12) + progress + 24) > 127) {  // right hand's note above the MIDI range
                    activity.showAlert("octave - mode !", "");
                    activity.keySeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6]);
                } else {
                    if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][6]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                        activity.keySeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6]);
                    } else {
                        // The key is written to both hand rows of the current setting, so both
                        // hands always share one key.
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6] = progress;
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][6] = progress;
                        if (activity.isDynamicsEnabled())
                            activity.checkChordChanges();
                    }
                    // The key label is updated only in this branch.
                    activity.keyText.setText(MusicTables.NOTE_NAMES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][6]]);
                }
                break;
            }

            case 8: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][0][1] == -1) {
                        activity.state.handSettings[0][0][1] = activity.getResources().getInteger(R.integer.param_mode);
                        activity.state.handSettings[1][0][1] = activity.getResources().getInteger(R.integer.param_mode);
                    }
                    activity.leftModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][0][1]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.leftModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]);
                } else if ((((activity.state.handSettings[0][1][7] == 5) && (activity.state.handSettings[0][0][7] == 4)) || ((activity.state.handSettings[1][1][7] == 5) && (activity.state.handSettings[1][0][7] == 4)))
                        && (progress > activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1])) {
                    // Refused when either setting has left octave 4 and right octave 5, and the
                    // new left mode would exceed this setting's right mode.
                    activity.showAlert("octave - mode !", "");
                    activity.leftModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]);
                } else if (MusicTables.isFirstGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5])) {
                    if (progress > 6) {
                        activity.showAlert("mode - scale !", "");
                        activity.leftModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1] = progress;
                        if (activity.isDynamicsEnabled())
                            activity.checkChordChanges();
                        // Routing is reapplied with the pattern's current source and target after
                        // every accepted mode change.
                        activity.setRouting(activity.state.pattern.chordRoute, activity.state.pattern.monoRoute);
                    }
                } else {
                    // Outside the first group, a field 5 value of 4 limits the mode to 0..5.
                    if ((progress > 5) && (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5] == 4)) {
                        activity.showAlert("mode - scale !", "");
                        activity.leftModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1] = progress;
                        activity.setRouting(activity.state.pattern.chordRoute, activity.state.pattern.monoRoute);
                        activity.leftModeText.setText(MusicTables.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]]);
                    }
                }
                // The label is rebuilt from stored state on every path, so rejected values never
                // show.
                if (MusicTables.isFirstGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][5]))
                    activity.leftModeText.setText(MusicTables.MODE_NAMES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]]);
                else
                    activity.leftModeText.setText(MusicTables.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1]]);
                break;
            }

            case 9: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][1][3] == -1) {
                        activity.state.handSettings[0][1][3] = activity.getResources().getInteger(R.integer.param_duration);
                        activity.state.handSettings[1][1][3] = activity.getResources().getInteger(R.integer.param_duration);
                    }
                    activity.rightDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][3]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.rightDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3]);
                } else {
                    // alert if not allowed
                    if ((((progress > 1) && !MusicTables.isMiddleGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][2])) && !(activity.state.keyLock))
                            || (progress > 3)) {
                        // Same duration rule as the left hand, except that key lock lifts the
                        // limit on values 2 and 3. Values above 3 are still refused.
                        activity.showAlert("duration - motif !", "");
                        activity.rightDurationSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3] = progress;
                        if (activity.isDynamicsEnabled())
                            activity.checkChordChanges();
                    }
                }
                activity.rightDurationText.setText(MusicTables.NOTE_VALUES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][3]]);
                break;
            }

            case 10: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][1][4] == -1) {
                        activity.state.handSettings[0][1][4] = activity.getResources().getInteger(R.integer.param_dynamics);
                        activity.state.handSettings[1][1][4] = activity.getResources().getInteger(R.integer.param_dynamics);
                    }
                    activity.rightDynamicsSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][4]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][4]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.rightDynamicsSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][4]);
                } else {
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][4] = progress;
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                }
                activity.rightDynamicsText.setText("" + activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][4] * 10);
                break;
            }

            case 11: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][1][7] == -1) {
                        activity.state.handSettings[0][1][7] = activity.getResources().getInteger(R.integer.param_right_octave);
                        activity.state.handSettings[1][1][7] = activity.getResources().getInteger(R.integer.param_right_octave);
                    }
                    activity.rightOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][7]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.rightOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7]);
                } else if ((((progress * 12) + activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][6] + 24) <= 127) && (progress > 4)
                        && (((activity.state.handSettings[0][0][1] <= activity.state.handSettings[0][1][1]) && (activity.state.handSettings[1][0][1] <= activity.state.handSettings[1][1][1]))
                            || (progress != 5) || (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][7] != 4))) {
                    // The right octave must be above 4 and keep the note within MIDI range
                    // (octave * 12 + key + 24 <= 127). For example, 8 with key 7 gives 127 and
                    // is accepted, but 8 with key 11 gives 131 and is refused. Octave 5 is also
                    // refused when the left octave is 4 and either setting has its modes inverted.
                    activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7] = progress;
                    if (activity.isDynamicsEnabled())
                        activity.checkChordChanges();
                } else {
                    activity.showAlert("octave - mode !", "");
                    activity.rightOctaveSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7]);
                }
                // Same display offset as the left octave, so 6 displays "C 5".
                activity.rightOctaveText.setText("C " + (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][7] - 1));
                break;
            }

            case 12: {
                if (!fromUser) {
                    if (activity.state.handSettings[1][1][1] == -1) {
                        activity.state.handSettings[0][1][1] = activity.getResources().getInteger(R.integer.param_mode);
                        activity.state.handSettings[1][1][1] = activity.getResources().getInteger(R.integer.param_mode);
                    }
                    activity.rightModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]);
                } else if ((progress == activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode == 1 ? 2 : 1)][1][1]) && !activity.isDynamicsEnabled()) {  // same value as the other setting
                    activity.rightModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]);
                } else if ((((activity.state.handSettings[0][0][7] == 4) && (activity.state.handSettings[0][1][7] == 5)) || ((activity.state.handSettings[1][0][7] == 4) && (activity.state.handSettings[1][1][7] == 5)))
                        && (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][0][1] > progress)) {
                    // This mirrors the left-hand rule. With adjacent octaves 4 and 5 on either
                    // setting, the right mode may not drop below this setting's left mode.
                    activity.showAlert("octave - mode !", "");
                    activity.rightModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]);
                } else if (MusicTables.isFirstGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][5])) {
                    if (progress > 6) {
                        activity.showAlert("mode - scale !", "");
                        activity.rightModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1] = progress;
                        activity.setRouting(activity.state.pattern.chordRoute, activity.state.pattern.monoRoute);
                    }
                } else {
                    if ((progress > 5) && (activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][5] == 4)) {
                        activity.showAlert("mode - scale !", "");
                        activity.rightModeSeek.setProgress(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]);
                    } else {
                        activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1] = progress;
                        if (activity.isDynamicsEnabled())
                            activity.checkChordChanges();
                        activity.setRouting(activity.state.pattern.chordRoute, activity.state.pattern.monoRoute);
                    }
                }
                // Rebuilt from stored state on every path, with the same naming rule as the left
                // hand.
                if (MusicTables.isFirstGroup(activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][5]))
                    activity.rightModeText.setText(MusicTables.MODE_NAMES[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]]);
                else
                    activity.rightModeText.setText(MusicTables.ROMAN_NUMERALS[activity.state.handSettings[ChannelIndex.indexOf(activity.state.mode)][1][1]]);
                break;
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
