/*
 * Shows the main pager screen. It has a most played track with its cover, counts and up to three
 * covers for last played and recently added tracks, and tiles that navigate to other media lists.
 * In onCreate it asks one view model to load three media ids and observes each result. Each
 * observer caches the items in a field and binds them to views. onCreateView looks up the views,
 * wires the click listeners and binds the cached lists again, so results that arrived while no
 * view existed still show. The firstUpdate flag, shared across updates, decides whether the most
 * played section animates.
 */
package com.nornerel.rmusicplayer.mediaclient.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.nornerel.rmusicplayer.R
import common.MediaFragmentCallbacks
import common.NavigationUtils
import app.media.MediaQueryHandler
import imaging.ImageLoader
import imaging.PlaceholderProvider
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.nornerel.rmusicplayer.mediaclient.model.MediaResultData
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModelFactory
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService

/**
 * View references are nullable fields that stay null until onCreateView assigns them. The three
 * bind methods dereference them with !!, so they rely on onCreateView having run before they touch
 * a view.
 */
class MainPagerFragment : Fragment() {
    private var allMusicLayout: RelativeLayout? = null
    private var libraryLayout: RelativeLayout? = null
    private var favoritesLayout: RelativeLayout? = null
    private var transitionContainer: RelativeLayout? = null
    private var recentlyPlayedLayout: RelativeLayout? = null
    private var recentlyAddedLayout: RelativeLayout? = null
    private var coverImage: ImageView? = null
    private var titleText: TextView? = null
    private var recentlyAddedCountText: TextView? = null
    private var mostPlayedButton: Button? = null
    private var mostPlayedIcon: ImageView? = null
    private var lastPlayedCountText: TextView? = null
    private var viewModel: MediaViewModel? = null
    /**
     * Null until the matching result arrives. Binding null only shows the empty-state text for
     * that section.
     */
    private var lastPlayedItems: List<MediaBrowserCompat.MediaItem>? = null
    private var recentlyAddedItems: List<MediaBrowserCompat.MediaItem>? = null
    private var callbacks: MediaFragmentCallbacks? = null
    /**
     * Three fixed cover slots per section. The bind loops walk these indices, so at most three
     * covers show even when a result holds more tracks, while the count text reports the full list
     * size.
     */
    private val recentlyAddedImages = arrayOfNulls<ImageView>(3)
    private val lastPlayedImages = arrayOfNulls<ImageView>(3)

    /**
     * List of data returned from requested media sources.
     */
    private var mostPlayedItems: List<MediaBrowserCompat.MediaItem> = ArrayList()

    /**
     * Boolean value that indicates if this is the first update since start.
     */
    private var firstUpdate: Boolean = true

