/*
 * Lists the children of one media id in a RecyclerView and swaps in an empty view when there is
 * nothing to show. readArguments, or the setters, must fill mediaId before getMediaId or
 * createAdapter run, since both rely on it. The adapter is a MediaLoader for mediaId, and its
 * results come back through onDataLoaded, which sets visibility and pushes items. The play, queue,
 * download and add-to-playlist selection actions each build a SelectionActionHandler scoped to
 * childrenMediaId. Add-to-playlist uses request code 2, which onActivityResult matches.
 */
package com.nornerel.rmusicplayer.mediaclient.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornerel.rmusicplayer.R
import com.nornerel.rmusicplayer.mediaclient.model.MediaListAdapter
import com.nornerel.rmusicplayer.mediaclient.model.MediaLoader
import com.nornerel.rmusicplayer.mediaclient.model.MediaResultData
import decoration.RecyclerDecorator
import common.NavigationUtils
import androidx.transition.Fade
import androidx.transition.TransitionManager

open class MediaListFragment : BaseMediaFragment(), MediaListAdapter.MediaItemListener {

    var recyclerView: RecyclerView? = null
    /**
     * Only createAdapter assigns this, so it stays null until that runs.
     */
    var adapter: MediaListAdapter? = null
        private set
    /**
     * This is the parent id whose children are loaded; onDataLoaded drops results whose parentId
     * differs from it.
     */
    private var mediaId: String? = null
    /**
     * This id is handed to SelectionActionHandler and PlayableMediaFragment as the context of the
     * listed items.
     */
    private var childrenMediaId: String? = null

    fun setMediaId(value: String?) {
        mediaId = value
    }

    fun setChildrenMediaId(value: String?) {
        childrenMediaId = value
    }

    override fun getMediaId(): String {
        // Throws if neither readArguments nor setMediaId has supplied a non-null id.
        return mediaId!!
    }

    private var transitionContainer: ViewGroup? = null
    var emptyView: View? = null

    fun setTransitionContainer(value: ViewGroup?) {
        transitionContainer = value
    }

    override fun getRequestBundle(): Bundle? {
        // The media request carries no extra options.
        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.list_fragment, container, false)
        transitionContainer = root.findViewById(R.id.transition_container)
        recyclerView = root.findViewById(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        emptyView = root.findViewById(R.id.empty_view)
        // If createAdapter has not run yet, this sets a null adapter and the list shows nothing
        // until one is attached.
        recyclerView?.adapter = adapter
        RecyclerDecorator.decorate(recyclerView, context)
        // The empty view is shown until onDataLoaded decides otherwise, whenever there is no
        // adapter yet or itemCount reports zero.
        if (adapter == null || adapter!!.itemCount == 0) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This clears the adapter reference the RecyclerView holds, because the adapter field
        // outlives this view and would otherwise stay attached to a destroyed view.
        recyclerView!!.adapter = null
    }

    override fun addSelectionToPlaylist() {
        val selection = adapter!!.selectedIds
        if (selection.isEmpty()) return
        // Request code 2 is the value onActivityResult checks to handle the playlist picker's
        // answer.
        SelectionActionHandler(this, fragmentHost, mediaController, true, childrenMediaId).addToPlaylist(
            selection, 2
        )
    }

    override fun onItemClicked(mediaItem: MediaBrowserCompat.MediaItem) {
        fragmentHost.showFragment(createPlayableFragment(mediaItem))
    }

    override fun onSelectionCleared() { //Empty
    }

    override fun onQueueChanged() { //Empty
    }

    override fun refreshData() {
        adapter?.refresh()
    }

    override fun onListScrolled() { //Empty
    }

    override fun createAdapter() {
        adapter = MediaLoader(
            context, this,
            adapterOptions, mediaId
        )
    }

    override fun onDataLoaded(resultData: MediaResultData) {
        // Results that arrive before the adapter exists, or that belong to another parent id, are
        // discarded. For example, a late result for "_BROWSABLE_FOLDER_" is ignored when this list
        // shows a different id.
        if (adapter == null || resultData.parentId != mediaId) return
        if (resultData.items.isEmpty()) {
            // The fade runs only when switching to the empty view, so the empty view fades in
            // while a non-empty list appears at once.
            TransitionManager.beginDelayedTransition(transitionContainer!!, Fade(Fade.IN))
            recyclerView!!.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        } else {
            recyclerView!!.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
        }
        // Empty results are also passed on, so rows left over from an earlier load are replaced.
        adapter!!.updateItems(resultData.items)
    }

    override fun playSelection() {
        val selection = adapter!!.selectedIds
        if (!selection.isNullOrEmpty()) {
            SelectionActionHandler(
                this, fragmentHost, mediaController,
                true, childrenMediaId
            ).play(selection)
        }
    }

    override fun queueSelection() {
        val selection = adapter!!.selectedIds
        if (!selection.isNullOrEmpty()) {
            SelectionActionHandler(
                this, fragmentHost, mediaController,
                true, childrenMediaId
            ).enqueue(selection)
        }
    }

    override fun onPlaybackStarted() { //Empty for this fragment
    }

    override fun readArguments(bundle: Bundle?) {
        // With a null bundle both ids become null, and getMediaId would then throw.
        mediaId = bundle?.getString(rootMediaIdArg)
        childrenMediaId = bundle?.getString(childrenMediaArg)
    }

    override fun downloadSelection() {
        val selection = adapter!!.selectedIds
        if (selection.isEmpty()) return
        SelectionActionHandler(
            this,
            fragmentHost, mediaController, true,
            childrenMediaId
        ).download(selection)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 2, the add-to-playlist request, is handled;
        // everything else is ignored.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val playlistId = data!!.getStringExtra(AddToPlayListActivity.EXTRA_PLAYLIST_ID)
            val playlistName = data.getStringExtra(AddToPlayListActivity.EXTRA_MEDIA_IDS)
            // Adding to an existing playlist only shows a toast. Any other playlist id navigates
            // to that playlist's contents, using the name extra as its title.
            if (playlistId == AddToPlayListActivity.EXISTING_PLAYLIST_ID) {
                val message =
                    getString(R.string.the_media_has_been_added_to_your_playlist)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            } else {
                val navController = NavHostFragment.findNavController(this)
                val action = MainPagerFragmentDirections.actionToPlayListContent(
                    playlistId!!, null, playlistName!!
                )
                NavigationUtils.navigate(navController, action)
            }
        }
    }

    /**
     * This builds the detail screen for a tapped item, with childrenMediaId as its parent and the
     * item's own id, title and chosen art.
     */
    private fun createPlayableFragment(mediaItem: MediaBrowserCompat.MediaItem): Fragment {
        val extras = mediaItem.description.extras
        // A preferred album art URI in the extras takes priority over iconUri, which items without
        // extras use.
        val artUriStr = extras?.getString("_custom_metadata_preferred_album_art_")
        val artUri = if (artUriStr != null) Uri.parse(artUriStr) else mediaItem.description.iconUri

        return PlayableMediaFragment.newInstance(
            childrenMediaId!!, mediaItem.mediaId!!,
            mediaItem.description.title.toString(), artUri
        )
    }

    companion object {
        /**
         * These are the bundle keys readArguments reads; callers get them from the getters below
         * to build the arguments.
         */
        private var rootMediaIdArg = "root_media_id_arg"
        private var childrenMediaArg = "children_media_arg"
        fun getRootMediaIdArg(): String {
            return rootMediaIdArg
        }

        fun getChildrenMediaArg(): String {
            return childrenMediaArg
        }
    }
}
