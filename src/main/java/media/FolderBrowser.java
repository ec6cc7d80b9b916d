package media;

import android.content.ContentResolver;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.io.File;
import java.util.List;

import app.media.MediaEditor;

/**
 * The music by folder: one item per folder (id = the folder's path, ordered by path), whose
 * children are its tracks ordered by file path.
 */
public class FolderBrowser extends GroupBrowser {

    public FolderBrowser(ContentResolver resolver, MediaEditor.EditCallback callback) {
        // Sorting by full path keeps each folder's tracks together and puts the folders in path
        // order.
        super("_BROWSABLE_FOLDER_", "_BY_FOLDER_", MediaStore.Audio.Media.DATA + " COLLATE NOCASE", resolver, callback);
    }

    @Override
    String groupKey(MediaMetadataCompat metadata) {
        // The parent directory path is both the group key and the group's media id.
        return new File(metadata.getString("_custom_metadata_file_path_")).getParent();
    }

    @Override
    MediaDescriptionCompat.Builder describeGroup(List<MediaMetadataCompat> tracks) {
        // The title is the last path segment, so /music/rock gives rock, and the subtitle is the
        // full path.
        File folder = new File(groupKey(tracks.get(0)));
        return new MediaDescriptionCompat.Builder()
                .setTitle(folder.getName())
                .setSubtitle(folder.getPath());
    }
}
