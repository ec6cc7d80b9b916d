package media;

import android.content.ContentResolver;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import app.media.MediaEditor;

/**
 * The music by album: one item per album (id = album id, ordered by title, subtitle = artist,
 * icon = album art), whose children are the album's tracks ordered by track number.
 */
public class AlbumBrowser extends GroupBrowser {

    public AlbumBrowser(ContentResolver resolver, MediaEditor.EditCallback callback) {
        // The order groups tracks by album name, then by track number within each album.
        // GroupBrowser keeps this order.
        super("_BROWSABLE_ALBUM_", "_BY_ALBUM_", MediaStore.Audio.Media.ALBUM + " COLLATE NOCASE, "
                + MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE + " COLLATE NOCASE",
                resolver, callback);
    }

    @Override
    String groupKey(MediaMetadataCompat metadata) {
        // Grouping by album id keeps two albums with the same title apart.
        return metadata.getString("_custom_metadata_album_id_");
    }

    @Override
    MediaDescriptionCompat.Builder describeGroup(List<MediaMetadataCompat> tracks) {
        // A group always has at least one track. Its album and artist name the group.
        MediaMetadataCompat first = tracks.get(0);
        return new MediaDescriptionCompat.Builder()
                .setTitle(first.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .setSubtitle(first.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }
}
