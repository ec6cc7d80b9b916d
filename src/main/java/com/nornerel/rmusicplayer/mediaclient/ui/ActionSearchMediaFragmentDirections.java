/*
 * Builds the navigation actions that lead away from the search screen to album, artist, playlist
 * and playable media destinations. Each static factory passes its values to a private constructor.
 * The constructor throws IllegalArgumentException for a null required string and stores every
 * value in a raw HashMap under the same key string the Bundle uses. After that the map is only
 * read: getArguments() copies it into a fresh Bundle, and the typed getters, equals, hashCode and
 * toString all look values up in it. Nothing changes the map after construction, so an action's
 * arguments stay as they were built.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import androidx.navigation.NavDirections;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.nornerel.rmusicplayer.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the navigation actions out of the search screen. Each factory returns an action object
 * whose getActionId() gives the destination id and whose getArguments() gives the argument Bundle. The key strings used
 * here must match the ones the destination reads back.
 */
public class ActionSearchMediaFragmentDirections {
  /**
   * Only this factory takes a subtitle. All four strings must be non-null and albumArtUri may be
   * null. A null string makes the constructor throw, so no action object is returned.
   */
  public static ActionSearchMediaFragmentToAlbumContentFragment actionToAlbumContent(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName, String subtitle) {
    return new ActionSearchMediaFragmentToAlbumContentFragment(parentCategoryId, subCategoryId, albumArtUri, displayName, subtitle);
  }

  /**
   * The caller gets back an action whose four values are already in its map. A null albumArtUri is
   * accepted and later appears in the Bundle as a key with a null value.
   */
  public static ActionSearchMediaFragmentToArtistContentFragment actionToArtistContent(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName) {
    return new ActionSearchMediaFragmentToArtistContentFragment(parentCategoryId, subCategoryId, albumArtUri, displayName);
  }

  /**
   * subCategoryId and displayName must be non-null, and albumArtUri may be null.
   */
  public static ActionSearchMediaFragmentToPlayListContentFragment actionToPlayListContent(String subCategoryId, Uri albumArtUri, String displayName) {
    return new ActionSearchMediaFragmentToPlayListContentFragment(subCategoryId, albumArtUri, displayName);
  }

  /**
   * Takes the same arguments as actionToArtistContent, but getActionId() returns a different action id.
   */
  public static ActionSearchMediaFragmentToPlayableMediaFragment actionToPlayableMedia(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName) {
    // The constructor checks for nulls in parameter order. If both parentCategoryId and
    // displayName are null, the exception names parent_category_id.
    return new ActionSearchMediaFragmentToPlayableMediaFragment(parentCategoryId, subCategoryId, albumArtUri, displayName);
  }

  /**
   * Holds five values. equals and hashCode cover all five plus the action id, so two actions built
   * from equal strings and Uris compare equal and hash alike.
   */
  public static class ActionSearchMediaFragmentToAlbumContentFragment implements NavDirections {
    /**
     * The map keys are the Bundle keys used in getArguments(). Renaming one here without renaming it in getArguments()
     * and the getters makes the getter return null.
     */
    private final HashMap arguments = new HashMap();

