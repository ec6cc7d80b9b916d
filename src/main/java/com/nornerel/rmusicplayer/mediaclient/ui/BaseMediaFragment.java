package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.nornerel.rmusicplayer.mediaclient.model.MediaResultData;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModelFactory;

import common.MediaFragmentCallbacks;

/**
 * A screen that lists the children of one media id: it reads its arguments, makes its adapter,
 * loads the children from the media service and hands each result to onDataLoaded.
 */
public abstract class BaseMediaFragment extends Fragment {

    private MediaFragmentCallbacks fragmentHost;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        fragmentHost = (MediaFragmentCallbacks) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        createAdapter();
        MediaViewModel viewModel = new ViewModelProvider(this,
                new MediaViewModelFactory(requireActivity().getApplication())).get(MediaViewModel.class);
        viewModel.load(getMediaId(), getRequestBundle());
        viewModel.results(getMediaId()).observe(this, this::onDataLoaded);
    }

    public MediaFragmentCallbacks getFragmentHost() {
        return fragmentHost;
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        return MediaControllerCompat.getMediaController(requireActivity());
    }

    /**
     * Options for the adapter: the ones the list is loaded with.
     */
    @Nullable
    public Bundle getAdapterOptions() {
        return getRequestBundle();
    }

    public abstract String getMediaId();

    @Nullable
    public abstract Bundle getRequestBundle();

    public abstract void readArguments(@Nullable Bundle bundle);

    public abstract void createAdapter();

    public abstract void onDataLoaded(MediaResultData resultData);

    public abstract void refreshData();

    public abstract void onQueueChanged();

    public abstract void onPlaybackStarted();

    public abstract void playSelection();

    public abstract void queueSelection();

    public abstract void addSelectionToPlaylist();

    public abstract void downloadSelection();
}
