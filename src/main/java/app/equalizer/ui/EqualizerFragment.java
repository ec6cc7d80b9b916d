/*
 * Shows an equalizer screen (band sliders, a preset picker, a bass-boost slider and a save-preset
 * button) driven by a state Bundle that comes from AudioMediaService through MediaBrowserCompat
 * custom actions. onStart connects the browser. Once it is connected, the first
 * "get_eq_state_action" reply creates the MediaControllerCompat, stores the Bundle in eqState and
 * rebuilds every control through applyEqState. Later user changes and refetches go through
 * sendAction, whose replies replace eqState and update the existing views in place through
 * refreshFromState. The enabled flag lives in the activity-scoped EqualizerViewModel, whose
 * observers toggle the controls and ask for fresh state. Saving a preset runs through
 * requestProfiles, showSavePresetDialog, SaveDialogShowListener and SaveClickListener.
 */
package app.equalizer.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaclient.model.EqualizerViewModel;
import com.nornerel.rmusicplayer.mediaclient.ui.EqualizerPagerFragment;
import com.nornerel.rmusicplayer.mediaclient.ui.PlaybackControlsViewModel;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.nornerel.rmusicplayer.mediaservice.playback.EqualizerStateManager;
import com.nornerel.rmusicplayer.mediaservice.playback.LifecycleControllerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EqualizerFragment extends Fragment {

    /**
     * One inflated band view per band, in band order; syncBandLevels relies on list index i being
     * band i. The list is cleared on every rebuild and in onStop.
     */
    private List<View> bandViews = new ArrayList<>();
    /**
     * Last state Bundle received from the service, null until the first reply; each reader of it
     * returns early while it is null.
     */
    private Bundle eqState;
    private EqualizerViewModel viewModel;
    private PlaybackControlsViewModel controlsViewModel;
    private ViewGroup presetPicker;
    private ImageView savePresetButton, presetsButton;
    private SeekBar bassBoostBar;
    private LinearLayout bandContainer;
    private TextView bassBoostLabel, presetNameView;
    private ProgressBar progressBar;
    private MediaControllerCompat mediaController;
    /**
     * Created in onStart and set back to null in onStop; sendAction and requestProfiles do nothing
     * while it is null or not connected.
     */
    private MediaBrowserCompat mediaBrowser;

    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            MediaBrowserCompat.CustomActionCallback eqStateCallback = new MediaBrowserCompat.CustomActionCallback() {
                @Override
                public void onResult(String action, Bundle extras, Bundle resultData) {
                    // The reply can arrive after the fragment has left its activity, and without
                    // one there is nothing to build the controller or the views with.
                    if (getContext() == null||getActivity() == null) {
                        return;
                    }
                    mediaController = new MediaControllerCompat(getActivity(), mediaBrowser.getSessionToken());
                    // The controller is created only after connecting, because it needs the
                    // browser's session token; its callback is removed again in onStop.
                    mediaController.registerCallback(mediaControllerCallback);
                    setEqState(resultData);
                    applyEqState();
                }
            };
            // This first request goes straight through mediaBrowser rather than sendAction, so its
            // reply takes the applyEqState path that builds the band views, while sendAction
            // replies only refresh views that already exist.
            mediaBrowser.sendCustomAction("get_eq_state_action", null, eqStateCallback);
        }
    };

    private final MediaControllerCompat.Callback mediaControllerCallback = new LifecycleControllerCallback(getLifecycle()) {
        @Override
        public void onSessionEvent(String event, Bundle extras) {
            switch (event) {
                case "eq_profile_deleted_session_event":
                case "eq_profile_updated_session_event":
                    // Deleted and updated profiles only refetch the state; the reply goes through
                    // sendAction's callback into refreshFromState.
                    sendAction("get_eq_state_action", null);
                    break;
                case "eq_profile_saved_session_event":
                    // The save is over: the pager swipes again (SaveClickListener stopped it).
                    if (getParentFragment() instanceof EqualizerPagerFragment) {
                        ((EqualizerPagerFragment) getParentFragment()).setPagingEnabled(true);
                    }
                    // A saved event with no extras is treated as a failed save: the error toast is
                    // shown and no state is fetched.
                    if (extras == null) {
                        showPresetError();
                        break;
                    }
                    String presetName = extras.getString(EqualizerStateManager.EQ_PROFILE_NAME_KEY);
                    // The view model hears of the save only when the event carries the profile
                    // name.
                    if (presetName != null && viewModel != null) {
                        viewModel.onProfileSaved(presetName);
                    }
                    sendAction("get_eq_state_action", null);
                    break;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {

        }
    };

    /**
     * Rebuilds all controls from eqState: it installs the preset dialog, recreates one band view
     * per center frequency, applies the enabled flag and sets the bass bar. Bundle.getShort
     * returns 0 for a missing key, so absent level limits or bass strength read as 0.
     */
    private void applyEqState() {
        if (getContext() == null) {
            return;
        }
        if (eqState == null) {
            return;
        }
        short[] levels = eqState.getShortArray(EqualizerStateManager.BAND_AMPLITUDES_KEY);
        ArrayList<Integer> frequencies = eqState.getIntegerArrayList(EqualizerStateManager.CENTER_FREQS_KEY);
        short maxEqLevel = eqState.getShort(EqualizerStateManager.MAX_EQ_LEVEL_KEY);
        short minEqLevel = eqState.getShort(EqualizerStateManager.MIN_EQ_LEVEL_KEY);
        ArrayList<String> presets = eqState.getStringArrayList(EqualizerStateManager.PRESET_NAMES_KEY);
        short bassStrength = eqState.getShort(EqualizerStateManager.BASS_BOOST_STRENGTH_KEY);
        // With no preset names, no new picker listener is installed and any earlier one stays in
        // place.
        if (presets != null && !presets.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.preset_list_item, R.id.preset_name, presets);
            presetPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) {
                        return;
                    }
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.presets_title))
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle args = new Bundle();
                                    // which is the clicked row's position in presets and is sent
                                    // as a short preset index; the service's reply refreshes the
                                    // label and sliders.
                                    args.putShort(EqualizerStateManager.PRESET_INDEX_KEY, (short) which);
                                    sendAction("set_eq_preset_action", args);
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
        }
        // Old bands are removed first, so repeated calls don't stack duplicate band rows.
        bandContainer.removeAllViews();
        bandViews.clear();
        // Bands are built only when both arrays exist and have equal length. Otherwise bandViews
        // stays empty, and setControlsEnabled then skips all its per-control updates.
        if (frequencies != null && levels != null && frequencies.size() == levels.length) {
            for (int i = 0; i < frequencies.size(); i++) {
                View bandView = createBandView(
                        (short) i, levels[i], maxEqLevel, minEqLevel, frequencies.get(i), bandContainer
                );
                bandViews.add(bandView);
            }
        }
        // A LiveData value that has never been set reads as null, which is treated as disabled.
        Boolean isEnabled = viewModel.getEqualizerEnabled().getValue();
        if (isEnabled != null) {
            setControlsEnabled(isEnabled);
        } else {
            setControlsEnabled(false);
        }
        // Progress is the raw strength against the bar maximum of 1000 set in onCreateView, so a
        // strength of 500 shows the bar half full.
        bassBoostBar.setProgress(bassStrength);
    }

    private void showLoadError() {
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        String errorMessage = getString(R.string.eq_profile_list_error);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private void showPresetError() {
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        String errorMessage = getString(R.string.eq_profile_save_error);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds and shows the save dialog. existingProfiles are the profile names returned by
     * "get_eq_profiles_action", and they decide whether the overwrite warning appears.
     */
    private void showSavePresetDialog(List<String> existingProfiles) {
        if (savePresetButton == null || progressBar == null || getContext() == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.save_profile_title);
        View saveDialogView = getLayoutInflater().inflate(R.layout.dialog_save_profile, null);
        dialogBuilder.setView(saveDialogView);

        EditText presetNameBox = saveDialogView.findViewById(R.id.profile_name_edit_text);
        presetNameBox.setHint(getString(R.string.eq_profile_name_hint));
        presetNameBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        TextView infoTv = saveDialogView.findViewById(R.id.info_text_view);

        // The positive button's click handling is replaced once the dialog is shown
        AlertDialog alertDialog = dialogBuilder.setPositiveButton(R.string.eq_dialog_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setNegativeButton(getString(R.string.eq_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();

        // On show, the Save button is disabled and its click handling becomes SaveClickListener,
        // which can keep the dialog open to ask for overwrite confirmation.
        alertDialog.setOnShowListener(new SaveDialogShowListener(
                this, alertDialog, presetNameBox, existingProfiles, infoTv));

        presetNameBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text drops back to the 14sp hint size and disables Save; any text switches
                // to 18sp and re-enables it.
                if(s.toString().isEmpty()) {
                    presetNameBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    presetNameBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    Button saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    // Restores the plain Save label in case SaveClickListener had switched it to
                    // the overwrite wording after a name clash.
                    if(!saveButton.getText().equals(getString(R.string.eq_dialog_save))) {
                        saveButton.setText(getString(R.string.eq_dialog_save));
                    }

                    if(!saveButton.isEnabled()) {
                        saveButton.setEnabled(true);
                    }
                }

                // Names are compared trimmed, so "Rock " matches an existing "Rock" and leaves any
                // overwrite warning visible; any other name hides the warning.
                if(existingProfiles.contains(s.toString().trim())) {
                    return;
                }

                if(infoTv.getVisibility() != View.INVISIBLE) {
                    infoTv.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        alertDialog.show();
    }

    /**
     * Moves the existing sliders to the levels in eqState without rebuilding them. Progress is
     * level minus minimum: with a minimum of -1500, a level of 300 gives progress 1800.
     */
    private void syncBandLevels() {
        if (eqState == null) {
            return;
        }
        short[] bandLevels = eqState.getShortArray(EqualizerStateManager.BAND_AMPLITUDES_KEY);
        short minLevel = eqState.getShort(EqualizerStateManager.MIN_EQ_LEVEL_KEY);
        // If the band count no longer matches, the sliders are left alone; only applyEqState
        // builds a new set of bands.
        if (bandLevels == null || bandLevels.length != bandViews.size()) {
            return;
        }
        for (short i = 0; i < bandLevels.length; ++i) {
            View bandView = bandViews.get(i);
            SeekBar seekBar = bandView.findViewById(R.id.band_amp_slider);
            // setProgress here reaches onProgressChanged with fromUser false, so the dB text
            // updates but no set_band_level_action is sent back.
            seekBar.setProgress(bandLevels[i] - minLevel);
        }
    }

    private void syncBassBoost() {
        if (eqState == null || bassBoostBar == null) {
            return;
        }
        short bassBoostStrength = eqState.getShort(EqualizerStateManager.BASS_BOOST_STRENGTH_KEY);
        bassBoostBar.setProgress(bassBoostStrength);
    }

    /**
     * Besides storing the Bundle, pushes the enabled flag into the shared view model, whose
     * observer in onCreate calls setControlsEnabled.
     */
    private void setEqState(Bundle eqState) {
        this.eqState = eqState;
        viewModel.setEqualizerEnabled(eqState.getBoolean(EqualizerStateManager.EQ_ENABLED_KEY));
    }

    /**
     * In-place update used for sendAction replies. It changes only the label, the slider positions
     * and the bass bar, never the set of bands.
     */
    private void refreshFromState() {
        if (getContext() == null) {
            return;
        }
        updatePresetLabel();
        syncBandLevels();
        syncBassBoost();
    }

    /**
     * A profile name in the state wins. Without one, the active profile is cleared and the label
     * comes from the preset list by index: index 2 shows the third name, and -1 shows the custom
     * text. Save is enabled only in the -1 case when HAS_MISSING_PRESET_KEY is true. Any other
     * out-of-range index leaves the label unchanged.
     */
    private void updatePresetLabel() {
        if (eqState == null || presetNameView == null || getContext() == null) {
            return;
        }
        short currentPresetIndex = eqState.getShort(EqualizerStateManager.PRESET_INDEX_KEY);
        String presetName = eqState.getString(EqualizerStateManager.EQ_PROFILE_NAME_KEY);
        boolean hasMissingPreset = eqState.getBoolean(EqualizerStateManager.HAS_MISSING_PRESET_KEY);
        if (presetName != null) {
            presetNameView.setText(presetName);
            savePresetButton.setEnabled(false);
        } else {
            if (viewModel != null) {
                viewModel.setActiveProfile(null);
            }
            ArrayList<String> presets = eqState.getStringArrayList(EqualizerStateManager.PRESET_NAMES_KEY);
            if (presets != null && currentPresetIndex >= 0 && currentPresetIndex < presets.size()) {
                presetNameView.setText(presets.get(currentPresetIndex));
                savePresetButton.setEnabled(false);
            } else if (currentPresetIndex == -1) {
                presetNameView.setText(getText(R.string.eq_custom));
                if (hasMissingPreset) {
                    savePresetButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Slider range is 0 to max minus min. With min -1500 and max 1500 the maximum is 3000, and an
     * amplitude of 0 gives progress 1500 and the text "0.0dB", because levels are divided by 100
     * for display.
     */
    private View createBandView(final short bandIndex, short bandAmplitude, short maxEqLevel,
                                final short minEqLevel, int centerFreq, ViewGroup parent) {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.equalizer_band, parent, false);

        SeekBar bandLevelSlider = rootView.findViewById(R.id.band_amp_slider);
        TextView bandCentreFreqTextView = rootView.findViewById(R.id.band_freq_text_view);
        TextView bandLevelTextView = rootView.findViewById(R.id.band_amp_text_view);

        bandLevelTextView.setText(String.format(Locale.US, "%.1fdB", bandAmplitude / 100f));

        bandLevelSlider.setMax(maxEqLevel - minEqLevel);
        bandLevelSlider.setProgress(bandAmplitude - minEqLevel);
        bandLevelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int bandAmpProgress, boolean fromUser) {

                // Progress maps back to a level by adding min: progress 2100 with min -1500 is
                // 600, shown as "6.0dB". Only user drags send the [bandIndex, level] pair to the
                // service.
                bandLevelTextView.setText(String.format(Locale.US, "%.1fdB", (minEqLevel + bandAmpProgress) / 100f));
                if (!fromUser) {
                    return;
                }

                short[] levelInfo = new short[]{bandIndex, (short) (bandAmpProgress + minEqLevel)};
                Bundle args = new Bundle();
                args.putShortArray(EqualizerStateManager.BAND_INDEX_AMP_PAIR_KEY, levelInfo);
                sendAction("set_band_level_action", args);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        
        // New bands start disabled; applyEqState's later setControlsEnabled call enables them if
        // the equalizer is on.
        bandLevelSlider.setEnabled(false);
        bandCentreFreqTextView.setEnabled(false);
        bandLevelTextView.setEnabled(false);

        bandCentreFreqTextView.setText(formatFrequency(centerFreq));

        // The layout was inflated with attachToRoot false, so the view is added here, and the
        // caller also records it in bandViews.
        bandContainer.addView(rootView);
        return rootView;
    }

    /**
     * Whole kilohertz drop the decimal and other values of 1000 or more keep one: 14000 gives
     * "14KHz", 2500 gives "2.5KHz" and 60 gives "60Hz".
     */
    private String formatFrequency(int rawFreq) {
        if (rawFreq >= 1000) {
            if (rawFreq % 1000 != 0) {
                float freqAsKhz = ((float) (rawFreq)) / 1000;
                return String.format(Locale.US, "%.1fKHz", freqAsKhz);
            }
            return String.format(Locale.US, "%dKHz", rawFreq / 1000);
        }
        return String.format(Locale.US, "%dHz", rawFreq);
    }

    /**
     * Hides the save button behind the progress bar while profile names are fetched. A result
     * opens the save dialog with those names; an error shows a toast and restores the button.
     */
    private void requestProfiles() {
        if (mediaBrowser == null) {
            return;
        }

        if (!mediaBrowser.isConnected()) {
            return;
        }

        savePresetButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        mediaBrowser.sendCustomAction("get_eq_profiles_action", null, new MediaBrowserCompat.CustomActionCallback() {
            @Override
            public void onResult(String action, Bundle extras, Bundle resultData) {
                if (resultData == null || getContext() == null) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
                savePresetButton.setVisibility(View.VISIBLE);

                ArrayList<String> profilesList = resultData.getStringArrayList(EqualizerStateManager.EQ_PROFILE_NAMES_KEY);

                showSavePresetDialog(profilesList);
            }

            @Override
            public void onError(String action, Bundle extras, Bundle resultData) {
                if (getContext() == null) {
                    return;
                }
                showLoadError();
                progressBar.setVisibility(View.INVISIBLE);
                savePresetButton.setVisibility(View.VISIBLE);
            }
        });

        sendAction("get_eq_profiles_action", null);


    }

    /**
     * Package-private so that SaveClickListener can send the save action. An action is dropped
     * silently when the browser is missing or disconnected, and any non-null reply is taken as the
     * complete new state.
     */
    final void sendAction(String action, Bundle options) {

        if (mediaBrowser == null) {
            return;
        }

        if (!mediaBrowser.isConnected()) {
            return;
        }

        mediaBrowser.sendCustomAction(action, options, new MediaBrowserCompat.CustomActionCallback() {
            @Override
            public void onResult(String action, Bundle extras, Bundle resultData) {
                if (getContext() == null) {
                    return;
                }
                if (resultData == null) {
                    return;
                }
                setEqState(resultData);
                refreshFromState();
            }
        });
    }

    /**
     * The per-view loop runs only once bands exist and the view fields are bound. This method can
     * disable Save but never enables it; updatePresetLabel decides that. Turning the controls on
     * also refetches the state.
     */
    private void setControlsEnabled(boolean enable) {

        if (!bandViews.isEmpty() && presetNameView != null) {

            for (View bandView : bandViews) {
                SeekBar bandAmpSlider = bandView.findViewById(R.id.band_amp_slider);
                TextView bandFreq = bandView.findViewById(R.id.band_freq_text_view);
                TextView bandAmp = bandView.findViewById(R.id.band_amp_text_view);
                bandAmpSlider.setEnabled(enable);
                bandFreq.setEnabled(enable);
                bandAmp.setEnabled(enable);
            }

            presetPicker.setEnabled(enable);
            presetNameView.setEnabled(enable);
            presetsButton.setEnabled(enable);

            if (!enable) {
                savePresetButton.setEnabled(false);
            }

            bassBoostBar.setEnabled(enable);
            bassBoostLabel.setEnabled(enable);
        }

        if (enable) {
            sendAction("get_eq_state_action", null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to the activity, so their values are shared with other
        // fragments of the same activity.
        controlsViewModel = new ViewModelProvider(getActivity()).get(PlaybackControlsViewModel.class);

        viewModel = new ViewModelProvider(getActivity()).get(EqualizerViewModel.class);

        // A change of the enabled flag from any source toggles the controls.
        viewModel.getEqualizerEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEnabled) {
                setControlsEnabled(isEnabled);
            }
        });

        viewModel.getActiveProfile().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String profileName) {
                // Only a non-null profile triggers a refetch; updatePresetLabel clearing the
                // active profile to null does not.
                if (profileName != null) {
                    sendAction("get_eq_state_action", null);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_equalizer, container, false);

        // Marks the equalizer as visible until onDestroyView clears it, when the view is destroyed.
        controlsViewModel.setEqualizerVisible(true, requireContext());

        bandContainer = v.findViewById(R.id.bands_container);
        presetNameView = v.findViewById(R.id.preset_amp_text_view);
        presetPicker = v.findViewById(R.id.preset_view_container);
        bassBoostBar = v.findViewById(R.id.bass_strength_slider);
        bassBoostLabel = v.findViewById(R.id.bass_boost_label);
        savePresetButton = v.findViewById(R.id.save_preset_button);
        presetsButton = v.findViewById(R.id.presets_button);
        progressBar = v.findViewById(R.id.progress_bar);

        // Stays hidden until requestProfiles shows it during a profile fetch.
        progressBar.setVisibility(View.INVISIBLE);

        // Bass strength runs from 0 to 1000, and the progress is sent to the service unchanged as
        // a short.
        bassBoostBar.setMax(1000);
        bassBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Drags made before any state has arrived send nothing.
                if (eqState==null) {
                    return;
                }
                Bundle options = new Bundle();
                options.putShort(EqualizerStateManager.BASS_BOOST_STRENGTH_KEY, (short)progress);
                sendAction("set_bass_boost_strength_action", options);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        savePresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestProfiles();
            }
        });

        // The controls start disabled until the first state arrives and setControlsEnabled runs.
        presetPicker.setEnabled(false);
        savePresetButton.setEnabled(false);

        bassBoostBar.setEnabled(false);
        bassBoostLabel.setEnabled(false);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the visibility flag set in onCreateView.
        controlsViewModel.setEqualizerVisible(false, requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects in onStart and disconnects in onStop, so the service is only bound while the fragment is
        // between those calls.
        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getActivity(), AudioMediaService.class),
                mediaBrowserCallback, null);
        // Connecting is asynchronous; the work continues in mediaBrowserCallback.onConnected.
        mediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After disconnecting, the controller callback is removed and bandViews is cleared. The
        // band views stay in the container until the next applyEqState removes them.
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = null;
        }
        bandViews.clear();
    }
}
