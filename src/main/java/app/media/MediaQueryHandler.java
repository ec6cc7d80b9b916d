/*
 * Runs MediaStore audio queries off the main thread and turns the result rows into
 * MediaMetadataCompat. It also starts background delete and tag-edit work and offers static
 * helpers for descriptions, album art URIs, file ids and display formatting. A query started with
 * token 2 returns in onQueryComplete, where readCursor converts each row through
 * metadataFromCursor and closes the cursor before onListLoaded runs. Each delete or edit call
 * starts its own HandlerThread, gives the worker a Handler on the calling thread for results, and
 * sends it one message. Metadata built here carries the media id, a file URI and custom keys that
 * toDescription and getFileId read later.
 */
package app.media;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import app.res.ids.AppLogger;

import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackQueue;

import java.io.File;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class MediaQueryHandler extends AsyncQueryHandler {
    /**
     * Both methods do nothing by default, so a caller overrides only the one that matches its
     * query token.
     */
    public static abstract class QueryCallback {
        public void onListLoaded(List<MediaMetadataCompat> mediaList) {
        }

        public void onCursorLoaded(Cursor cursor) {
        }
    }

    /**
     * These are the columns metadataFromCursor reads by name. A cursor passed to readCursor must
     * carry all of them, because each is looked up by name.
     */
    final static String[] projection = {
        MediaStore.Audio.Media._ID, // 0
        MediaStore.Audio.Media.ALBUM_ID, // 1
        MediaStore.Audio.Media.ARTIST_ID, // 2
        MediaStore.Audio.Media.TITLE, // 3
        MediaStore.Audio.Media.ARTIST, // 4
        MediaStore.Audio.Media.ALBUM, // 5
        MediaStore.Audio.Media.DATA, // 6
        MediaStore.Audio.Media.DURATION, // 7
        MediaStore.Audio.Media.DATE_ADDED, // 8
        MediaStore.Audio.Media.DATE_MODIFIED, // 9
        MediaStore.Audio.Media.DISPLAY_NAME, // 10
        MediaStore.Audio.Media.SIZE, // 11
        MediaStore.Audio.Media.TRACK // 12
    };

    /**
     * Kept so the delete and edit workers use the same resolver this query handler was built with.
     */
    private ContentResolver resolver;

    public MediaQueryHandler(ContentResolver cr) {
        super(cr);
        resolver = cr;
    }

    /**
     * Copies every field except the media id, which is rebuilt from the bare id returned by
     * PlaybackQueue.extractId plus the new args. Title and subtitle must be non-null, because
     * toString is called on them.
     */
    public static MediaDescriptionCompat rebuildDescription(MediaDescriptionCompat description, String... args) {
        String mediaId = description.getMediaId();
        String title = description.getTitle().toString();
        String subtitle = description.getSubtitle().toString();
        Uri mediaUri = description.getMediaUri();
        Uri iconUri = description.getIconUri();
        Bundle extras = description.getExtras();

        return new MediaDescriptionCompat.Builder()
                .setMediaId(PlaybackQueue.buildMediaId(PlaybackQueue.extractId(mediaId), args))
                .setTitle(title)
                .setSubtitle(subtitle)
                .setMediaUri(mediaUri)
                .setExtras(extras)
                .setIconUri(iconUri)
                .build();
    }

    /**
     * Prefixes each non-null part with an underscore and skips nulls. E.g. ("42", "180000",
     * "1234") gives "_42_180000_1234", and ("42", null, "1234") gives "_42_1234". No non-null
     * parts give an empty string.
     */
    private static String joinWithUnderscores(String... parts) {
        StringBuilder joined = new StringBuilder();

        for (String part: parts) {
            if (part != null) {
                joined.append("_");
                joined.append(part);
            }
        }

        return joined.toString();
    }

    /**
     * A null cursor yields an empty list. A null includedIds keeps every row; otherwise only rows
     * whose _id string is in the set are kept. A non-null cursor is closed in the finally block
     * even when a row throws, so callers must not use it afterwards.
     */
    static List<MediaMetadataCompat> readCursor(Cursor cursor, Set<String> includedIds) {
        List<MediaMetadataCompat> list = new ArrayList<>();
        if (cursor == null) return list;

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String songId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    if ((includedIds == null) || (includedIds.contains(songId))) {
                        list.add(metadataFromCursor(cursor));
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Formats a byte count in decimal units of 1000 with one decimal place, using the default
     * locale's separator. Each pass of the loop divides by 1000 and moves from k to the next
     * prefix. The 999,950 threshold pushes values that would round to "1000.0" up one unit. E.g.
     * 1,500,000 becomes 1500 and prints "1.5 MB", 999,949 prints "999.9 kB", and 999,950 becomes
     * 999 and prints "1.0 MB".
     */
    public static String formatFileSize(long len) {
        if (-1000 < len && len < 1000) {
            return len + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (len <= -999_950 || len >= 999_950) {
            len /= 1000;
            ci.next();
        }
        return String.format(Locale.getDefault(), "%.1f %cB", len / 1000.0, ci.current());
    }

    /**
     * Prints total minutes and leftover seconds, each padded to two digits, without splitting out
     * hours. E.g. 185,000 ms gives "03:05" and 3,725,000 ms gives "62:05".
     */
    public static String formatDuration(long ms) {
        return String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        );
    }

    /**
     * Prefers the custom preferred-art URI in the extras and falls back to the icon URI. The
     * description's extras must be non-null.
     */
    public static Uri getItemAlbumArtUri(MediaBrowserCompat.MediaItem item) {
        String uriString = item.getDescription().getExtras().getString("_custom_metadata_preferred_album_art_");
        return (uriString == null) ? item.getDescription().getIconUri() : Uri.parse(uriString);
    }

    /**
     * Appends the numeric album id to the album-art content URI. A null or non-numeric id makes
     * parseLong throw NumberFormatException. That exception is logged with the id, or with "null",
     * and the method returns null.
     */
    public static Uri buildAlbumArtUri(String albumId) {
        try {
            return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(albumId));
        } catch (NumberFormatException e) {
            Map<String, String> data = new HashMap<>();
            if (albumId != null) {
                data.put("log_album_id", albumId);
            } else {
                data.put("log_album_id", "null");
            }
            AppLogger.logExceptionWithData(e, data);
            return null;
        }
    }

    public static Uri getAlbumArtUriFromMetadata(MediaMetadataCompat metadata) {
        String uriString = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);

        return uriString != null ? Uri.parse(uriString) : null;
    }

    public static String getFileExtension(String filename) {
        // Splits on a literal dot and returns the last piece. "song.mp3" gives "mp3", and a name
        // with no dot comes back whole. "." gives null, because split drops the trailing empty
        // strings and leaves an empty array.
        String[] parts = filename.split(Pattern.quote("."));
        if (parts.length > 0) {
            return parts[parts.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Reads the id that toDescription stores in the extras. Returns null when there are no extras
     * or no such key.
     */
    public static String getFileId(MediaDescriptionCompat description) {
        BaseBundle meta = description.getExtras();
        if (meta == null) {
            return null;
        } else {
            return meta.getString("_custom_metadata_file_id_");
        }
    }

    /**
     * Null and out-of-range input also count as not an integer, since parseInt throws
     * NumberFormatException for both.
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Used below so that a missing or non-numeric size falls back to -1 instead of throwing.
     */
    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds metadata for the cursor's current row without moving it. The media URI is a file URI
     * made from the DATA path, so DATA must be non-null, and deleteFiles later takes the path back
     * out of this URI.
     */
    private static MediaMetadataCompat metadataFromCursor(Cursor cursor) {
        String mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String albumTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        String mediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        String mediaUri = Uri.fromFile(new File(mediaPath)).toString();
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        String album_id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        String artist_id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
        String file_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
        String date_added = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
        String date_modified = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
        String file_size = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
        String album_track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));

        // A four-digit track value holds the disc number followed by the track number
        int track = -1;
        int disc = -1;
        // For example, "2105" gives disc 2, track 105. A value under 1000, such as "5", is the
        // track alone, with no disc; 0 is no track.
        if (album_track != null && isInteger(album_track) && album_track.length() == 4) {
            disc = Integer.parseInt(album_track.substring(0, 1));
            track = Integer.parseInt(album_track.substring(1));
        } else if (album_track != null && isInteger(album_track) && album_track.length() < 4
                && Integer.parseInt(album_track) > 0) {
            track = Integer.parseInt(album_track);
        }

        // These are two identity keys. The file id joins id, duration and date added. The legacy
        // id also includes file name, artist, album id and size, in the order shown. Null columns
        // are left out by joinWithUnderscores, not written as text.
        String fileId = joinWithUnderscores(mediaId, String.valueOf(duration), date_added);
        String legacyFileId = joinWithUnderscores(mediaId, file_name, artistName, album_id, file_size, String.valueOf(duration), date_added);

        // The album art URI is null when the album id is not numeric, and the key is then stored
        // with a null value.
        Uri albumArtUri = buildAlbumArtUri(album_id);
        String albumArtUriString = albumArtUri != null ? albumArtUri.toString() : null;

        long file_size_long = -1;
        if (isLong(file_size)) {
            file_size_long = Long.parseLong(file_size);
        }

        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUriString)
                .putString("_custom_metadata_file_id_", fileId)
                .putString("_custom_metadata_legacy_file_id_", legacyFileId)
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, disc)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track)
                .putString("_custom_metadata_file_path_", mediaPath)
                .putString("_custom_metadata_album_id_", album_id)
                .putString("_custom_metadata_artist_id_", artist_id)
                .putString("_custom_metadata_date_modified_", date_modified)
                .putLong("_custom_metadata_file_size_", file_size_long)
                .putString("_custom_metadata_file_name_", file_name)
                .build();
    }

    /**
     * Builds a browsable description that copies duration, file id, album, track, disc and path
     * into its extras. The media id is wrapped by PlaybackQueue.buildMediaId with args. The media
     * URI string is parsed with no null check, so it must be present.
     */
    public static MediaDescriptionCompat toDescription(MediaMetadataCompat metadata, String... args) {
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        String albumArt = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        String mediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        String fileId = metadata.getString("_custom_metadata_file_id_");
        long disc = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
        long track = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
        String file_path = metadata.getString("_custom_metadata_file_path_");

        Uri artUri = albumArt != null ? Uri.parse(albumArt) : null;

        Bundle extras = new Bundle();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        extras.putString("_custom_metadata_file_id_", fileId);
        extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        extras.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track);
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, disc);
        extras.putString("_custom_metadata_file_path_", file_path);

        return new MediaDescriptionCompat.Builder()
                .setMediaId(PlaybackQueue.buildMediaId(mediaId, args))
                .setTitle(title)
                .setSubtitle(artist)
                .setMediaUri(Uri.parse(mediaUri))
                .setExtras(extras)
                .setIconUri(artUri)
                .build();
    }

    void query(QueryArgs queryArgs, QueryCallback callback) {
        // Starts an asynchronous query with token 2 and the callback as cookie, so the result
        // arrives in onQueryComplete as a converted list.
        startQuery(2, callback, queryArgs.getUri(), queryArgs.getProjection(), queryArgs.getSelection(), queryArgs.getSelectionArgs(), queryArgs.getSortOrder());
    }

    /**
     * Each call starts a new worker thread, which MediaDeleteHandler quits after message 1. The
     * null id list and tree URI are read only on the message 2 path. The Handler built here binds
     * to the calling thread's looper, so the caller must be on a thread that has one, and results
     * arrive there.
     */
    void deleteTracks(List<MediaMetadataCompat> list, MediaEditor.EditCallback callback) {
        HandlerThread handlerThread = new HandlerThread("DeleteHandlerThread");
        handlerThread.start();
        Handler uiHandler = new Handler();
        new MediaDeleteHandler(handlerThread.getLooper(), callback, uiHandler, list, null, resolver, null).obtainMessage(1).sendToTarget();
    }

    /**
     * Uses the same per-call thread setup as deleteTracks, passing the new tags and track list to
     * TagWriteHandler with message 1.
     */
    void editTracks(List<MediaMetadataCompat> list, Bundle newTags, MediaEditor.EditCallback callback) {
        HandlerThread handlerThread = new HandlerThread("MusicEditHandlerThread");
        handlerThread.start();
        Handler uiHandler = new Handler();
        new TagWriteHandler(handlerThread.getLooper(), callback, uiHandler, newTags, list, resolver).obtainMessage(1).sendToTarget();
    }

    void editTracksApi29(List<MediaMetadataCompat> list, Bundle newTags, MediaEditor.EditCallback callback) {
        HandlerThread handlerThread = new HandlerThread("API29MusicEditHandlerThread");
        handlerThread.start();
        Handler uiHandler = new Handler();
        // The message number is not used: TagWriteHandler writes the same way for 1, 2 and 3.
        new TagWriteHandler(handlerThread.getLooper(), callback, uiHandler, newTags, list, resolver).obtainMessage(2).sendToTarget();
    }

    void editTracksApi30(List<MediaMetadataCompat> list, Bundle newTags, MediaEditor.EditCallback callback) {
        // Same setup as editTracksApi29, but sends message 3.
        HandlerThread handlerThread = new HandlerThread("API30MusicEditHandlerThread");
        handlerThread.start();
        Handler uiHandler = new Handler();
        new TagWriteHandler(handlerThread.getLooper(), callback, uiHandler, newTags, list, resolver).obtainMessage(3).sendToTarget();
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Token 2 converts and closes the cursor before handing over the list. Token 3 passes the
        // cursor itself, and it is not closed here.
        switch (token) {
            case 2:
                ((QueryCallback) cookie).onListLoaded(readCursor(cursor, null));
                break;
            case 3:
                ((QueryCallback) cookie).onCursorLoaded(cursor);
                break;
        }
    }
}
