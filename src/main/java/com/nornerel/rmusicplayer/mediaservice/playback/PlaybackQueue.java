/*
 * Keeps a media session's playback queue and its current position. The queue either mirrors one
 * library node's track list in source order, or is a custom list of file ids. Media ids hold
 * escaped source parts joined by '/', then '|' and the item id. Queue rebuilds end in applyQueue,
 * which picks the current index, subscribes to the backing node and notifies the QueueListener.
 * When a node is not cached, the code subscribes to it and invalidates it, then builds the queue
 * in the onLoaded callback. The package-private edit methods turn the queue into a custom queue
 * through refreshQueue, and shuffling puts the current item first.
 */
package com.nornerel.rmusicplayer.mediaservice.playback;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.nornerel.rmusicplayer.mediaservice.MusicLibraryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.media.MediaEditor;
import app.media.MediaQueryHandler;

public class PlaybackQueue {
    /**
     * Callbacks fired by this queue: onQueueChanged and the current-item calls come from
     * applyQueue and notifyCurrentItem, onQueueLoaded after refreshQueue or a source reload, and
     * onSourceMissing when setQueueFromIds finds no metadata for the requested current file id.
     */
    public interface QueueListener {
        void onQueueChanged(List<MediaSessionCompat.QueueItem> queue,
                            boolean sourceOrdered, List<String> fileIds);
        void onCurrentItemChanged(MediaMetadataCompat metadata, String mediaId);
        void onSourceMissing();
        void onQueueLoaded();
        void onNoCurrentItem();
    }

    private List<MediaSessionCompat.QueueItem> queue;
    /**
     * Index into queue, or -1 when there is none; getCurrentItem treats any out-of-range value as
     * no current item, so a stale index after edits is harmless until applyQueue re-checks it.
     */
    private int currentIndex;

    private boolean shuffle;
    /**
     * Item ids (the part after '|') of the queued items; updateQueuedIds rebuilds it from the
     * queue in every applyQueue call.
     */
    private Set<String> queuedMediaIds;

    /**
     * Node key and parent id of the node whose sourceListener is subscribed; custom queues map to
     * the all-music node here.
     */
    private String[] currentSource;

    private MusicLibraryManager library;

    private QueueListener listener;

    /**
     * True when the queue mirrors currentSource's list in library order; false for a custom queue
     * built from file ids.
     */
    private boolean sourceOrdered;

    /**
     * File ids of a custom queue; addToQueue and resetQueue record them before shuffling, and
     * replaceQueue records them in the order given, so disableShuffle can rebuild the unshuffled
     * order from them.
     */
    private List<String> queueFileIds;
    /**
     * File ids of the source node's list, used by removeFromQueue to rebuild a custom queue in
     * source order; refreshQueue empties it once the queue stops being source-ordered.
     */
    private List<String> sourceFileIds;

