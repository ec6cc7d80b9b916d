package com.nornerel.rmusicplayer.mediaservice.playback;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.media.MediaBrowserServiceCompat;

import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.equalizer.data.BandLevel;
import app.equalizer.data.EqProfile;

/**
 * The equalizer and bass boost on the player's audio session, answering the equalizer page's
 * custom actions (through AudioMediaService) with the state bundle of the keys below. A setting
 * can be saved as a named profile (its bands, bass strength and whether the equalizer is on);
 * saving a name that exists replaces that profile. The equalizer starts on.
 */
public class EqualizerStateManager {
    // actions
    public static final String GET_EQ_STATE_ACTION = "get_eq_state_action";
    public static final String SET_EQ_PRESET_ACTION = "set_eq_preset_action";
    public static final String SET_BAND_LEVEL_ACTION = "set_band_level_action";
    public static final String SET_BASS_BOOST_STRENGTH_ACTION = "set_bass_boost_strength_action";
    public static final String GET_EQ_PROFILES_ACTION = "get_eq_profiles_action";
    public static final String SAVE_EQ_PROFILE_ACTION = "save_eq_profile_action";

    // session events; only saving changes profiles, so deleted and updated are never sent
    public static final String EQ_PROFILE_SAVED_EVENT = "eq_profile_saved_session_event";
    public static final String EQ_PROFILE_DELETED_EVENT = "eq_profile_deleted_session_event";
    public static final String EQ_PROFILE_UPDATED_EVENT = "eq_profile_updated_session_event";

    // the state bundle and the actions' extras
    public static final String BAND_AMPLITUDES_KEY = "band_amplitudes_key"; // short[], millibels
    public static final String CENTER_FREQS_KEY = "center_freqs_key"; // ArrayList<Integer>, Hz
    public static final String MAX_EQ_LEVEL_KEY = "max_eq_level_key"; // short, millibels
    public static final String MIN_EQ_LEVEL_KEY = "min_eq_level_key"; // short, millibels
    public static final String PRESET_NAMES_KEY = "preset_names_key"; // ArrayList<String>
    public static final String PRESET_INDEX_KEY = "preset_index_key"; // short, -1: none
    public static final String EQ_PROFILE_NAME_KEY = "eq_profile_name_key"; // the active profile's
    public static final String HAS_MISSING_PRESET_KEY = "has_missing_preset_key"; // bands set by hand
    public static final String BASS_BOOST_STRENGTH_KEY = "bass_boost_strength_key"; // short, 0..1000
    public static final String EQ_ENABLED_KEY = "eq_enabled_key"; // boolean
    public static final String BAND_INDEX_AMP_PAIR_KEY = "band_index_amp_pair_key"; // short[] {band, level}
    public static final String EQ_PROFILE_NAMES_KEY = "eq_profile_names_key"; // ArrayList<String>

    private final MediaSessionCompat session;
    private final AppDatabase database;
    private final Equalizer equalizer;
    private final BassBoost bassBoost;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no preset is selected; it stays so until a preset is chosen.
     */
    private short presetIndex = -1;
    private boolean hasMissingPreset;
    private String profileName;

    public EqualizerStateManager(Context context, MediaSessionCompat session, int audioSessionId) {
        this.session = session;
        database = AppDatabase.getInstance(context);
        // Priority 0 on the player's audio session, so the effect works on what that player plays.
        equalizer = new Equalizer(0, audioSessionId);
        bassBoost = new BassBoost(0, audioSessionId);
        equalizer.setEnabled(true);
        bassBoost.setEnabled(true);
    }

    public void release() {
        equalizer.release();
        bassBoost.release();
    }

    /**
     * Answers one of the six actions; the state comes back with each.
     */
    public void onCustomAction(String action, Bundle extras, MediaBrowserServiceCompat.Result<Bundle> result) {
        switch (action) {
            case SET_EQ_PRESET_ACTION:
                // Bundle.getShort gives 0 for a missing key, which selects the first preset.
                presetIndex = extras.getShort(PRESET_INDEX_KEY);
                equalizer.usePreset(presetIndex);
                hasMissingPreset = false;
                profileName = null;
                break;
            case SET_BAND_LEVEL_ACTION:
                short[] pair = extras.getShortArray(BAND_INDEX_AMP_PAIR_KEY);
                // pair[0] is the band and pair[1] its level in millibels: {2, -300} sets band 2 to
                // -3 dB.
                equalizer.setBandLevel(pair[0], pair[1]);
                // A band set by hand leaves no preset selected.
                presetIndex = -1;
                hasMissingPreset = true;
                profileName = null;
                break;
            case SET_BASS_BOOST_STRENGTH_ACTION:
                bassBoost.setStrength(extras.getShort(BASS_BOOST_STRENGTH_KEY));
                // Any change to the sound means the active profile no longer matches it.
                profileName = null;
                break;
            case GET_EQ_PROFILES_ACTION:
                // the whole state as well: the page takes this answer as its state too
                once(database.profileDao().observeAll(), profiles -> {
                    ArrayList<String> names = new ArrayList<>();
                    for (EqProfile profile : profiles) {
                        names.add(profile.name);
                    }
                    Bundle state = getState();
                    state.putStringArrayList(EQ_PROFILE_NAMES_KEY, names);
                    result.sendResult(state);
                });
                // Return here: the answer goes out later, and falling through would answer twice.
                return;
            case SAVE_EQ_PROFILE_ACTION:
                saveProfile(extras.getString(EQ_PROFILE_NAME_KEY), result);
                return;
        }
        // GET_EQ_STATE_ACTION, the three setters and any unknown action all answer with the
        // current state.
        result.sendResult(getState());
    }

