/*
 * A folder-browsing variant of MediaListFragment. readArguments ignores the bundle and fixes the
 * parent and children ids to constant folder ids. A click then goes through the navigation graph
 * to the playable media screen rather than through fragmentHost, passing the children id, the item
 * id, the art URI and the title.
 */
package com.nornerel.rmusicplayer.mediaclient.ui

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.navigation.fragment.NavHostFragment
import common.NavigationUtils

class FolderListFragment : MediaListFragment() {
    override fun onItemClicked(mediaItem: MediaBrowserCompat.MediaItem) {
        val extras = mediaItem.description.extras
        // Same art rule as the parent: the preferred album art extra wins over iconUri.
        val artUriStr = extras!!.getString("_custom_metadata_preferred_album_art_")
        val artUri = if (artUriStr != null) Uri.parse(artUriStr) else mediaItem.description.iconUri
        val navController = NavHostFragment.findNavController(this)
        val action = MainPagerFragmentDirections.actionToPlayableMedia(
            "_BY_FOLDER_", mediaItem.mediaId!!, artUri,
            mediaItem.description.title.toString()
        )
        NavigationUtils.navigate(navController, action)
    }

    /**
     * The bundle is never read, so any arguments given to this fragment are ignored.
     */
    override fun readArguments(bundle: Bundle?) {
        setMediaId("_BROWSABLE_FOLDER_")
        setChildrenMediaId("_BY_FOLDER_")
    }
}
