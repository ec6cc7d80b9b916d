/*
 * Builds the navigation requests that leave the main pager screen. Each static factory returns a
 * NavDirections object that pairs a navigation action resource id with that destination's
 * arguments. Each argument-carrying class keeps its values in a private raw HashMap under
 * snake_case keys. A private constructor fills that map once and rejects null for every required
 * string, and typed getters read the values back. A navigation controller calls getActionId to
 * pick the action and getArguments to get a Bundle built from the same map under the same keys, so
 * a receiving screen must read those exact key strings. equals, hashCode and toString all work
 * from the getters plus the action id.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.nornerel.rmusicplayer.R;

import java.io.Serializable;
import java.util.HashMap;

public class MainPagerFragmentDirections {
  /**
   * This is the only way to get an album request, because the constructor is private. A null
   * required string fails here with IllegalArgumentException, before any navigation starts.
   * albumArtUri may be null.
   */
  @NonNull
  public static MainPagerToAlbumContentAction actionToAlbumContent(@NonNull String parentCategoryId,
                                                                   @NonNull String subCategoryId,
                                                                   @Nullable Uri albumArtUri,
                                                                   @NonNull String displayName,
                                                                   @NonNull String subtitle) {
    return new MainPagerToAlbumContentAction(parentCategoryId, subCategoryId, albumArtUri,
                                             displayName, subtitle);
  }

  /**
   * Takes the album factory's arguments minus subtitle. The result differs from what
   * actionToPlayableMedia returns for the same values only in its class and action id.
   */
  @NonNull
  public static MainPagerToArtistContentAction actionToArtistContent(@NonNull String parentCategoryId,
                                                                     @NonNull String subCategoryId,
                                                                     @Nullable Uri albumArtUri,
                                                                     @NonNull String displayName) {
    return new MainPagerToArtistContentAction(parentCategoryId, subCategoryId, albumArtUri,
                                              displayName);
  }

  /**
   * Carries no arguments: ActionOnlyNavDirections pairs the action id with an empty Bundle, so the
   * now-playing screen receives nothing from this side.
   */
  @NonNull
  public static NavDirections actionToNowPlaying() {
    return new ActionOnlyNavDirections(R.id.action_main_pager_fragment_to_now_playing_fragment);
  }

  /**
   * The only request built without parent_category_id. The playlist screen gets just the
   * sub-category id, the optional art Uri and the display name.
   */
  @NonNull
  public static MainPagerToPlayListContentAction actionToPlayListContent(@NonNull String subCategoryId,
                                                                         @Nullable Uri albumArtUri,
                                                                         @NonNull String displayName) {
    return new MainPagerToPlayListContentAction(subCategoryId, albumArtUri, displayName);
  }

  /**
   * Same four arguments as actionToArtistContent, but the request targets the playable-media
   * action.
   */
  @NonNull
  public static ActionToPlayableMedia actionToPlayableMedia(@NonNull String parentCategoryId,
                                                                     @NonNull String subCategoryId,
                                                                     @Nullable Uri albumArtUri,
                                                                     @NonNull String displayName) {
    return new ActionToPlayableMedia(parentCategoryId, subCategoryId, albumArtUri,
                                              displayName);
  }

  /**
   * Request for the album screen with five arguments. After construction the map holds all five
   * keys, album_art_uri included even when its value is null, so every getter finds its key.
   */
  public static class MainPagerToAlbumContentAction implements NavDirections {
    /**
     * Raw, untyped map written only by the constructor, and that is why the casts in the getters
     * and in getArguments hold. It never changes after construction.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private MainPagerToAlbumContentAction(@NonNull String parentCategoryId,
                                          @NonNull String subCategoryId,
                                          @Nullable Uri albumArtUri, @NonNull String displayName,
                                          @NonNull String subtitle) {
      // Each required value is checked and then stored in turn. A failing check throws before the
      // object reaches the caller, so a half-filled request is never seen.
      if (parentCategoryId == null) throw new IllegalArgumentException(
          "Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) throw new IllegalArgumentException(
          "Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("sub_category_id", subCategoryId);
      // Stored without a check, so a null Uri becomes an explicit null entry rather than a missing
      // key.
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) throw new IllegalArgumentException(
          "Argument \"display_name\" is marked as non-null but was passed a null value.");
      this.arguments.put("display_name", displayName);
      if (subtitle == null) throw new IllegalArgumentException(
          "Argument \"subtitle\" is marked as non-null but was passed a null value.");
      this.arguments.put("subtitle", subtitle);
    }

    @NonNull
    public String getParentCategoryId() {
      // The cast holds because the constructor stores a non-null String under this key.
      return (String) this.arguments.get("parent_category_id");
    }

    @NonNull
    public String getSubCategoryId() {
      return (String) this.arguments.get("sub_category_id");
    }

    @Nullable
    public Uri getAlbumArtUri() {
      // Returns null when the factory got a null Uri. The key is still present, which matters to
      // equals.
      return (Uri) this.arguments.get("album_art_uri");
    }

    @NonNull
    public String getDisplayName() {
      return (String) this.arguments.get("display_name");
    }

    @NonNull
    public String getSubtitle() {
      return (String) this.arguments.get("subtitle");
    }

    /**
     * Copies the map into a fresh Bundle on every call, so edits to the returned Bundle never
     * reach this object. Each containsKey test passes here, because the constructor puts every
     * key.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle result = new Bundle();
      if (this.arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) this.arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (this.arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) this.arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (this.arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) this.arguments.get("album_art_uri");
        // android.net.Uri implements Parcelable, so this branch is taken for both a real Uri and
        // null. A null is stored as an explicit null value under the key, so a reader finds the
        // key present with a null value.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else throw new UnsupportedOperationException(Uri.class.getName() + " must implement " +
            "Parcelable or Serializable or must be an Enum.");
      }
      // display_name and subtitle go in as plain strings under the same keys the getters use.
      if (this.arguments.containsKey("display_name")) {
        String displayName = (String) this.arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      if (this.arguments.containsKey("subtitle")) {
        String subtitle = (String) this.arguments.get("subtitle");
        result.putString("subtitle", subtitle);
      }
      return result;
    }

    /**
     * Resource id of the navigation action that leads to the album screen. equals and hashCode
     * include it as well.
     */
    @Override
    public int getActionId() {
      return R.id.action_main_pager_fragment_to_album_content_fragment;
    }

    /**
     * Checks the class first, so an album request never equals another request type even when the
     * values match. For each key it then requires that both maps hold it, compares the values with
     * null equal only to null, and finally compares action ids.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      MainPagerToAlbumContentAction that = (MainPagerToAlbumContentAction) object;
      if (this.arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      // Null-tolerant comparison. The constructor rules out null here, but the pattern does not
      // rely on that.
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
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
      if (this.arguments.containsKey("subtitle") != that.arguments.containsKey("subtitle")) {
        return false;
      }
      if (getSubtitle() != null ? !getSubtitle().equals(that.getSubtitle()) : that.getSubtitle() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Folds each value's hash into a running int that starts at 1, multiplying by 31 before each
     * addition and using 0 for null; overflow wraps silently. For example, value hashes 5 and 7
     * give 31*1+5 = 36, then 31*36+7 = 1123. Requests that are equal produce the same result.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      // A null album art Uri contributes 0 to the hash.
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + (getSubtitle() != null ? getSubtitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * The label printed here is not the class name, so a log search by class name will not find
     * these lines. Values are printed through String concatenation, so null shows as the text
     * null.
     */
    @Override
    public String toString() {
      return "ActionMainPagerFragmentToAlbumContentFragment(actionId=" + getActionId() + "){" +
          "parentCategoryId=" + getParentCategoryId() +
          ", subCategoryId=" + getSubCategoryId() +
          ", albumArtUri=" + getAlbumArtUri() +
          ", displayName=" + getDisplayName() +
          ", subtitle=" + getSubtitle() +
          "}";
    }
  }

  /**
   * Same layout as the album request without subtitle: four map entries and a four-key Bundle.
   */
  public static class MainPagerToArtistContentAction implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private MainPagerToArtistContentAction(@NonNull String parentCategoryId,
                                           @NonNull String subCategoryId,
                                           @Nullable Uri albumArtUri, @NonNull String displayName) {
      // Same check-then-store order as the album constructor. Only albumArtUri may be null.
      if (parentCategoryId == null) throw new IllegalArgumentException(
          "Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) throw new IllegalArgumentException(
          "Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("sub_category_id", subCategoryId);
      // A null Uri is kept as an explicit entry, so getArguments still writes the key.
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) throw new IllegalArgumentException(
          "Argument \"display_name\" is marked as non-null but was passed a null value.");
      this.arguments.put("display_name", displayName);
    }

    @NonNull
    public String getParentCategoryId() {
      return (String) this.arguments.get("parent_category_id");
    }

    @NonNull
    public String getSubCategoryId() {
      return (String) this.arguments.get("sub_category_id");
    }

    @Nullable
    public Uri getAlbumArtUri() {
      return (Uri) this.arguments.get("album_art_uri");
    }

    @NonNull
    public String getDisplayName() {
      return (String) this.arguments.get("display_name");
    }

    /**
     * Builds a new Bundle with the four keys on each call. It reads from the map, not from fields.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle result = new Bundle();
      if (this.arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) this.arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (this.arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) this.arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (this.arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) this.arguments.get("album_art_uri");
        // Uri is Parcelable, so this branch handles both a set Uri and null.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else throw new UnsupportedOperationException(Uri.class.getName() + " must implement " +
            "Parcelable or Serializable or must be an Enum.");
      }
      if (this.arguments.containsKey("display_name")) {
        String displayName = (String) this.arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    /**
     * Action id for the artist screen. It is the only value besides the class that separates this
     * request from an ActionToPlayableMedia.
     */
    @Override
    public int getActionId() {
      return R.id.action_main_pager_fragment_to_artist_content_fragment;
    }

    /**
     * Uses the same field-by-field test as the album request, over four keys. The getClass check
     * keeps an artist request from equalling an ActionToPlayableMedia built from identical values.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      MainPagerToArtistContentAction that = (MainPagerToArtistContentAction) object;
      if (this.arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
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

    /**
     * The same 31-multiplier fold as the album request over four values, plus the action id. An
     * artist request and a playable-media request with the same values differ in hash only through
     * the action id.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The printed label here likewise differs from the class name.
      return "ActionMainPagerFragmentToArtistContentFragment(actionId=" + getActionId() + "){" +
          "parentCategoryId=" + getParentCategoryId() +
          ", subCategoryId=" + getSubCategoryId() +
          ", albumArtUri=" + getAlbumArtUri() +
          ", displayName=" + getDisplayName() +
          "}";
    }
  }

  /**
   * Three-argument request. parent_category_id is never stored, so getArguments leaves that key
   * out of the Bundle entirely, and a reader asking for it gets nothing.
   */
  public static class MainPagerToPlayListContentAction implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private MainPagerToPlayListContentAction(@NonNull String subCategoryId,
                                             @Nullable Uri albumArtUri,
                                             @NonNull String displayName) {
      // Only subCategoryId and displayName are checked; a null albumArtUri is stored as is.
      if (subCategoryId == null) throw new IllegalArgumentException(
          "Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("sub_category_id", subCategoryId);
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) throw new IllegalArgumentException(
          "Argument \"display_name\" is marked as non-null but was passed a null value.");
      this.arguments.put("display_name", displayName);
    }

    @NonNull
    public String getSubCategoryId() {
      return (String) this.arguments.get("sub_category_id");
    }

    @Nullable
    public Uri getAlbumArtUri() {
      return (Uri) this.arguments.get("album_art_uri");
    }

    @NonNull
    public String getDisplayName() {
      return (String) this.arguments.get("display_name");
    }

    /**
     * Builds a fresh three-key Bundle on each call.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle result = new Bundle();
      if (this.arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) this.arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (this.arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) this.arguments.get("album_art_uri");
        // Uri is Parcelable, so a set Uri and a null one both go through putParcelable.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else throw new UnsupportedOperationException(Uri.class.getName() + " must implement " +
            "Parcelable or Serializable or must be an Enum.");
      }
      if (this.arguments.containsKey("display_name")) {
        String displayName = (String) this.arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    @Override
    public int getActionId() {
      // Action id for the playlist screen.
      return R.id.action_main_pager_fragment_to_play_list_content_fragment;
    }

    /**
     * Compares three keys and then the action id; there is no parent category to check.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      MainPagerToPlayListContentAction that = (MainPagerToPlayListContentAction) object;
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

    /**
     * Starts at 1 and folds three values, then the action id. For example, hashes 2, 3 and 4 give
     * 33, then 1026, then 31810, before the action id is folded in.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMainPagerFragmentToPlayListContentFragment(actionId=" + getActionId() + "){" +
          "subCategoryId=" + getSubCategoryId() +
          ", albumArtUri=" + getAlbumArtUri() +
          ", displayName=" + getDisplayName() +
          "}";
    }
  }

  /**
   * Carries the same four keys as the artist request, so the playable-media screen reads the same
   * key strings. Only the class and the action id tell the two requests apart.
   */
  public static class ActionToPlayableMedia implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionToPlayableMedia(@NonNull String parentCategoryId,
                                           @NonNull String subCategoryId,
                                           @Nullable Uri albumArtUri, @NonNull String displayName) {
      if (parentCategoryId == null) throw new IllegalArgumentException(
          "Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) throw new IllegalArgumentException(
          "Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      this.arguments.put("sub_category_id", subCategoryId);
      // A null Uri is stored as an explicit null entry, so the key stays present.
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) throw new IllegalArgumentException(
          "Argument \"display_name\" is marked as non-null but was passed a null value.");
      this.arguments.put("display_name", displayName);
    }

    @NonNull
    public String getParentCategoryId() {
      return (String) this.arguments.get("parent_category_id");
    }

    @NonNull
    public String getSubCategoryId() {
      return (String) this.arguments.get("sub_category_id");
    }

    @Nullable
    public Uri getAlbumArtUri() {
      return (Uri) this.arguments.get("album_art_uri");
    }

    @NonNull
    public String getDisplayName() {
      return (String) this.arguments.get("display_name");
    }

    /**
     * Like the other requests, this copies the map into a new Bundle on each call.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle result = new Bundle();
      if (this.arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) this.arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (this.arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) this.arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (this.arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) this.arguments.get("album_art_uri");
        // Uri is Parcelable, so this branch is taken whether or not the value is null.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else throw new UnsupportedOperationException(Uri.class.getName() + " must implement " +
            "Parcelable or Serializable or must be an Enum.");
      }
      if (this.arguments.containsKey("display_name")) {
        String displayName = (String) this.arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    @Override
    public int getActionId() {
      // Action id for the playable-media screen.
      return R.id.action_main_pager_fragment_to_playable_media_fragment;
    }

    /**
     * The getClass check stops this request from equalling an artist request that carries
     * identical arguments.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionToPlayableMedia that = (ActionToPlayableMedia) object;
      if (this.arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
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

    /**
     * Folds four values and the action id with the same 31-multiplier scheme as the other
     * requests.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The printed label differs from the class name ActionToPlayableMedia.
      return "ActionMainPagerFragmentToPlayableMediaFragment(actionId=" + getActionId() + "){" +
          "parentCategoryId=" + getParentCategoryId() +
          ", subCategoryId=" + getSubCategoryId() +
          ", albumArtUri=" + getAlbumArtUri() +
          ", displayName=" + getDisplayName() +
          "}";
    }
  }
}
