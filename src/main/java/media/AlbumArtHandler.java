package media;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.MediaMetadataCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.equalizer.data.TrackEntry;

/**
 * Checks the user's preferred album art on a background looper. Message 2 finds which of the
 * preferred art uris can still be opened and hands them to the listener on the main handler:
 * the uris themselves (onValidArtUris) and the file id to uri map of them (onArtReady). The
 * handler serves one message, then quits its looper.
 */
public class AlbumArtHandler extends Handler {
    private final Handler mainHandler;
    private final AlbumArtListener listener;
    private final ContentResolver resolver;
    private HashMap<String, String> preferredArt = new HashMap<>();

    public AlbumArtHandler(Looper looper, Handler mainHandler, AlbumArtListener listener, ContentResolver resolver) {
        super(looper);
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.resolver = resolver;
    }

    /**
     * The preferred art uri of each file id, to be checked.
     */
    public void applyPreferredArt(HashMap<String, String> fileIdToArtUri) {
        // The map is kept as given, not copied, and must be set before message 2 is sent.
        preferredArt = fileIdToArtUri;
    }

    /**
     * Replaces each track of the list that has user data by a copy carrying its preferred album
     * art.
     */
    public static void applyUserDataTo(List<MediaMetadataCompat> list, HashMap<String, TrackEntry> userData) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            // A track without a file id looks up the null key, which HashMap allows.
            TrackEntry entry = userData.get(list.get(i).getString("_custom_metadata_file_id_"));
            if (entry != null) {
                // MediaMetadataCompat cannot be changed, so a rebuilt copy with the extra key
                // replaces the track in place. The list must therefore be mutable.
                list.set(i, new MediaMetadataCompat.Builder(list.get(i))
                        .putString("_custom_metadata_preferred_album_art_", entry.preferredAlbumArtUri)
                        .build());
            }
        }
    }

    private boolean canOpen(String uri) {
        // Opening the uri for reading is the existence check. Try-with-resources closes the
        // descriptor at once.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(Uri.parse(uri), "r")) {
            return fd != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void checkPreferredArt() {
        // This runs on the background looper, and every listener call is posted to the main
        // handler.
        mainHandler.post(listener::onStarted);
        HashMap<String, String> valid = new HashMap<>();
        HashSet<String> validUris = new HashSet<>();
        for (Map.Entry<String, String> art : preferredArt.entrySet()) {
            if (canOpen(art.getValue())) {
                valid.put(art.getKey(), art.getValue());
                validUris.add(art.getValue());
            }
        }
        // Both results go in one post, after onStarted, so the listener receives them together.
        mainHandler.post(() -> {
            listener.onArtReady(valid);
            listener.onValidArtUris(validUris);
        });
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2) {
            checkPreferredArt();
        }
        // This runs after any message, not only 2. quitSafely delivers messages already due, then
        // ends the looper, so later sends are not handled.
        getLooper().quitSafely();
    }

    public interface AlbumArtListener {
        void onStarted();

        void onArtReady(HashMap<String, String> fileIdToArtUri);

        /**
         * The preferred art uris that still exist.
         */
        void onValidArtUris(HashSet<String> artUris);

        void onUrisReady(HashMap<String, Uri> uris);
    }
}
