/*
 * Connects its own media browser to `AudioMediaService` at construction and disconnects it in
 * `onCleared`. `load` subscribes at once when the browser is connected. Otherwise it keeps the
 * request in `pending`, and `onConnected` subscribes it. Every subscription reports through one
 * callback, which sets a `MediaResultData` on the LiveData of that parent id. `results` creates
 * that LiveData on demand, so a view may observe a node before or after loading it.
 */
package com.nornerel.rmusicplayer.mediaclient.model;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the children of media service nodes through its own MediaBrowserCompat. Each load stays
 * subscribed, so its LiveData also follows later changes of the node.
 */
public class MediaViewModel extends AndroidViewModel {

    /**
     * One LiveData per parent id, created lazily and kept for the life of the view model.
     */
    private final HashMap<String, MutableLiveData<MediaResultData>> results = new HashMap<>();
    // Loads asked for before the browser connected; subscribed on connection.
    private final HashMap<String, Bundle> pending = new HashMap<>();
    private final MediaBrowserCompat mediaBrowser;

    /**
     * Shared by every subscription, so results are told apart only by parent id. `setValue`
     * requires the main thread.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    ((MutableLiveData<MediaResultData>) results(parentId))
                            .setValue(new MediaResultData(parentId, children));
                }

                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children,
                                             @NonNull Bundle options) {
                    // The options form forwards to the plain one, so both kinds of subscription
                    // fill the same LiveData and the options are dropped.
                    onChildrenLoaded(parentId, children);
                }
            };

    public MediaViewModel(@NonNull Application application) {
        super(application);
        mediaBrowser = new MediaBrowserCompat(application,
                new ComponentName(application, AudioMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        for (Map.Entry<String, Bundle> load : pending.entrySet()) {
                            subscribe(load.getKey(), load.getValue());
                        }
                        // Cleared after subscribing, so a later reconnection does not subscribe
                        // these loads again. A second `load` of the same key before connection
                        // replaced the earlier args.
                        pending.clear();
                    }
                }, null);
        // Connecting is asynchronous. Loads made until `onConnected` runs go to `pending`.
        mediaBrowser.connect();
    }

    public void load(String key, Bundle args) {
        if (mediaBrowser.isConnected()) {
            subscribe(key, args);
        } else {
            pending.put(key, args);
        }
    }

    private void subscribe(String key, Bundle args) {
        // Null args pick the subscribe form without options.
        if (args == null) {
            mediaBrowser.subscribe(key, subscriptionCallback);
        } else {
            mediaBrowser.subscribe(key, args, subscriptionCallback);
        }
    }

    public LiveData<MediaResultData> results(String key) {
        MutableLiveData<MediaResultData> data = results.get(key);
        if (data == null) {
            data = new MutableLiveData<>();
            results.put(key, data);
        }
        return data;
    }

    /**
     * Sends one of the service's custom actions (its playlist and media jobs).
     */
    public void sendCustomAction(String action, Bundle extras, MediaBrowserCompat.CustomActionCallback callback) {
        mediaBrowser.sendCustomAction(action, extras, callback);
    }

    @Override
    protected void onCleared() {
        mediaBrowser.disconnect();
    }
}
