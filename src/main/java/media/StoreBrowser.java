/*
 * Base for nodes fed by one sorted media-store query: loadRoot runs the query and hands the result
 * to the subclass's onMusicLoaded. register adds one content observer whose onChange reruns
 * loadRoot. unobserveAll removes that observer, and a later register adds a new one.
 */
package media;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import app.media.MediaEditor;
import app.media.MediaQueryHandler;

/**
 * A node built from the music of the media store in one order; while registered it loads again
 * whenever the media store changes.
 */
abstract class StoreBrowser extends MediaEditor {
    /**
     * Package-visible so subclasses can report their loaded nodes through it.
     */
    final MediaEditor.EditCallback callback;
    private final ContentResolver resolver;
    private final String sortOrder;
    private MediaEditor.MediaObserver observer;

    StoreBrowser(String rootId, String sortOrder, ContentResolver resolver, MediaEditor.EditCallback callback) {
        super(rootId);
        this.sortOrder = sortOrder;
        this.resolver = resolver;
        this.callback = callback;
    }

    abstract void onMusicLoaded(List<MediaMetadataCompat> list);

    @Override
    public void loadRoot() {
        queryMusic(resolver, sortOrder, new MediaQueryHandler.QueryCallback() {
            @Override
            public void onListLoaded(List<MediaMetadataCompat> mediaList) {
                onMusicLoaded(mediaList);
            }
        });
    }

    @Override
    public void register() {
        // startObserving registers a node once per key it serves; one observer is enough.
        if (observer == null) {
            // The observer is given handlers on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            observer = new MediaEditor.MediaObserver(handler, handler) {
                @Override
                public void onChange() {
                    loadRoot();
                }
            };
            // true also reports changes to uris below the audio uri, such as a single track's row;
            // each change reruns the full query.
            resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
    }

    @Override
    public void unobserveAll() {
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
            // Cleared so that a later register creates and registers a fresh observer.
            observer = null;
        }
    }

    @Override
    public void release() {
    }
}
