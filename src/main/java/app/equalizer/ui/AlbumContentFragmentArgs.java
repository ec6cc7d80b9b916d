/*
 * Holds the five navigation arguments of one destination (parent and sub category ids, album art
 * Uri, display name and subtitle) in a private map keyed by the bundle key names. fromBundle is
 * the only way to create an instance. It reads and validates every key and throws on the first
 * missing or invalid one. The getters cast the map values back to their types, and equals,
 * hashCode and toString all read through those getters, so the three agree on which values count.
 */
package app.equalizer.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class AlbumContentFragmentArgs implements NavArgs {
    /**
     * Raw map from bundle key to value. Only fromBundle fills it, and it puts all five keys before
     * returning, so every key is present in any instance a caller receives.
     */
    private final HashMap arguments;

    /**
     * Private so that instances can only come from fromBundle, which is where the required keys
     * are enforced.
     */
    private AlbumContentFragmentArgs() {
        this.arguments = new HashMap();
    }

    /**
     * Checks keys in a fixed order: parent_category_id, sub_category_id, album_art_uri,
     * display_name, subtitle. The first key that is absent, or a string key present with a null
     * value, throws IllegalArgumentException naming that key. A bundle lacking both ids therefore
     * reports only parent_category_id.
     */
    public static AlbumContentFragmentArgs fromBundle(Bundle bundle) {
        AlbumContentFragmentArgs albumContentFragmentArgs = new AlbumContentFragmentArgs();
        // Set before any read so that the bundle unmarshals Parcelable values such as the Uri with
        // this class's loader.
        bundle.setClassLoader(AlbumContentFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("parent_category_id")) {
            String parentCategoryId = bundle.getString("parent_category_id");
            if (parentCategoryId != null) {
                albumContentFragmentArgs.arguments.put("parent_category_id", parentCategoryId);
            } else {
                throw new IllegalArgumentException("Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"parent_category_id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("sub_category_id")) {
            String subCategoryId = bundle.getString("sub_category_id");
            if (subCategoryId != null) {
                albumContentFragmentArgs.arguments.put("sub_category_id", subCategoryId);
            } else {
                throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"sub_category_id\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("album_art_uri")) {
            // Uri implements Parcelable, so this check passes and the value is stored. Unlike the
            // string keys, a present but null album_art_uri is accepted, and a value of another
            // type fails the cast with ClassCastException.
            if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
                albumContentFragmentArgs.arguments.put("album_art_uri", (Uri) bundle.get("album_art_uri"));
            } else {
                throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new IllegalArgumentException("Required argument \"album_art_uri\" is missing and does not have an android:defaultValue");
        }
        if (bundle.containsKey("display_name")) {
            String displayName = bundle.getString("display_name");
            if (displayName != null) {
                albumContentFragmentArgs.arguments.put("display_name", displayName);
                // subtitle is read only after display_name has been stored. The method returns
                // from here when both are valid, and each throw below handles one failing branch.
                if (bundle.containsKey("subtitle")) {
                    String subtitle = bundle.getString("subtitle");
                    if (subtitle != null) {
                        albumContentFragmentArgs.arguments.put("subtitle", subtitle);
                        return albumContentFragmentArgs;
                    }
                    throw new IllegalArgumentException("Argument \"subtitle\" is marked as non-null but was passed a null value.");
                }
                throw new IllegalArgumentException("Required argument \"subtitle\" is missing and does not have an android:defaultValue");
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

    public String getSubtitle() {
        return (String) this.arguments.get("subtitle");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            AlbumContentFragmentArgs albumContentFragmentArgs = (AlbumContentFragmentArgs) obj;
            // For each key, the two sides must first agree on whether the key is present. The
            // values are then compared, with null equal only to null.
            if (this.arguments.containsKey("parent_category_id") != albumContentFragmentArgs.arguments.containsKey("parent_category_id")) {
                return false;
            }
            if (getParentCategoryId() != null) {
                if (!getParentCategoryId().equals(albumContentFragmentArgs.getParentCategoryId())) {
                    return false;
                }
            } else if (albumContentFragmentArgs.getParentCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("sub_category_id") != albumContentFragmentArgs.arguments.containsKey("sub_category_id")) {
                return false;
            }
            if (getSubCategoryId() != null) {
                if (!getSubCategoryId().equals(albumContentFragmentArgs.getSubCategoryId())) {
                    return false;
                }
            } else if (albumContentFragmentArgs.getSubCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("album_art_uri") != albumContentFragmentArgs.arguments.containsKey("album_art_uri")) {
                return false;
            }
            if (getAlbumArtUri() != null) {
                if (!getAlbumArtUri().equals(albumContentFragmentArgs.getAlbumArtUri())) {
                    return false;
                }
            } else if (albumContentFragmentArgs.getAlbumArtUri() != null) {
                return false;
            }
            if (this.arguments.containsKey("display_name") != albumContentFragmentArgs.arguments.containsKey("display_name")) {
                return false;
            }
            if (getDisplayName() != null) {
                if (!getDisplayName().equals(albumContentFragmentArgs.getDisplayName())) {
                    return false;
                }
            } else if (albumContentFragmentArgs.getDisplayName() != null) {
                return false;
            }
            if (this.arguments.containsKey("subtitle") != albumContentFragmentArgs.arguments.containsKey("subtitle")) {
                return false;
            }
            return getSubtitle() == null ? albumContentFragmentArgs.getSubtitle() == null : getSubtitle().equals(albumContentFragmentArgs.getSubtitle());
        }
        return false;
    }

    public int hashCode() {
        // A 31-based fold over the same five values that equals compares, using 0 for null, so
        // equal objects hash equally. Example: ids "a" (97) and "b" (98), a null Uri, names "c"
        // (99) and "d" (100) give ((((97+31)*31+98)*31+0)*31+99)*31+100 = 121133375. Larger hashes
        // wrap around in int arithmetic.
        return (((((((((getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0) + 31) * 31) + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0)) * 31) + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0)) * 31) + (getDisplayName() != null ? getDisplayName().hashCode() : 0)) * 31) + (getSubtitle() != null ? getSubtitle().hashCode() : 0);
    }

    @Override
    public String toString() {
        // Values are concatenated through the getters, so a null Uri prints as "null".
        return "AlbumContentFragmentArgs{parentCategoryId=" + getParentCategoryId() + ", subCategoryId=" + getSubCategoryId() + ", albumArtUri=" + getAlbumArtUri() + ", displayName=" + getDisplayName() + ", subtitle=" + getSubtitle() + "}";
    }
}