    /**
     * The title is first set to the empty-state text and is overwritten only when a track with a
     * non-zero play count is shown. A zero count therefore leaves the empty-state title in place.
     */
    private fun bindMostPlayed(
        results: List<MediaBrowserCompat.MediaItem>?
    ) {
        // All binding is skipped while the fragment has no context, because getString and
        // requireContext both need one.
        if (context != null) {
            titleText!!.text = getString(R.string.musicmainpager_no_recently_played_title)
            var timesPlayed = 0
            if (!results.isNullOrEmpty()) {
                val bundle = results[0].description.extras
                // The count is read from the extras of the first item only, and those extras must
                // be non-null for a non-empty list. Bundle.getInt returns 0 for a missing key, so
                // such a list is shown the same as an empty one.
                timesPlayed = bundle!!.getInt("_times_played_key_")
            }
            // A count of 0, or an empty or null list, shows a colored placeholder cover and hides
            // the button and its icon, so the most played list cannot be opened from here.
            if (timesPlayed == 0) {
                ImageLoader.showPlaceholder(
                    requireContext(),
                    coverImage!!,
                    ColorDrawable(
                        PlaceholderProvider.placeholderColor(
                            R.attr.placeholderCover,
                            requireContext()
                        )
                    )
                )

                // Make buttons invisible just in case they weren't.
                mostPlayedButton!!.visibility = View.INVISIBLE
                mostPlayedIcon!!.visibility = View.INVISIBLE
            } else {
                // Add a fade-in transition if this is the first update.
                if (firstUpdate) {
                    // beginDelayedTransition animates the view changes made after it inside
                    // transitionContainer, so it must run before the visibility changes below.
                    TransitionManager.beginDelayedTransition(
                        transitionContainer!!,
                        Fade(Fade.IN)
                    )
                }

                // Make sure buttons are visible.
                mostPlayedButton!!.visibility = View.VISIBLE
                mostPlayedIcon!!.visibility = View.VISIBLE

                // Get the most played track.
                val mediaItem = results!![0]

                // Use the cross-fade only on first update.
                if (firstUpdate) {
                    // The cross-fade is used only for the first cover load. Later updates
                    // for the same slot load without it.
                    val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                    // Fill image layout with artwork for the most played track.
                    ImageLoader.loadImageWithOptions(
                        requireContext(),
                        coverImage!!,
                        MediaQueryHandler.getItemAlbumArtUri(mediaItem),
                        PlaceholderProvider.placeholder(R.attr.placeholderMain, requireContext()),
                        DrawableTransitionOptions.withCrossFade(options)
                    )
                } else {
                    // Later updates load the cover with no transition options.
                    ImageLoader.loadImage(
                        requireContext(),
                        coverImage!!,
                        MediaQueryHandler.getItemAlbumArtUri(mediaItem),
                        PlaceholderProvider.placeholder(R.attr.placeholderMain, requireContext())
                    )
                }

                titleText!!.text = getString(
                    R.string.musicmainpager_title_subtitle,
                    mediaItem.description.title,
                    mediaItem.description.subtitle
                )
                titleText!!.isSelected = true

                // Cleared only once a real most played track has been shown. Until then, updates
                // keep the fade transition and the cross-fade.
                firstUpdate = false
            }
        }
    }

    /**
     * Example: with 2 results, the count uses quantity 2, slots 0 and 1 become visible and load
     * art, and slot 2 is hidden. With 5 results, all three slots load and the count says 5. A null
     * or empty list changes only the count text, so covers from an earlier result keep their
     * images and visibility.
     */
    private fun bindRecentlyAdded(
        results: List<MediaBrowserCompat.MediaItem>?
    ) {
        if (!results.isNullOrEmpty()) {
            val tracksAmount = results.size
            recentlyAddedCountText!!.text =
                resources.getQuantityString(R.plurals.tracks_amount, tracksAmount, tracksAmount)

            // Fill layout with artwork images.
            for (i in recentlyAddedImages.indices) {
                // Slots past the end of the list are set INVISIBLE, so they keep their space in
                // the layout.
                if (i < results.size) {
                    val mediaImage = recentlyAddedImages[i]!!
                    if (mediaImage.visibility != View.VISIBLE) {
                        mediaImage.visibility = View.VISIBLE
                    }

                    val media = results[i]
                    // A new cross-fade factory is built for each slot, so every load here
                    // cross-fades, not only the first.
                    val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                    ImageLoader.loadImageWithOptions(
                        requireContext(),
                        mediaImage,
                        MediaQueryHandler.getItemAlbumArtUri(media),
                        PlaceholderProvider.placeholder(R.attr.placeholderMain, requireContext()),
                        DrawableTransitionOptions.withCrossFade(options)
                    )
                } else {
                    recentlyAddedImages[i]!!.visibility = View.INVISIBLE
                }
            }
        } else {
            recentlyAddedCountText!!.text = getString(R.string.musicmainpager_no_recently_added_title)
        }
    }

    /**
     * Uses the same scheme as bindRecentlyAdded, applied to lastPlayedImages and
     * lastPlayedCountText with the last-played empty text. Example: 1 result fills slot 0 and
     * hides slots 1 and 2.
     */
    private fun bindLastPlayed(
        results: List<MediaBrowserCompat.MediaItem>?
    ) {
        if (!results.isNullOrEmpty()) {
            val tracksAmount = results.size
            lastPlayedCountText!!.text =
                resources.getQuantityString(R.plurals.tracks_amount, tracksAmount, tracksAmount)

            // Get images in layout to fill.
            for (i in lastPlayedImages.indices) {
                if (i < results.size) {
                    val mediaImage = lastPlayedImages[i]!!
                    if (mediaImage.visibility != View.VISIBLE) {
                        mediaImage.visibility = View.VISIBLE
                    }

                    val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                    val media = results[i]

                    ImageLoader.loadImageWithOptions(
                        requireContext(),
                        mediaImage,
                        MediaQueryHandler.getItemAlbumArtUri(media),
                        PlaceholderProvider.placeholder(R.attr.placeholderMain, requireContext()),
                        DrawableTransitionOptions.withCrossFade(options)
                    )
                } else {
                    lastPlayedImages[i]!!.visibility = View.INVISIBLE
                }
            }
        } else {
            lastPlayedCountText!!.text = getString(R.string.musicmainpager_no_last_played_title)
        }
    }