    /**
     * With a file id list the queue is built as a custom queue; without one, a non-null current
     * media id restores the queue from the node its id names. Only SHUFFLE_MODE_ALL turns shuffle
     * on.
     */
    public PlaybackQueue(MusicLibraryManager library,
                         List<String> fileIds, String currentFileId, String currentMediaId, int shuffleMode,
                         QueueListener listener) {
        shuffle = false;
        currentSource = null;
        queuedMediaIds = new HashSet<>();
        sourceOrdered = true;
        this.queueFileIds = new ArrayList<>();
        sourceFileIds = new ArrayList<>();
        this.library = library;
        this.listener = listener;
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
            shuffle = true;
        }
        if (fileIds != null) {
            this.queueFileIds = fileIds;
            initQueueSource(currentFileId, currentMediaId);
        } else {
            if (currentMediaId != null) {
                restoreQueue(currentMediaId);
            }
        }
    }

    /**
     * Sentinel used for both source parts of a custom queue; loadQueueForId and restoreQueue
     * refuse ids carrying it, since no library node backs them.
     */
    private static final String CUSTOM_QUEUE_SOURCE
            = "_custom_queue_media_id_";

    /**
     * Runs when a subscribed node reloads. Callbacks for any other node or parent are ignored. A
     * source-ordered queue is rebuilt from the new children, keeping the current item, or merged
     * by reshuffleQueue when shuffling; a custom queue is rebuilt from its own file ids, so tracks
     * whose metadata is gone drop out.
     */
    private final MediaEditor.LoadCallback sourceListener
            = new MediaEditor.LoadCallback() {
        @Override
        public void onLoaded(List<MediaMetadataCompat> children,
                             String nodeKey, String parentId) {
            if (nodeKey.equals(currentSource[0])
                    && parentId.equals(currentSource[1])) {
                String mediaId = null;
                if (getCurrentItem() != null) {
                    mediaId = getCurrentItem().getDescription().getMediaId();
                }
                if (sourceOrdered) {
                    String[] newSource = { nodeKey, parentId };
                    List<MediaSessionCompat.QueueItem> qi
                            = toQueueItems(children, newSource);
                    updateFileIds(children);
                    if (shuffle) {
                        reshuffleQueue(qi, newSource);
                    } else {
                        applyQueue(qi, true,
                                mediaId, newSource, false);
                    }
                } else {
                    removeUnavailableIds();
                    setQueueFromIds(toFileIds(queue), null, mediaId, false);
                }
                listener.onQueueLoaded();
            }
        }
    };

    /**
     * Returns null when the media id's source does not split into exactly two parts or names the
     * custom queue; otherwise builds items from the library's list for that node, which is an
     * empty list if the node is not cached.
     */
    private List<MediaSessionCompat.QueueItem> loadQueueForId(String mediaId) {
        String[] source = splitMediaId(mediaId);
        if (source.length != 2) {
            return null;
        }
        String nodeId = source[0];
        String nodeName = source[1];
        if (nodeId.equals(CUSTOM_QUEUE_SOURCE)) {
            return null;
        }
        List<MediaMetadataCompat> children
                = library.getMetadataList(nodeId, nodeName);
        return toQueueItems(children, source);
    }

    private static boolean isValidIndex(int index,
                                        List<MediaSessionCompat.QueueItem> queue) {
        return queue != null && index >= 0 && index < queue.size();
    }

    /**
     * Compares the decoded source parts of mediaId with those of the current item's id; with no
     * current item this is false.
     */
    private boolean isCurrentSource(String mediaId) {
        String[] source = splitMediaId(mediaId);
        MediaSessionCompat.QueueItem item = getCurrentItem();
        if (item == null) {
            return false;
        }
        return Arrays.equals(source
                , splitMediaId(item.getDescription().getMediaId()));
    }

    /**
     * Skips ids whose metadata the library cannot find, so the result can be shorter than ids.
     */
    private List<MediaMetadataCompat> loadMetadataList(List<String> ids) {
        List<MediaMetadataCompat> result = new ArrayList<>();
        for (String fileId : ids) {
            MediaMetadataCompat metadata
                    = library.getMetadata(fileId);
            if (metadata != null) {
                result.add(metadata);
            }
        }
        return result;
    }

    /**
     * Re-applies the queue as a custom queue. A source-ordered queue is first rebuilt with
     * custom-source descriptions and queue ids 0..n-1, and items are matched by item id only, so
     * currentMediaId still finds its item after the source prefix changes.
     */
    private void refreshQueue(String currentMediaId) {
        if (queue == null) {
            return;
        }
        String[] customSource = new String[] {
            CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
        };
        if (sourceOrdered) {
            applyQueue(toCustomQueueItems(queue),
                    false, currentMediaId, customSource, false);
        } else {
            applyQueue(queue,
                    false, currentMediaId, customSource, false);
        }
        sourceFileIds.clear();
        listener.onQueueLoaded();
    }

    private void unsubscribeSource() {
        if (currentSource != null) {
            library.removeNodeListener(currentSource[0], sourceListener);
        }
    }

    /**
     * If the all-music list is already cached the queue is built at once; otherwise a one-shot
     * listener builds it after the invalidate call forces a load.
     */
    private void initQueueSource(String currentFileId, String currentMediaId) {
        queue = new ArrayList<>();
        if (library.getMetadataList("_ALL_MUSIC_", "_ALL_MUSIC_") != null) {
            setQueueFromIds(queueFileIds, currentFileId, currentMediaId, shuffle);
        } else {
            library.subscribeNode("_ALL_MUSIC_", new MediaEditor.LoadCallback() {
                @Override
                public void onLoaded(List<MediaMetadataCompat> children,
                                     String nodeKey, String parentId) {
                    // Removes itself before building, so a later reload of the node does not
                    // rebuild the queue again.
                    library.removeNodeListener("_ALL_MUSIC_", this);
                    setQueueFromIds(queueFileIds, currentFileId, currentMediaId, shuffle);
                }
            });
            library.invalidateNode("_ALL_MUSIC_", "_ALL_MUSIC_");
        }
    }

    /**
     * Ignores ids without a two-part source and custom-queue ids; uses the cached list when
     * present, else waits for the node to load.
     */
    private void restoreQueue(final String mediaId) {
        String[] source = splitMediaId(mediaId);
        if (source.length != 2) {
            return;
        }
        if (source[0].equals(CUSTOM_QUEUE_SOURCE)) {
            return;
        }
        List<MediaMetadataCompat> cachedList
                = library.getMetadataList(source[0], source[1]);
        if (cachedList != null) {
            playMediaId(mediaId);
            // listener will be called in `playMediaId()`
            updateFileIds(cachedList);
        } else {
            fetchSourceThenRestore(source, mediaId);
        }
    }

    /**
     * One-shot subscription: it only acts on the matching node and parent, unsubscribes itself,
     * then plays the id; invalidateNode triggers the load that fires it.
     */
    private void fetchSourceThenRestore(final String[] source, final String mediaId) {
        if (source.length != 2) {
            return;
        }
        library.subscribeNode(source[0], new MediaEditor.LoadCallback() {
            @Override
            public void onLoaded(List<MediaMetadataCompat> children,
                                 String nodeKey, String parentId) {
                if (nodeKey.equals(source[0])
                        && parentId.equals(source[1])) {
                    library.removeNodeListener(source[0], this);
                    playMediaId(mediaId);
                    // listener will be called in `playMediaId()`
                    updateFileIds(children);
                }
            }
        });
        library.invalidateNode(source[0], source[1]);
    }

    /**
     * Central queue update. With shuffle set, the queue is shuffled in place with the current item
     * moved to the front. currentIndex moves to the current item if it is found; if not, the old
     * index is kept while it is still in range, else it becomes 0, or -1 for an empty queue.
     * Example: old index 2, new queue of size 2, item absent, gives max(0, -1) = 0.
     */
    private void applyQueue(List<MediaSessionCompat.QueueItem> newQueue,
                            boolean sourceOrdered, String currentMediaId,
                            String[] currentSource, boolean shuffle) {
        queue = newQueue;
        this.sourceOrdered = sourceOrdered;
        updateQueuedIds(queue);

        int index = -1;
        if (currentMediaId != null) {
            // The id must contain '|', since indexOfId calls equals on the extracted id.
            String id = extractId(currentMediaId);
            if (shuffle) {
                shuffleQueue(queue, id);
            }
            index = indexOfId(queue, id);
        } else {
            if (shuffle) {
                shuffleQueue(queue, null);
            }
        }
        boolean queueHasCurrent = currentIndex >= 0 && currentIndex < queue.size();
        if (index >= 0 || !queueHasCurrent) {
            currentIndex = !queue.isEmpty() ? Math.max(0, index) : index;
        }
        // Subscribing to the source happens before the listener calls, so a reload that follows
        // reaches sourceListener with currentSource already set.
        updateSource(currentSource);
        listener.onQueueChanged(newQueue, sourceOrdered, queueFileIds);
        MediaMetadataCompat metadata
                = getMetadataAtIndex(queue, currentIndex);
        // Reports no current item when the index is invalid or the library has no cached metadata
        // for the item.
        if (getCurrentItem() != null && metadata != null) {
            MediaSessionCompat.QueueItem item = getCurrentItem();
            listener.onCurrentItemChanged(metadata, item.getDescription().getMediaId());
        } else {
            listener.onNoCurrentItem();
        }
    }

  /**
   * Out-of-range indexes, including -1 from a failed lookup, leave currentIndex unchanged.
   */
  private void setCurrentIndex(int index) {
    if (index >= 0 && index < queue.size()) {
      currentIndex = index;
    }
  }

  /**
   * Returns whether the item was found; on a miss the current index is not changed.
   */
  private boolean selectCurrentMediaId(String mediaId) {
    String targetId = extractId(mediaId);
    int index = indexOfId(queue, targetId);
    setCurrentIndex(index);
    return index >= 0;
  }

  /**
   * Builds a custom queue from file ids. A missing current file only fires onSourceMissing and
   * building goes on; if no id has metadata, the method returns without touching the queue or
   * calling the listener.
   */
  private void setQueueFromIds(List<String> idList, String currentFileId, String currentMediaId, boolean shuffle) {
    List<MediaMetadataCompat> metadataList = loadMetadataList(idList);
    MediaMetadataCompat metadata = library.getMetadata(currentFileId);
    String[] customSource = new String[] {
            CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
    };
    if (metadata == null) {
      listener.onSourceMissing();
    }
    List<MediaSessionCompat.QueueItem> queueItems
        = toQueueItems(metadataList, customSource);
    if (queueItems.isEmpty()) {
      return;
    }
    applyQueue(queueItems, false, currentMediaId, customSource, shuffle);
  }

    /**
     * Shuffles in place. A found selected item is swapped to index 0 and only the rest is
     * shuffled: [A,B,C,D] with C selected becomes [C,B,A,D], then B, A and D are shuffled. Lists
     * under two items are left alone.
     */
    private void shuffleQueue(List<MediaSessionCompat.QueueItem> queue, String selectedId) {
        if (queue == null || queue.size() < 2) {
            return;
        }
        int selectedIndex = -1;
        if (selectedId != null) {
            selectedIndex = indexOfId(queue, selectedId);
        }
        if (isValidIndex(selectedIndex, queue)) {
            Collections.swap(queue, 0, selectedIndex);
            Collections.shuffle(queue.subList(1, queue.size()));
        } else {
            Collections.shuffle(queue);
        }
    }

  /**
   * Reverses escapeId in the opposite order, so "a@#b" gives "a/b" and "&^+" gives "&+" rather
   * than "|".
   */
  private static String unescapeId(String id) {
    id = id.replace("&+", "|");
    id = id.replace("&^", "&");
    id = id.replace("@#", "/");
    id = id.replace("@*", "@");
    return id;
  }

  private void updateQueuedIds(List<MediaSessionCompat.QueueItem> queue) {
    queuedMediaIds.clear();
    if (queue.isEmpty()) {
      return;
    }
    for (MediaSessionCompat.QueueItem item : queue) {
      String id = extractId(item.getDescription().getMediaId());
      queuedMediaIds.add(id);
    }
  }

  /**
   * Drops file ids from queueFileIds whose metadata the library no longer returns.
   */
  private void removeUnavailableIds() {
    if (queueFileIds != null && !queueFileIds.isEmpty()) {
      Iterator<String> iter = queueFileIds.iterator();
      while (iter.hasNext()) {
        String id = iter.next();
        if (library.getMetadata(id) == null) {
          iter.remove();
        }
      }
    }
  }

    /**
     * An empty custom queue only unsubscribes. A custom queue never replaces an all-music
     * subscription, and otherwise subscribes to the all-music node so removed files are noticed. A
     * different named source replaces the old subscription. A copy of source is stored, so later
     * changes to the caller's array do not reach currentSource.
     */
    private void updateSource(String[] source) {
        if (source[0].equals(CUSTOM_QUEUE_SOURCE) && queue.isEmpty()) {
            unsubscribeSource();
            return;
        }
        if (!Arrays.equals(source, currentSource)) {
            // in case current source is all music, don't replace it
            if (source[0].equals(CUSTOM_QUEUE_SOURCE) && currentSource != null
                    && currentSource[0].equals("_ALL_MUSIC_")) {
                return;
            }
            unsubscribeSource();
            if (source[0].equals(CUSTOM_QUEUE_SOURCE)) {
                currentSource
                        = new String[] { "_ALL_MUSIC_", "_ALL_MUSIC_" };
            } else {
                currentSource = new String[] { source[0], source[1] };
            }
            library.subscribeNode(currentSource[0], sourceListener);
        }
    }

    /**
     * Merges a reloaded source into a shuffled queue: items still present keep their current order
     * and queue ids, and items that are new to the list are shuffled and appended. Example: queue
     * [C,A,B], new list [A,B,C,D] gives [C,A,B,D]; new list [A,C] gives [C,A]. An empty current
     * queue is left as it is.
     */
    private void reshuffleQueue(List<MediaSessionCompat.QueueItem> newQueue,
                                String[] currentSource) {
        if (queue == null || queue.isEmpty()) {
            return;
        }
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentMediaId = currentItem != null
                ? currentItem.getDescription().getMediaId()
                : null;
        List<MediaSessionCompat.QueueItem> newQueueToUse = new ArrayList<>();
        List<MediaSessionCompat.QueueItem> bucket = new ArrayList<>();
        Set<String> newQueueItemIds = new HashSet<>();
        Set<String> addedItemIds = new HashSet<>();
        for (MediaSessionCompat.QueueItem item : newQueue) {
            String fileId = MediaQueryHandler.getFileId(item.getDescription());
            if (fileId != null) {
                newQueueItemIds.add(fileId);
            }
        }
        for (MediaSessionCompat.QueueItem item : queue) {
            String fileId = MediaQueryHandler.getFileId(item.getDescription());
            if (newQueueItemIds.contains(fileId)) {
                bucket.add(item);
                addedItemIds.add(fileId);
            }
        }
        for (MediaSessionCompat.QueueItem item : newQueue) {
            String fileId = MediaQueryHandler.getFileId(item.getDescription());
            if (!addedItemIds.contains(fileId)) {
                newQueueToUse.add(item);
            }
        }
        if (newQueueToUse.size() > 1) {
            Collections.shuffle(newQueueToUse);
        }
        bucket.addAll(newQueueToUse);
        // Shuffle is false here because the order is already built; passing the current media id
        // keeps the index on the same item.
        applyQueue(bucket, true, currentMediaId, currentSource, false);
    }

    /**
     * Reads the file id from each child's metadata in list order; a child without that key adds a
     * null entry.
     */
    private void updateFileIds(List<MediaMetadataCompat> children) {
        if (sourceFileIds == null) {
            sourceFileIds = new ArrayList<>();
        } else {
            sourceFileIds.clear();
        }
        for (MediaMetadataCompat metadata : children) {
            String fileId = metadata.getString("_custom_metadata_file_id_");
            sourceFileIds.add(fileId);
        }
    }

    private List<String> toFileIds(List<MediaSessionCompat.QueueItem> queue) {
        List<String> ids = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queue) {
            ids.add(MediaQueryHandler.getFileId(item.getDescription()));
        }
        return ids;
    }

    /**
     * Rebuilds each description under the custom source and renumbers queue ids 0..n-1 in list
     * order.
     */
    private List<MediaSessionCompat.QueueItem> toCustomQueueItems(List<MediaSessionCompat.QueueItem> queue) {
        List<MediaSessionCompat.QueueItem> newQueue = new ArrayList<>();
        String[] customSource = new String[] {
                CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
        };
        int i = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            MediaDescriptionCompat description
                    = MediaQueryHandler.rebuildDescription(
                            item.getDescription(), customSource);
            newQueue.add(new MediaSessionCompat.QueueItem(description, i++));
        }
        return newQueue;
    }

    // Joins the escaped source parts with '/' and appends the item id after '|'.
    public static String buildMediaId(String itemId, String... sources) {
        StringBuilder builder = new StringBuilder();
        if (sources != null) {
            for (int i = 0; i < sources.length; ++i) {
                builder.append(escapeId(sources[i]));
                if (i < sources.length - 1) {
                    builder.append('/');
                }
            }
        }
        if (itemId != null) {
            // The item id is not escaped; escaping turns every '|' in a source into "&+", so the
            // first '|' in the result is the separator. Example: ("42", "albums", "a/b") gives
            // "albums/a@#b|42".
            builder.append('|');
            builder.append(itemId);
        }
        return builder.toString();
    }

    /**
     * Queue ids are 0..n-1 in list order; a null list gives an empty queue.
     */
    private List<MediaSessionCompat.QueueItem> toQueueItems(List<MediaMetadataCompat> metadatas, String[] source) {
        List<MediaSessionCompat.QueueItem> result = new ArrayList<>();
        if (metadatas == null) {
            return result;
        }
        int i = 0;
        for (MediaMetadataCompat metadata : metadatas) {
            MediaDescriptionCompat description
                    = MediaQueryHandler.toDescription(metadata, source);
            result.add(new MediaSessionCompat.QueueItem(description, i++));
        }
        return result;
    }

    /**
     * '@' is escaped first and '&' before '|', so the '@' and '&' that the later replacements add
     * are not escaped again: "a/b" becomes "a@#b" and "x|y" becomes "x&+y".
     */
    private static String escapeId(String id) {
        id = id.replace("@", "@*");
        id = id.replace("/", "@#");
        id = id.replace("&", "&^");
        id = id.replace("|", "&+");
        return id;
    }

    /**
     * Everything after the first '|', so an item id may itself contain '|'; null when the id has
     * no '|'.
     */
    public static String extractId(String mediaId) {
        int index = mediaId.indexOf('|');
        if (index >= 0) {
            return mediaId.substring(index + 1);
        } else {
            return null;
        }
    }

    // The item ids of the media ids, in their order.
    public static ArrayList<String> extractIds(List<String> mediaIds) {
        ArrayList<String> ids = new ArrayList<>();
        for (String mediaId : mediaIds) {
            // An entry without '|' adds null at its position.
            ids.add(extractId(mediaId));
        }
        return ids;
    }

    /**
     * Looks up metadata in the library cache by item id; an invalid index gives null.
     */
    private MediaMetadataCompat getMetadataAtIndex(List<MediaSessionCompat.QueueItem> queue, int index) {
    if (!isValidIndex(index, queue)) {
      return null;
    }
    String id = extractId(queue.get(index).getDescription().getMediaId());
    return library.getCachedMetadata(id);
  }

    /**
     * Decodes the part before '|', or the whole string if there is none. Example: "albums/a@#b|42"
     * gives ["albums", "a/b"]. String.split drops trailing empty parts, so an id like "a/|1" gives
     * one part.
     */
    private static String[] splitMediaId(String mediaId) {
        int index = mediaId.indexOf('|');
        if (index >= 0) {
            mediaId = mediaId.substring(0, index);
        }
        String[] source = mediaId.split("/");
        for (int i = 0; i < source.length; ++i) {
            source[i] = unescapeId(source[i]);
        }
        return source;
    }

    /**
     * Returns the position of the first item whose item id equals id, or -1; id must not be null,
     * because equals is called on it.
     */
    private int indexOfId(Iterable<MediaSessionCompat.QueueItem> queue, String id) {
    int i = 0;
    for (MediaSessionCompat.QueueItem item : queue) {
      String itemId = extractId(item.getDescription().getMediaId());
      if (id.equals(itemId)) {
        return i;
      }
      ++i;
    }
    return -1;
  }

    /**
     * Moves one item with a sublist rotation. Example: [A,B,C,D] from 1 to 3 rotates [B,C,D] left,
     * giving [A,C,D,B]; from 3 to 1 rotates it right, giving [A,D,B,C]. The current item's id is
     * read before the move, so the index follows that item.
     */
    void moveQueueItem(int from, int to) {
        if (queue == null) {
            return;
        }
        if (from < 0 || from >= queue.size()
                || to < 0 || to >= queue.size()) {
            return;
        }
        if (from == to) {
            return;
        }
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentId = currentItem != null
                ? currentItem.getDescription().getMediaId() : null;
        if (from < to) {
            Collections.rotate(queue.subList(from, to + 1), -1);
        } else {
            Collections.rotate(queue.subList(to, from + 1), 1);
        }
        // While shuffling, the moved order is re-applied without a new shuffle under the same kind
        // of source; otherwise the queue becomes a custom queue whose file ids follow the new
        // order.
        if (shuffle) {
            String[] currentSource = sourceOrdered && this.currentSource != null
                    ? this.currentSource
                    : new String[] { CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE };
            applyQueue(queue, sourceOrdered,
                    currentId, currentSource, false);
        } else {
            queueFileIds = toFileIds(queue);
            refreshQueue(currentId);
        }
    }

    /**
     * Inserts the cached tracks, in order, right after the current item, so the current index
     * still points at the same item. New queue ids continue from the highest existing one: ids
     * [0,1,2] with current index 1 and ids x and y give [0,1,x=3,y=4,2]. Ids without cached
     * metadata are skipped.
     */
    void addToQueue(List<String> ids) {
        if (queue == null) {
            queue = new ArrayList<>();
        }
        long j = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            long qid = item.getQueueId();
            if (qid >= j) {
                j = qid + 1;
            }
        }
        String[] customSource = new String[] {
                CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
        };
        int index = queue.size() != 0 ? currentIndex + 1 : 0;
        for (String id : ids) {
            MediaMetadataCompat metadata
                    = library.getCachedMetadata(id);
            if (metadata != null) {
                MediaDescriptionCompat description
                        = MediaQueryHandler.toDescription(metadata,
                        customSource);
                MediaSessionCompat.QueueItem item
                        = new MediaSessionCompat.QueueItem(description, j);
                queue.add(index, item);
                j++;
                index++;
            }
        }
        // File ids are taken before the shuffle, so queueFileIds keeps the insertion order that
        // disableShuffle restores.
        queueFileIds = toFileIds(queue);
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentId = currentItem != null
                ? currentItem.getDescription().getMediaId() : null;
        if (shuffle && queue.size() > 1) {
            Collections.shuffle(queue);
        }
        refreshQueue(currentId);
    }

    /**
     * Rebuilds the same list object with the cached tracks for ids; the current item's id is read
     * first, so it stays current if it is among them.
     */
    void replaceQueue(List<String> ids) {
        if (queue == null) {
            queue = new ArrayList<>();
        }
        if (queueFileIds == null) {
            queueFileIds = new ArrayList<>();
        }
        queueFileIds.clear();
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentId = currentItem != null
                ? currentItem.getDescription().getMediaId()
                : null;
        List<MediaSessionCompat.QueueItem> bucket
                = new ArrayList<>();
        String[] customSource = new String[] {
                CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
        };
        long j = queue.isEmpty() ? 0 : queue.size() - 1;
        queuedMediaIds.clear();
        queuedMediaIds.addAll(ids);
        for (String id : ids) {
            MediaMetadataCompat metadata = library.getCachedMetadata(id);
            if (metadata != null) {
                MediaDescriptionCompat description
                        = MediaQueryHandler.toDescription(metadata,
                        customSource);
                bucket.add(new MediaSessionCompat.QueueItem(description, j));
                String fileId = metadata.getString(
                        "_custom_metadata_file_id_");
                queueFileIds.add(fileId);
                j++;
            }
        }
        if (shuffle && bucket.size() > 1) {
            Collections.shuffle(bucket);
        }
        queue.clear();
        queue.addAll(bucket);
        refreshQueue(currentId);
    }

    /**
     * Removes only the first item whose full media id matches. In a source-ordered queue,
     * queueFileIds is first reset to the source's list, so the custom queue that results keeps
     * source order minus that track.
     */
    void removeFromQueue(MediaDescriptionCompat description) {
        if (queue == null) {
            return;
        }
        String mediaId = description.getMediaId();
        Iterator<MediaSessionCompat.QueueItem> iter = queue.iterator();
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentId = currentItem != null
                ? currentItem.getDescription().getMediaId()
                : null;
        if (sourceOrdered && sourceFileIds != null) {
            queueFileIds.clear();
            queueFileIds.addAll(sourceFileIds);
        }
        while (iter.hasNext()) {
            MediaSessionCompat.QueueItem item = iter.next();
            if (!mediaId.equals(item.getDescription().getMediaId())) {
                continue;
            }
            if (queueFileIds != null) {
                String fileId = MediaQueryHandler.getFileId(item.getDescription());
                queueFileIds.remove(fileId);
            }
            iter.remove();
            break;
        }
        // If the removed item was current, applyQueue keeps the old index while it is in range:
        // removing current B from [A,B,C] makes C current; removing current C makes A current.
        refreshQueue(currentId);
    }

    void resetQueue(List<String> ids) {
        if (queue == null) {
            queue = new ArrayList<>();
        } else {
            if (!queue.isEmpty()) {
                queue.clear();
            }
        }
        // Set to -1 before refreshQueue(null), so applyQueue finds the old index out of range and
        // starts at item 0.
        currentIndex = -1;
        String[] customSource = new String[] {
                CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
        };
        int j = 0;
        for (String id : ids) {
            MediaMetadataCompat metadata = library.getCachedMetadata(id);
            if (metadata != null) {
                MediaDescriptionCompat description
                        = MediaQueryHandler.toDescription(metadata, customSource);
                MediaSessionCompat.QueueItem item
                        = new MediaSessionCompat.QueueItem(description, j);
                queue.add(item);
                j++;
            }
        }
        queueFileIds = toFileIds(queue);
        if (shuffle && queue.size() > 1) {
            Collections.shuffle(queue);
        }
        refreshQueue(null);
    }

    /**
     * Fast path: the id is known to the library, belongs to the current item's source and is in
     * the queue, so only currentIndex changes and no listener is called. Otherwise the source's
     * queue is loaded and applied if it holds the item, then the source's file ids are recorded
     * and the custom file ids cleared.
     */
    void playMediaId(String id) {
        String targetId = extractId(id);
        if (!library.containsMediaId(targetId)
                || !isCurrentSource(id)
                || !selectCurrentMediaId(id)) {
            List<MediaSessionCompat.QueueItem> queueItems
                    = loadQueueForId(id);
            if (queueItems != null && indexOfId(queueItems, targetId) >= 0) {
                String[] source = splitMediaId(id);
                boolean isCustom = source[0].equals(CUSTOM_QUEUE_SOURCE);
                applyQueue(queueItems, !isCustom, id, source, shuffle);
                if (!isCustom) {
                    List<MediaMetadataCompat> metadataList
                            = library.getMetadataList(source[0], source[1]);
                    if (metadataList != null) {
                        updateFileIds(metadataList);
                    }
                    queueFileIds.clear();
                }
            }
        }
    }

    /**
     * The flag is set even for queues under two items, so later rebuilds shuffle; re-applying with
     * shuffle puts the current item first and shuffles the rest.
     */
    void enableShuffle() {
        shuffle = true;
        if (queue == null || queue.size() < 2) {
            return;
        }
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        String currentId = currentItem != null
                ? currentItem.getDescription().getMediaId()
                : null;
        if (sourceOrdered && currentSource != null) {
            applyQueue(queue, true,
                    currentId, currentSource, true);
        } else {
            String[] customSource = new String[] {
                    CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
            };
            applyQueue(queue, false,
                    currentId, customSource, true);
        }
    }

    /**
     * Wraps around the ends: size 5, index 4, offset +1 gives 0. Any negative result jumps to the
     * last item, so index 1 with offset -3 also gives 4. No listener is called.
     */
    boolean skipByOffset(int offset) {
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        int i = currentIndex + offset;
        if (i < 0) {
            i = queue.size() - 1;
        } else {
            i %= queue.size();
        }
        boolean valid = isValidIndex(i, queue);
        if (valid) {
            currentIndex = i;
        }
        return valid;
    }

    /**
     * A source-ordered queue is rebuilt in library order, and nothing changes if the source list
     * is no longer cached. A custom queue is rebuilt from queueFileIds, and the following
     * refreshQueue also fires onQueueLoaded.
     */
    void disableShuffle() {
        if (!shuffle) {
            return;
        }
        shuffle = false;
        if (queue == null || queue.isEmpty()) {
            return;
        }
        MediaSessionCompat.QueueItem item = getCurrentItem();
        String mediaId = item != null
                ? item.getDescription().getMediaId()
                : null;
        if (sourceOrdered) {
            if (currentSource != null) {
                List<MediaMetadataCompat> metadataList
                        = library.getMetadataList(currentSource[0], currentSource[1]);
                if (metadataList != null) {
                    applyQueue(toQueueItems(metadataList, currentSource),
                            true, mediaId, currentSource, false);
                }
            }
        } else if (queueFileIds != null) {
            String[] customSource = new String[] {
                    CUSTOM_QUEUE_SOURCE, CUSTOM_QUEUE_SOURCE
            };
            applyQueue(toQueueItems(loadMetadataList(queueFileIds), customSource),
                    false, mediaId, customSource, false);
            refreshQueue(mediaId);
        }
    }

    /**
     * Re-sends the current item, using only cached metadata; no current item or no cached metadata
     * gives onNoCurrentItem.
     */
    void notifyCurrentItem() {
        MediaSessionCompat.QueueItem currentItem = getCurrentItem();
        if (currentItem == null) {
            listener.onNoCurrentItem();
            return;
        }
        String mediaId = extractId(currentItem.getDescription().getMediaId());
        MediaMetadataCompat metadata = library.getCachedMetadata(mediaId);
        if (metadata != null) {
            listener.onCurrentItemChanged(metadata, currentItem.getDescription().getMediaId());
        } else {
            listener.onNoCurrentItem();
        }
    }

    /**
     * Refreshing the emptied queue sets the index to -1 and fires onQueueChanged, onNoCurrentItem
     * and onQueueLoaded; a null queue is left alone.
     */
    void clearQueue() {
        if (queue != null) {
            queue.clear();
            if (queueFileIds != null) {
                queueFileIds.clear();
            }
            refreshQueue(null);
        }
    }

    /**
     * False for a null or empty queue; with one item, index 0 counts as last.
     */
    boolean isLastItem() {
        return queue != null
                && !queue.isEmpty()
                && currentIndex == queue.size() - 1;
    }

    /**
     * Null when the queue is null or currentIndex is out of range, including -1.
     */
    MediaSessionCompat.QueueItem getCurrentItem() {
        if (!isValidIndex(currentIndex, queue)) {
            return null;
        }
        return queue.get(currentIndex);
    }

}
