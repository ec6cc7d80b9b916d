/*
 * Holds three navigation arguments (sub category id, album art Uri and display name) in a private
 * map that only fromBundle fills. fromBundle validates every key and throws on the first problem.
 * The getters cast the stored values back to their types, and equals, hashCode and toString all
 * read through them.
 */
package app.equalizer.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class PlayListContentFragmentArgs implements NavArgs {
    /**
     * Maps bundle key names to values; once fromBundle returns, all three keys are present.
     */
    private final HashMap arguments;

    /**
     * Private, so the required-key checks in fromBundle cannot be bypassed.
     */
    private PlayListContentFragmentArgs() {
        this.arguments = new HashMap();
    }

    /**
     * Checks sub_category_id, then album_art_uri, then display_name. A missing key, or a null
     * value for either string key, throws IllegalArgumentException naming that key.
     */
    public static PlayListContentFragmentArgs fromBundle(Bundle bundle) {
        PlayListContentFragmentArgs playListContentFragmentArgs = new PlayListContentFragmentArgs();
        // Needed before reading so that the Parcelable Uri is unmarshalled with this class's
        // loader.
        bundle.setClassLoader(PlayListContentFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("sub_category_id")) {
            String subCategoryId = bundle.getString("sub_category_id");
            if (subCategoryId != null) {
                playListContentFragmentArgs.arguments.put("sub_category_id", subCategoryId);
            } else {
                throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"sub_category_id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("album_art_uri")) {
            // Passes because Uri implements Parcelable. A null album_art_uri value is stored as it
            // is, while a value that is not a Uri fails the cast.
            if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
                playListContentFragmentArgs.arguments.put("album_art_uri", (Uri) bundle.get("album_art_uri"));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"album_art_uri\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("display_name")) {
            String displayName = bundle.getString("display_name");
            if (displayName != null) {
                playListContentFragmentArgs.arguments.put("display_name", displayName);
                // The only successful exit, reached once all three keys are stored.
                return playListContentFragmentArgs;
            }
            throw new IllegalArgumentException("Argument \"display_name\" is marked as non-null but was passed a null value.");
        }
        throw new IllegalArgumentException("Required argument \"display_name\" is missing and does not have an android:defaultValue");
    }

    public Uri getAlbumArtUri() {
        return (Uri) this.arguments.get("album_art_uri");
    }

    public String getDisplayName() {
        return (String) this.arguments.get("display_name");
    }

    public String getSubCategoryId() {
        return (String) this.arguments.get("sub_category_id");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            PlayListContentFragmentArgs playListContentFragmentArgs = (PlayListContentFragmentArgs) obj;
            // Each key must be present on both sides or on neither, and then the values must
            // match, with null equal only to null. The getClass check means an instance of a
            // subclass never compares equal.
            if (this.arguments.containsKey("sub_category_id") != playListContentFragmentArgs.arguments.containsKey("sub_category_id")) {
                return false;
            }
            if (getSubCategoryId() != null) {
                if (!getSubCategoryId().equals(playListContentFragmentArgs.getSubCategoryId())) {
                    return false;
                }
            } else if (playListContentFragmentArgs.getSubCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("album_art_uri") != playListContentFragmentArgs.arguments.containsKey("album_art_uri")) {
                return false;
            }
            if (getAlbumArtUri() != null) {
                if (!getAlbumArtUri().equals(playListContentFragmentArgs.getAlbumArtUri())) {
                    return false;
                }
            } else if (playListContentFragmentArgs.getAlbumArtUri() != null) {
                return false;
            }
            if (this.arguments.containsKey("display_name") != playListContentFragmentArgs.arguments.containsKey("display_name")) {
                return false;
            }
            return getDisplayName() == null ? playListContentFragmentArgs.getDisplayName() == null : getDisplayName().equals(playListContentFragmentArgs.getDisplayName());
        }
        return false;
    }

    public int hashCode() {
        // Hashes the same three values that equals compares, using 0 for null. Example: "a" (97),
        // a null Uri and "b" (98) give ((97+31)*31+0)*31+98 = 123106.
        return (((((getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0) + 31) * 31) + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0)) * 31) + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
    }

    @Override
    public String toString() {
        // Concatenation goes through the getters, so a null Uri appears as "null".
        return "PlayListContentFragmentArgs{subCategoryId=" + getSubCategoryId() + ", albumArtUri=" + getAlbumArtUri() + ", displayName=" + getDisplayName() + "}";
    }
}
