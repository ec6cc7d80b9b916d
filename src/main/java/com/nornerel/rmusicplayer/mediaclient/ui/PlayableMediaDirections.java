/*
 * Navigation action from the playable media screen to the playlist content screen, created by the
 * static factory and used by the Navigation component through NavDirections. Three arguments are
 * checked and kept in a map by the constructor, then turned into a Bundle by getArguments and read
 * back by the getters. equals, hashCode and toString cover the three values plus the action id, so
 * actions built from the same values compare equal.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import androidx.navigation.NavDirections;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.nornerel.rmusicplayer.R;

import java.io.Serializable;
import java.util.HashMap;

public class PlayableMediaDirections {

    /**
     * Only entry point, as the constructor is private; subCategoryId and displayName are required,
     * while albumArtUri may be null.
     */
    @NonNull
    public static PlayableMediaToPlayListContentAction actionPlayableMediaToPlayListContent(
            @NonNull String subCategoryId, Uri albumArtUri, @NonNull String displayName) {
        return new PlayableMediaToPlayListContentAction(subCategoryId, albumArtUri, displayName);
    }

    @SuppressWarnings("unused")
    public static class PlayableMediaToPlayListContentAction
            implements NavDirections {
        /**
         * Raw map keyed by argument name; getArguments() copies its entries into the navigation Bundle under
         * the same keys.
         */
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        private PlayableMediaToPlayListContentAction(@NonNull String subCategoryId, Uri albumArtUri, @NonNull String displayName) {
            // Rejecting null for the two required arguments means their getters never return null
            // here; a failure on displayName throws away the partly filled map together with the
            // failed construction.
            if (subCategoryId == null) {
                throw new IllegalArgumentException(
                        "Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("sub_category_id", subCategoryId);
            // A null albumArtUri is still put into the map, so getArguments finds the key and
            // writes a null parcelable for it.
            this.arguments.put("album_art_uri", albumArtUri);
            if (displayName == null) {
                throw new IllegalArgumentException(
                        "Argument \"display_name\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("display_name", displayName);
        }

        @Override
        @NonNull
        public Bundle getArguments() {
            Bundle result = new Bundle();
            // The constructor puts all three keys, so these containsKey checks pass for any
            // instance the factory creates.
            if (this.arguments.containsKey("sub_category_id")) {
                String subCategoryId = (String) this.arguments.get("sub_category_id");
                result.putString("sub_category_id", subCategoryId);
            }
            if (this.arguments.containsKey("album_art_uri")) {
                Uri albumArtUri = (Uri) this.arguments.get("album_art_uri");
                // Because Uri implements Parcelable, this branch handles every value, null
                // included, and the two later branches are not reached.
                if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
                    result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
                } else if (Serializable.class.isAssignableFrom(Uri.class)) {
                    result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
                } else {
                    throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                }
            }
            if (this.arguments.containsKey("display_name")) {
                String displayName = (String) this.arguments.get("display_name");
                result.putString("display_name", displayName);
            }
            return result;
        }

        @Override
        public int getActionId() {
            // Navigation-graph action id that NavController pairs with the Bundle from
            // getArguments.
            return R.id.action_playable_media_fragment_to_play_list_content_fragment;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getSubCategoryId() {
            return (String) this.arguments.get("sub_category_id");
        }

        @SuppressWarnings("unchecked")
        public Uri getAlbumArtUri() {
            return (Uri) this.arguments.get("album_art_uri");
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getDisplayName() {
            return (String) this.arguments.get("display_name");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            PlayableMediaToPlayListContentAction that = (PlayableMediaToPlayListContentAction) object;
            // Each argument is checked by map presence first, then by a null-safe value
            // comparison, and the action ids are compared at the end.
            if (this.arguments.containsKey("sub_category_id") != that.arguments.containsKey("sub_category_id")) {
                return false;
            }
            if (getSubCategoryId() != null ? !getSubCategoryId().equals(that.getSubCategoryId()) : that.getSubCategoryId() != null) {
                return false;
            }
            if (this.arguments.containsKey("album_art_uri") != that.arguments.containsKey("album_art_uri")) {
                return false;
            }
            if (getAlbumArtUri() != null ? !getAlbumArtUri().equals(that.getAlbumArtUri()) : that.getAlbumArtUri() != null) {
                return false;
            }
            if (this.arguments.containsKey("display_name") != that.arguments.containsKey("display_name")) {
                return false;
            }
            if (getDisplayName() != null ? !getDisplayName().equals(that.getDisplayName()) : that.getDisplayName() != null) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Folds the same fields equals compares, using 0 for null, so equal actions get equal
            // hashes. Example: three null values give 1, 31, 961, 29791, and then 923521 plus the
            // action id.
            result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
            result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
            result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            // The label names fragments rather than this class and serves only for display.
            return "ActionPlayableMediaFragmentToPlayListContentFragment(actionId=" + getActionId() + "){"
                    + "subCategoryId=" + getSubCategoryId()
                    + ", albumArtUri=" + getAlbumArtUri()
                    + ", displayName=" + getDisplayName()
                    + "}";
        }
    }
}
