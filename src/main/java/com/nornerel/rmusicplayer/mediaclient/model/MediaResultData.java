package com.nornerel.rmusicplayer.mediaclient.model;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/**
 * The children of one parent id, as the media service sent them.
 */
public class MediaResultData {
    private final String parentId;
    private final List<MediaBrowserCompat.MediaItem> items;

    /**
     * The list is held as passed, so later changes to it show through getItems.
     */
    public MediaResultData(String parentId, List<MediaBrowserCompat.MediaItem> items) {
        this.parentId = parentId;
        this.items = items;
    }

    public String getParentId() {
        return parentId;
    }

    public List<MediaBrowserCompat.MediaItem> getItems() {
        return items;
    }
}
