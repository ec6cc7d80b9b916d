package com.nornerel.rmusicplayer.mediaclient.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The equalizer page's shared state (activity-scoped): whether the service's equalizer is on,
 * as its state says, and the name of the active user profile (null when none is).
 */
public class EqualizerViewModel extends ViewModel {
    private final MutableLiveData<Boolean> equalizerEnabled = new MutableLiveData<>();
    private final MutableLiveData<String> activeProfile = new MutableLiveData<>();

    public LiveData<Boolean> getEqualizerEnabled() {
        return equalizerEnabled;
    }

    /** Observers hear only a change, since each state answer sets it again. */
    public void setEqualizerEnabled(boolean enabled) {
        // Boolean.valueOf(...).equals also handles the null held before the first answer, so that
        // first answer always sets the value.
        if (!Boolean.valueOf(enabled).equals(equalizerEnabled.getValue())) {
            equalizerEnabled.setValue(enabled);
        }
    }

    public LiveData<String> getActiveProfile() {
        return activeProfile;
    }

    public void setActiveProfile(String name) {
        // Unlike the enabled flag, every call notifies observers, even with the same name; null
        // means no active profile.
        activeProfile.setValue(name);
    }

    public void onProfileSaved(String name) {
        setActiveProfile(name);
    }
}
