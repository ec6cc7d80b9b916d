/*
 * Gives `ViewModelProvider` a `MediaViewModel` built with the stored application, whatever class
 * is requested.
 */
package com.nornerel.rmusicplayer.mediaclient.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates MediaViewModel with the application, which its media browser connects from.
 */
public class MediaViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;

    public MediaViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The cast is unchecked. Asking for any other class fails with a `ClassCastException`
        // where the caller uses the result.
        return (T) new MediaViewModel(application);
    }
}