    /**
     * Creates an arguments bundle.
     */
    private fun makeArgs(
        mediaId: String
    ): Bundle {
        // The id is stored under AudioMediaService.MEDIA_ID_KEY. Each load call in onCreate passes
        // the same string both as its first argument and as this id.
        val args = Bundle()
        args.putString(AudioMediaService.MEDIA_ID_KEY, mediaId)
        return args
    }

    /**
     * Attaches callback object.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host does not implement the interface, the cast fails. The exception is rethrown
        // with a message naming the context, so the fragment cannot attach to such a host.
        try {
            callbacks = context as MediaFragmentCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement MediaFragmentCallbacks")
        }
    }

    /**
     * Adds music source targets requests to model and observes result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to this fragment, with the factory given the application. All
        // three loads and observers below go through this one model.
        viewModel = ViewModelProvider(this, MediaViewModelFactory(requireActivity().application))
            .get(MediaViewModel::class.java)

        // Each source is requested by an id string before its observer is registered, and each
        // observer looks up its result with the same string.
        viewModel!!.load("_SINGLE_MOST_PLAYED_", makeArgs("_SINGLE_MOST_PLAYED_"))
        viewModel!!.load("_LAST_PLAYED_MUSIC_", makeArgs("_LAST_PLAYED_MUSIC_"))
        viewModel!!.load("_RECENTLY_ADDED_", makeArgs("_RECENTLY_ADDED_"))

        // Creates observer for results and updates data on result.
        // Most played track observer.
        viewModel!!.results("_SINGLE_MOST_PLAYED_")
            .observe(this) { result: MediaResultData ->
                mostPlayedItems = result.items
                // Items are cached before binding so onCreateView can bind them again. The
                // observer uses the fragment, not the view lifecycle, as its owner.
                bindMostPlayed(mostPlayedItems)
            }

        // Last played tracks observer.
        viewModel!!.results("_LAST_PLAYED_MUSIC_")
            .observe(this) { result: MediaResultData ->
                lastPlayedItems = result.items
                bindLastPlayed(lastPlayedItems)
            }

        // Recently added tracks observer.
        viewModel!!.results("_RECENTLY_ADDED_")
            .observe(this) { result: MediaResultData ->
                recentlyAddedItems = result.items
                bindRecentlyAdded(recentlyAddedItems)
            }
    }

    /**
     * Inflates view and finds views by id. Sets listeners for executing interface implementation
     * call on item clicks and initiates data update.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with attachToRoot false, because the fragment framework adds the
        // returned view to the container itself.
        val rootView: View = inflater.inflate(R.layout.fragment_main_pager, container, false)

        // Find all the views.
        allMusicLayout = rootView.findViewById(R.id.allmusicLayout)
        libraryLayout = rootView.findViewById(R.id.libraryLayout)
        favoritesLayout = rootView.findViewById(R.id.favoritesLayout)
        transitionContainer = rootView.findViewById(R.id.recommendedContentMain)
        recentlyPlayedLayout = rootView.findViewById(R.id.recentlyPlayedLayout)
        recentlyAddedLayout = rootView.findViewById(R.id.recentlyAddedLayout)
        coverImage = rootView.findViewById(R.id.recommendedCoverMain)
        titleText = rootView.findViewById(R.id.recommendedTitleMain)
        recentlyAddedCountText = rootView.findViewById(R.id.recentlyAddedCountText)
        mostPlayedButton = rootView.findViewById(R.id.recommendedButtonMain)
        mostPlayedIcon = rootView.findViewById(R.id.recommendedButtonIconMain)
        // Slot order here sets which list index each image shows: imageAdded01 shows the first
        // item, imageAdded03 the third.
        recentlyAddedImages[0] = rootView.findViewById(R.id.imageAdded01)
        recentlyAddedImages[1] = rootView.findViewById(R.id.imageAdded02)
        recentlyAddedImages[2] = rootView.findViewById(R.id.imageAdded03)
        lastPlayedCountText = rootView.findViewById(R.id.lastPlayedCountText)
        lastPlayedImages[0] = rootView.findViewById(R.id.imagePlayed01)
        lastPlayedImages[1] = rootView.findViewById(R.id.imagePlayed02)
        lastPlayedImages[2] = rootView.findViewById(R.id.imagePlayed03)

        // Find the NavController of this fragment.
        val navController = NavHostFragment.findNavController(this)

        // The tile opens the playable media screen, passing the same id string twice, null as the
        // third argument and a title from string resources. The favorites, most played, recently
        // played and recently added listeners follow the same pattern with their own ids and
        // titles.
        allMusicLayout?.setOnClickListener {
            // Directions to the playable media screen.
            val direction: MainPagerFragmentDirections.ActionToPlayableMedia =
                MainPagerFragmentDirections.actionToPlayableMedia(
                    "_ALL_MUSIC_",
                    "_ALL_MUSIC_",
                    null,
                    getString(R.string.allmusic_layout_title)
                )
            NavigationUtils.navigate(navController, direction)
        }

        // Unlike the other tiles, this one goes to the now playing screen with no arguments.
        libraryLayout?.setOnClickListener {
            val direction = MainPagerFragmentDirections.actionToNowPlaying()
            NavigationUtils.navigate(navController, direction)
        }

        favoritesLayout?.setOnClickListener {
            val direction: MainPagerFragmentDirections.ActionToPlayableMedia =
                MainPagerFragmentDirections.actionToPlayableMedia(
                    "_FAVORITES_",
                    "_FAVORITES_",
                    null,
                    getString(R.string.favorites_layout_title)
                )
            NavigationUtils.navigate(navController, direction)
        }

        // Plays the first cached most played item through the host callbacks. Before any non-empty
        // result arrives the list is still the initial empty one, so a tap does nothing. The check
        // looks only at list size, not at the play count.
        coverImage?.setOnClickListener {
            // If there are mostPlayedItems just call media id of the first element in the list.
            if (mostPlayedItems.isNotEmpty()) {
                callbacks!!.playMediaId(mostPlayedItems[0].description.mediaId)
            }
        }

        // The button is hidden while the play count is 0, so this listener can only fire after a
        // track has been shown.
        mostPlayedButton?.setOnClickListener {
            val direction: MainPagerFragmentDirections.ActionToPlayableMedia =
                MainPagerFragmentDirections.actionToPlayableMedia(
                    "_MOST_PLAYED_",
                    "_MOST_PLAYED_",
                    null,
                    getString(R.string.most_played_layout_title)
                )
            NavigationUtils.navigate(navController, direction)
        }

        recentlyPlayedLayout?.setOnClickListener {
            val direction: MainPagerFragmentDirections.ActionToPlayableMedia =
                MainPagerFragmentDirections.actionToPlayableMedia(
                    "_RECENTLY_PLAYED_",
                    "_RECENTLY_PLAYED_",
                    null,
                    getString(R.string.recently_played_layout_title)
                )
            NavigationUtils.navigate(navController, direction)
        }

        recentlyAddedLayout?.setOnClickListener {
            val direction: MainPagerFragmentDirections.ActionToPlayableMedia =
                MainPagerFragmentDirections.actionToPlayableMedia(
                    "_RECENTLY_ADDED_",
                    "_RECENTLY_ADDED_",
                    null,
                    getString(R.string.recently_added_layout_title)
                )
            NavigationUtils.navigate(navController, direction)
        }

        // Binding the cached results here covers results that arrived while no view existed, for
        // example before the first onCreateView or before the view is recreated. Lists that are
        // still null show the empty-state texts, and the most played section shows its placeholder
        // because mostPlayedItems starts empty.
        bindMostPlayed(mostPlayedItems)
        bindLastPlayed(lastPlayedItems)
        bindRecentlyAdded(recentlyAddedItems)

        // Return the root view.
        return rootView
    }
}
