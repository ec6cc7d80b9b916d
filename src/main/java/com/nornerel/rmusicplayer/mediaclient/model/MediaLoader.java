package com.nornerel.rmusicplayer.mediaclient.model;

import android.content.Context;
import android.os.Bundle;

/**
 * The list adapter of one parent media id. The fragment that owns it loads the items and hands
 * them over; the options and the id are what it was loaded with.
 */
public class MediaLoader extends MediaListAdapter {

    /**
     * The list starts empty; the owner fills it through updateItems.
     */
    public MediaLoader(Context context, MediaItemListener listener, Bundle options, String mediaId) {
        super(context, listener);
    }
}
