package media;

import android.content.ContentResolver;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import app.media.MediaEditor;

/**
 * The music by artist: one item per artist (id = artist id, ordered by name), whose children are
 * the artist's tracks ordered by album, then track number.
 */
public class ArtistBrowser extends GroupBrowser {

    public ArtistBrowser(ContentResolver resolver, MediaEditor.EditCallback callback) {
        // The order is artist, then album and track number, so each artist's tracks run album by
        // album.
        super("_BROWSABLE_ARTIST_", "_BY_ARTIST_", MediaStore.Audio.Media.ARTIST + " COLLATE NOCASE, "
                + MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE, " + MediaStore.Audio.Media.TRACK + ", "
                + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE", resolver, callback);
    }

    @Override
    String groupKey(MediaMetadataCompat metadata) {
        // Keyed by artist id. The name shown is the first track's artist.
        return metadata.getString("_custom_metadata_artist_id_");
    }

    @Override
    MediaDescriptionCompat.Builder describeGroup(List<MediaMetadataCompat> tracks) {
        return new MediaDescriptionCompat.Builder()
                .setTitle(tracks.get(0).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }
}
