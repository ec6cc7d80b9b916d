/*
 * Holds four navigation arguments (parent and sub category ids, album art Uri and display name) in
 * a private map keyed by the bundle key names. Only fromBundle creates an instance, and it either
 * stores all four keys or throws on the first invalid one. The getters cast the values back to
 * their types. equals, hashCode and toString read through the getters, so they all see the same
 * values.
 */
package app.equalizer.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class PlayableMediaFragmentArgs implements NavArgs {
    /**
     * Bundle key to value; every key is present after a successful fromBundle, though the Uri
     * value may be null.
     */
    private final HashMap arguments;

    /**
     * Private so that construction always goes through the validation in fromBundle.
     */
    private PlayableMediaFragmentArgs() {
        this.arguments = new HashMap();
    }

    /**
     * Validates parent_category_id, sub_category_id, album_art_uri and display_name in that order.
     * The first absent key, or a null value for a string key, throws IllegalArgumentException
     * naming it, so later keys are never examined after a failure.
     */
    public static PlayableMediaFragmentArgs fromBundle(Bundle bundle) {
        PlayableMediaFragmentArgs playableMediaFragmentArgs = new PlayableMediaFragmentArgs();
        // Must come before the reads so that Parcelable values, including the Uri, unmarshal with
        // this class's loader.
        bundle.setClassLoader(PlayableMediaFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("parent_category_id")) {
            String parentCategoryId = bundle.getString("parent_category_id");
            if (parentCategoryId != null) {
                playableMediaFragmentArgs.arguments.put("parent_category_id", parentCategoryId);
            } else {
                throw new IllegalArgumentException("Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"parent_category_id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("sub_category_id")) {
            String subCategoryId = bundle.getString("sub_category_id");
            if (subCategoryId != null) {
                playableMediaFragmentArgs.arguments.put("sub_category_id", subCategoryId);
            } else {
                throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"sub_category_id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("album_art_uri")) {
            // Uri implements Parcelable, so the value is stored. A present but null Uri is kept,
            // and a value of another type fails the cast with ClassCastException.
            if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
                playableMediaFragmentArgs.arguments.put("album_art_uri", (Uri) bundle.get("album_art_uri"));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"album_art_uri\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("display_name")) {
            String displayName = bundle.getString("display_name");
            if (displayName != null) {
                playableMediaFragmentArgs.arguments.put("display_name", displayName);
                // The only successful return; all four keys are stored by this point.
                return playableMediaFragmentArgs;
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

    public String getParentCategoryId() {
        return (String) this.arguments.get("parent_category_id");
    }

    public String getSubCategoryId() {
        return (String) this.arguments.get("sub_category_id");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            PlayableMediaFragmentArgs playableMediaFragmentArgs = (PlayableMediaFragmentArgs) obj;
            // Per key, presence must match on both sides before the values are compared, with null
            // equal only to null. A subclass instance fails the getClass test and is never equal.
            if (this.arguments.containsKey("parent_category_id") != playableMediaFragmentArgs.arguments.containsKey("parent_category_id")) {
                return false;
            }
            if (getParentCategoryId() != null) {
                if (!getParentCategoryId().equals(playableMediaFragmentArgs.getParentCategoryId())) {
                    return false;
                }
            } else if (playableMediaFragmentArgs.getParentCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("sub_category_id") != playableMediaFragmentArgs.arguments.containsKey("sub_category_id")) {
                return false;
            }
            if (getSubCategoryId() != null) {
                if (!getSubCategoryId().equals(playableMediaFragmentArgs.getSubCategoryId())) {
                    return false;
                }
            } else if (playableMediaFragmentArgs.getSubCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("album_art_uri") != playableMediaFragmentArgs.arguments.containsKey("album_art_uri")) {
                return false;
            }
            if (getAlbumArtUri() != null) {
                if (!getAlbumArtUri().equals(playableMediaFragmentArgs.getAlbumArtUri())) {
                    return false;
                }
            } else if (playableMediaFragmentArgs.getAlbumArtUri() != null) {
                return false;
            }
            if (this.arguments.containsKey("display_name") != playableMediaFragmentArgs.arguments.containsKey("display_name")) {
                return false;
            }
            return getDisplayName() == null ? playableMediaFragmentArgs.getDisplayName() == null : getDisplayName().equals(playableMediaFragmentArgs.getDisplayName());
        }
        return false;
    }

    public int hashCode() {
        // Folds the four values with factor 31, using 0 for null, matching what equals compares.
        // Example: "a" (97), "b" (98), a null Uri and "c" (99) give (((97+31)*31+98)*31+0)*31+99 =
        // 3907525. Overflow wraps in int arithmetic.
        return (((((((getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0) + 31) * 31) + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0)) * 31) + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0)) * 31) + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
    }

    public String toString() {
        // Built through the getters, so a null Uri prints as "null".
        return "PlayableMediaFragmentArgs{parentCategoryId=" + getParentCategoryId() + ", subCategoryId=" + getSubCategoryId() + ", albumArtUri=" + getAlbumArtUri() + ", displayName=" + getDisplayName() + "}";
    }
}