    private Bundle getState() {
        Bundle state = new Bundle();
        short bands = equalizer.getNumberOfBands();
        short[] levels = new short[bands];
        ArrayList<Integer> frequencies = new ArrayList<>();
        for (short band = 0; band < bands; band++) {
            levels[band] = equalizer.getBandLevel(band);
            // getCenterFreq gives milliHertz; dividing by 1000 gives Hz, so 60000 becomes 60 and
            // any remainder is dropped.
            frequencies.add(equalizer.getCenterFreq(band) / 1000);
        }
        ArrayList<String> presets = new ArrayList<>();
        for (short preset = 0; preset < equalizer.getNumberOfPresets(); preset++) {
            presets.add(equalizer.getPresetName(preset));
        }
        // range[0] is the lowest band level and range[1] the highest, both in millibels.
        short[] range = equalizer.getBandLevelRange();
        state.putShortArray(BAND_AMPLITUDES_KEY, levels);
        state.putIntegerArrayList(CENTER_FREQS_KEY, frequencies);
        state.putShort(MIN_EQ_LEVEL_KEY, range[0]);
        state.putShort(MAX_EQ_LEVEL_KEY, range[1]);
        state.putStringArrayList(PRESET_NAMES_KEY, presets);
        state.putShort(PRESET_INDEX_KEY, presetIndex);
        state.putString(EQ_PROFILE_NAME_KEY, profileName);
        state.putBoolean(HAS_MISSING_PRESET_KEY, hasMissingPreset);
        state.putShort(BASS_BOOST_STRENGTH_KEY, bassBoost.getRoundedStrength());
        state.putBoolean(EQ_ENABLED_KEY, equalizer.getEnabled());
        return state;
    }

    /**
     * Stores the current setting under the name (over the profile of that name, if any) off the
     * main thread, makes it the active profile, then answers with the state and tells the session.
     */
    private void saveProfile(String name, MediaBrowserServiceCompat.Result<Bundle> result) {
        once(database.profileWithBandsDao().observeByName(name), existing -> {
            EqProfile profile = new EqProfile(name);
            if (existing != null) {
                // The existing profile's id is reused, so the row written below carries it.
                profile.id = existing.profile.id;
            }
            profile.eqEnabled = equalizer.getEnabled();
            profile.bassStrength = bassBoost.getRoundedStrength();
            // The levels and frequencies are read here, on the main thread, so the saved bands are
            // those at the moment of saving.
            Bundle state = getState();
            short[] levels = state.getShortArray(BAND_AMPLITUDES_KEY);
            List<Integer> frequencies = state.getIntegerArrayList(CENTER_FREQS_KEY);
            // Room refuses writes on the main thread, so the rows are written on its query
            // executor.
            database.getQueryExecutor().execute(() -> {
                long id = database.profileDao().insert(profile);
                for (int band = 0; band < levels.length; band++) {
                    // One row per band, tied to the profile's id and keyed by its center frequency
                    // in Hz.
                    database.bandLevelDao().insert(new BandLevel(id, frequencies.get(band), levels[band]));
                }
                // Back on the main thread, where profileName and the effects are read and the
                // actions arrive.
                handler.post(() -> {
                    profileName = name;
                    result.sendResult(getState());
                    Bundle event = new Bundle();
                    event.putString(EQ_PROFILE_NAME_KEY, name);
                    // The event lets every connected controller, not only the one that saved,
                    // learn of the new profile.
                    session.sendSessionEvent(EQ_PROFILE_SAVED_EVENT, event);
                });
            });
        });
    }

    /** The first value of a query (Room runs it off the main thread). */
    private static <T> void once(LiveData<T> data, Consumer<T> then) {
        // observeForever must be called on the main thread; this runs there from a custom action
        // and from a first value.
        data.observeForever(new Observer<T>() {
            @Override
            public void onChanged(T value) {
                // Removed before the value is used, so later changes to the table never call back
                // again.
                data.removeObserver(this);
                then.accept(value);
            }
        });
    }
}