    /**
     * The puts into the raw HashMap are unchecked operations, which this annotation silences. The
     * getters later read the values back by casting.
     */
    @SuppressWarnings("unchecked")
    private ActionSearchMediaFragmentToAlbumContentFragment(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName, String subtitle) {
      // Each required value is checked just before it is put. A throw leaves a half-filled map on
      // an object that never reaches the caller.
      if (parentCategoryId == null) {
        throw new IllegalArgumentException("Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) {
        throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sub_category_id", subCategoryId);
      // Stored with no check, so a null Uri still creates the key. equals later treats two null
      // Uris as a match.
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"display_name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("display_name", displayName);
      // This check runs last, so the message names subtitle only when the four earlier values were
      // accepted.
      if (subtitle == null) {
        throw new IllegalArgumentException("Argument \"subtitle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("subtitle", subtitle);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // A new Bundle is built on every call, so a caller's changes to the returned Bundle never
      // reach this object's map.
      Bundle result = new Bundle();
      // The constructor puts every key, so for a factory-built object each containsKey test passes
      // and all five values are written.
      if (arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) arguments.get("album_art_uri");
        // android.net.Uri implements Parcelable, so this test is true and the Uri goes in through
        // putParcelable whether or not it is null. Parcelable.class.cast returns null when given
        // null.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else {
          throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("display_name")) {
        String displayName = (String) arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      if (arguments.containsKey("subtitle")) {
        String subtitle = (String) arguments.get("subtitle");
        result.putString("subtitle", subtitle);
      }
      return result;
    }

    @Override
    public int getActionId() {
      // The id comes from the generated R class. equals and hashCode both include it.
      return R.id.action_search_media_to_album_content;
    }

    @SuppressWarnings("unchecked")
    public String getParentCategoryId() {
      // A null here would need a missing key. The constructor rejects a null id and always puts
      // the key, so a factory-built object returns non-null.
      return (String) arguments.get("parent_category_id");
    }

    @SuppressWarnings("unchecked")
    public String getSubCategoryId() {
      return (String) arguments.get("sub_category_id");
    }

    @SuppressWarnings("unchecked")
    public Uri getAlbumArtUri() {
      // Of this class's getters, only this one can return null for a factory-built object, and
      // only when the factory was given a null Uri.
      return (Uri) arguments.get("album_art_uri");
    }

    @SuppressWarnings("unchecked")
    public String getDisplayName() {
      return (String) arguments.get("display_name");
    }

    @SuppressWarnings("unchecked")
    public String getSubtitle() {
      return (String) arguments.get("subtitle");
    }

    @Override
    public boolean equals(Object object) {
      // An instance equals itself, so this returns true before any map lookup.
      if (this == object) {
          return true;
      }
      // Because this tests getClass() rather than instanceof, only this exact class can compare
      // equal. An action of another class never matches, even with the same argument values.
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSearchMediaFragmentToAlbumContentFragment that = (ActionSearchMediaFragmentToAlbumContentFragment) object;
      // Key presence is compared before the value, so an absent key and a key mapped to null count
      // as different. Factory-built objects have every key on both sides.
      if (arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
      if (arguments.containsKey("sub_category_id") != that.arguments.containsKey("sub_category_id")) {
        return false;
      }
      if (getSubCategoryId() != null ? !getSubCategoryId().equals(that.getSubCategoryId()) : that.getSubCategoryId() != null) {
        return false;
      }
      if (arguments.containsKey("album_art_uri") != that.arguments.containsKey("album_art_uri")) {
        return false;
      }
      // The comparison is null-safe: two null Uris match, a null and a non-null Uri do not, and
      // otherwise Uri.equals decides.
      if (getAlbumArtUri() != null ? !getAlbumArtUri().equals(that.getAlbumArtUri()) : that.getAlbumArtUri() != null) {
        return false;
      }
      if (arguments.containsKey("display_name") != that.arguments.containsKey("display_name")) {
        return false;
      }
      if (getDisplayName() != null ? !getDisplayName().equals(that.getDisplayName()) : that.getDisplayName() != null) {
        return false;
      }
      if (arguments.containsKey("subtitle") != that.arguments.containsKey("subtitle")) {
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

    @Override
    public int hashCode() {
      // Each field is folded in as result = 31 * result + h, with h = 0 for a null value, and int
      // overflow wraps silently. Six multiplications give the start value 1 a constant part of
      // 31^6 = 887503681. Each field hash is added on top of that, times a power of 31.
      int result = 1;
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + (getSubtitle() != null ? getSubtitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Reads through the getters, so a null Uri prints as the text null. A non-null Uri is
      // printed with its own toString.
      return "ActionSearchMediaFragmentToAlbumContentFragment(actionId=" + getActionId() + "){"
          + "parentCategoryId=" + getParentCategoryId()
          + ", subCategoryId=" + getSubCategoryId()
          + ", albumArtUri=" + getAlbumArtUri()
          + ", displayName=" + getDisplayName()
          + ", subtitle=" + getSubtitle()
          + "}";
    }
  }

  /**
   * An action with four values: the album action's values without the subtitle.
   */
  public static class ActionSearchMediaFragmentToArtistContentFragment implements NavDirections {
    /**
     * A raw map keyed by the Bundle key strings. Each getter casts its entry back, so a value of
     * the wrong type under a key would throw ClassCastException when read.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSearchMediaFragmentToArtistContentFragment(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName) {
      // parent_category_id is checked first, so its name appears in the exception whenever it is
      // null, whatever else is null.
      if (parentCategoryId == null) {
        throw new IllegalArgumentException("Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) {
        throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sub_category_id", subCategoryId);
      // album_art_uri is the one nullable argument, so it is stored even when null. The key is
      // therefore always present, and getArguments() always writes it.
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"display_name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("display_name", displayName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // Writes three strings and the Uri under their keys. Bundle lookups are by key, so the order
      // of the puts does not matter to a reader.
      Bundle result = new Bundle();
      if (arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) arguments.get("album_art_uri");
        // A null Uri still goes through putParcelable, so the destination sees album_art_uri
        // present with a null value rather than missing.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else {
          throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("display_name")) {
        String displayName = (String) arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    @Override
    public int getActionId() {
      return R.id.action_search_media_to_artist_content;
    }

    @SuppressWarnings("unchecked")
    public String getParentCategoryId() {
      return (String) arguments.get("parent_category_id");
    }

    @SuppressWarnings("unchecked")
    public String getSubCategoryId() {
      return (String) arguments.get("sub_category_id");
    }

    @SuppressWarnings("unchecked")
    public Uri getAlbumArtUri() {
      // May return null when the factory was given a null Uri. For factory-built objects the other
      // three getters never return null.
      return (Uri) arguments.get("album_art_uri");
    }

    @SuppressWarnings("unchecked")
    public String getDisplayName() {
      return (String) arguments.get("display_name");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      // As in the album action, only the exact same class can compare equal.
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSearchMediaFragmentToArtistContentFragment that = (ActionSearchMediaFragmentToArtistContentFragment) object;
      if (arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
      if (arguments.containsKey("sub_category_id") != that.arguments.containsKey("sub_category_id")) {
        return false;
      }
      if (getSubCategoryId() != null ? !getSubCategoryId().equals(that.getSubCategoryId()) : that.getSubCategoryId() != null) {
        return false;
      }
      // Both maps hold album_art_uri even for a null Uri, so this presence test passes and the
      // value comparison below decides.
      if (arguments.containsKey("album_art_uri") != that.arguments.containsKey("album_art_uri")) {
        return false;
      }
      if (getAlbumArtUri() != null ? !getAlbumArtUri().equals(that.getAlbumArtUri()) : that.getAlbumArtUri() != null) {
        return false;
      }
      if (arguments.containsKey("display_name") != that.arguments.containsKey("display_name")) {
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
      // With four fields and the id there are five multiplications, so the start value 1
      // contributes 31^5 = 28629151. A null Uri adds 0 at the third step, and overflow wraps
      // without error.
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints the action id first, then the four values in constructor order.
      return "ActionSearchMediaFragmentToArtistContentFragment(actionId=" + getActionId() + "){"
          + "parentCategoryId=" + getParentCategoryId()
          + ", subCategoryId=" + getSubCategoryId()
          + ", albumArtUri=" + getAlbumArtUri()
          + ", displayName=" + getDisplayName()
          + "}";
    }
  }

  /**
   * An action to the playlist content screen. It has no parent_category_id, so getArguments() never writes
   * that key, and the destination must not require it.
   */
  public static class ActionSearchMediaFragmentToPlayListContentFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSearchMediaFragmentToPlayListContentFragment(String subCategoryId, Uri albumArtUri, String displayName) {
      // Without a parent id, this constructor starts its checks with sub_category_id. It therefore
      // throws for that key before looking at displayName.
      if (subCategoryId == null) {
        throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sub_category_id", subCategoryId);
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"display_name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("display_name", displayName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // The resulting Bundle holds at most three keys: sub_category_id, album_art_uri and
      // display_name.
      Bundle result = new Bundle();
      if (arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) arguments.get("album_art_uri");
        // Uri is Parcelable, so this branch handles every value, null included.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else {
          throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("display_name")) {
        String displayName = (String) arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    @Override
    public int getActionId() {
      return R.id.action_search_media_to_play_list_content;
    }

    @SuppressWarnings("unchecked")
    public String getSubCategoryId() {
      return (String) arguments.get("sub_category_id");
    }

    @SuppressWarnings("unchecked")
    public Uri getAlbumArtUri() {
      // Returns null only when the factory was given a null Uri.
      return (Uri) arguments.get("album_art_uri");
    }

    @SuppressWarnings("unchecked")
    public String getDisplayName() {
      return (String) arguments.get("display_name");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSearchMediaFragmentToPlayListContentFragment that = (ActionSearchMediaFragmentToPlayListContentFragment) object;
      // Comparison starts with the sub category id, because this map never holds a parent id.
      if (arguments.containsKey("sub_category_id") != that.arguments.containsKey("sub_category_id")) {
        return false;
      }
      if (getSubCategoryId() != null ? !getSubCategoryId().equals(that.getSubCategoryId()) : that.getSubCategoryId() != null) {
        return false;
      }
      if (arguments.containsKey("album_art_uri") != that.arguments.containsKey("album_art_uri")) {
        return false;
      }
      if (getAlbumArtUri() != null ? !getAlbumArtUri().equals(that.getAlbumArtUri()) : that.getAlbumArtUri() != null) {
        return false;
      }
      if (arguments.containsKey("display_name") != that.arguments.containsKey("display_name")) {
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
      // Three fields plus the id mean four multiplications, so the start value 1 contributes 31^4
      // = 923521 before the field hashes are added.
      int result = 1;
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Lists only the three stored values after the action id.
      return "ActionSearchMediaFragmentToPlayListContentFragment(actionId=" + getActionId() + "){"
          + "subCategoryId=" + getSubCategoryId()
          + ", albumArtUri=" + getAlbumArtUri()
          + ", displayName=" + getDisplayName()
          + "}";
    }
  }

  /**
   * An action to the playable media screen. It has the same argument set and checks as the artist
   * action and differs only in the id from getActionId(), so the two must not be swapped when adding
   * arguments.
   */
  public static class ActionSearchMediaFragmentToPlayableMediaFragment implements NavDirections {
    /**
     * Holds the same four keys as the artist action's map, each with the same type.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSearchMediaFragmentToPlayableMediaFragment(String parentCategoryId, String subCategoryId, Uri albumArtUri, String displayName) {
      // Checks and stores the four keys in the same order as the artist constructor, so identical
      // inputs fail with the same message in both.
      if (parentCategoryId == null) {
        throw new IllegalArgumentException("Argument \"parent_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("parent_category_id", parentCategoryId);
      if (subCategoryId == null) {
        throw new IllegalArgumentException("Argument \"sub_category_id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sub_category_id", subCategoryId);
      this.arguments.put("album_art_uri", albumArtUri);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"display_name\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("display_name", displayName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // Produces a Bundle with the same keys and value types as the artist action's
      // getArguments().
      Bundle result = new Bundle();
      if (arguments.containsKey("parent_category_id")) {
        String parentCategoryId = (String) arguments.get("parent_category_id");
        result.putString("parent_category_id", parentCategoryId);
      }
      if (arguments.containsKey("sub_category_id")) {
        String subCategoryId = (String) arguments.get("sub_category_id");
        result.putString("sub_category_id", subCategoryId);
      }
      if (arguments.containsKey("album_art_uri")) {
        Uri albumArtUri = (Uri) arguments.get("album_art_uri");
        // As in the other actions, this branch runs for every Uri value, including null.
        if (Parcelable.class.isAssignableFrom(Uri.class) || albumArtUri == null) {
          result.putParcelable("album_art_uri", Parcelable.class.cast(albumArtUri));
        } else if (Serializable.class.isAssignableFrom(Uri.class)) {
          result.putSerializable("album_art_uri", Serializable.class.cast(albumArtUri));
        } else {
          throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      if (arguments.containsKey("display_name")) {
        String displayName = (String) arguments.get("display_name");
        result.putString("display_name", displayName);
      }
      return result;
    }

    @Override
    public int getActionId() {
      return R.id.action_search_media_to_playable_media;
    }

    @SuppressWarnings("unchecked")
    public String getParentCategoryId() {
      return (String) arguments.get("parent_category_id");
    }

    @SuppressWarnings("unchecked")
    public String getSubCategoryId() {
      return (String) arguments.get("sub_category_id");
    }

    @SuppressWarnings("unchecked")
    public Uri getAlbumArtUri() {
      // The only getter here that may return null for a factory-built object, when it was given a
      // null Uri.
      return (Uri) arguments.get("album_art_uri");
    }

    @SuppressWarnings("unchecked")
    public String getDisplayName() {
      return (String) arguments.get("display_name");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      // The exact class test means an artist action holding the same four values is never equal to
      // this one.
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSearchMediaFragmentToPlayableMediaFragment that = (ActionSearchMediaFragmentToPlayableMediaFragment) object;
      if (arguments.containsKey("parent_category_id") != that.arguments.containsKey("parent_category_id")) {
        return false;
      }
      if (getParentCategoryId() != null ? !getParentCategoryId().equals(that.getParentCategoryId()) : that.getParentCategoryId() != null) {
        return false;
      }
      if (arguments.containsKey("sub_category_id") != that.arguments.containsKey("sub_category_id")) {
        return false;
      }
      if (getSubCategoryId() != null ? !getSubCategoryId().equals(that.getSubCategoryId()) : that.getSubCategoryId() != null) {
        return false;
      }
      // The constructor always puts album_art_uri, so this test only fails for maps filled some
      // other way.
      if (arguments.containsKey("album_art_uri") != that.arguments.containsKey("album_art_uri")) {
        return false;
      }
      if (getAlbumArtUri() != null ? !getAlbumArtUri().equals(that.getAlbumArtUri()) : that.getAlbumArtUri() != null) {
        return false;
      }
      if (arguments.containsKey("display_name") != that.arguments.containsKey("display_name")) {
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
      // The first five terms are computed as in the artist action. For equal arguments the two
      // hashes differ only through the last term, so they differ exactly when the action ids
      // differ.
      result = 31 * result + (getParentCategoryId() != null ? getParentCategoryId().hashCode() : 0);
      result = 31 * result + (getSubCategoryId() != null ? getSubCategoryId().hashCode() : 0);
      result = 31 * result + (getAlbumArtUri() != null ? getAlbumArtUri().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Reads through the getters, so a null Uri appears as the text null.
      return "ActionSearchMediaFragmentToPlayableMediaFragment(actionId=" + getActionId() + "){"
          + "parentCategoryId=" + getParentCategoryId()
          + ", subCategoryId=" + getSubCategoryId()
          + ", albumArtUri=" + getAlbumArtUri()
          + ", displayName=" + getDisplayName()
          + "}";
    }
  }
}
