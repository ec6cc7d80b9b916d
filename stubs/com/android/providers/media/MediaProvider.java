/*
 * UriMatcher codes route each request to the audio or the images table. insert builds an audio row
 * from scan, lets the given values override it and then adds name ids. Each write calls
 * notifyChange, so cursors from query, which register their Uri, see the change.
 */
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which a JVM host lacks. Runs
 * and tests register it through Robolectric and give it real audio files by inserting rows with
 * a _data path into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI: it reads the file's tags
 * (jaudiotagger) as the media scanner does and keeps the audio rows in an in-memory SQLite
 * table. It serves the columns the app queries, album art (content://media/external/audio/albumart/ID,
 * the artwork embedded in the album's files), update, delete (and applyBatch through them) and
 * the audio files themselves through openFileDescriptor. A delete removes the files too, as on
 * Android 10 and later; a delete request (MediaStore.createDeleteRequest) hands back a pending
 * intent, and sending it stands for the user's consent: the items are deleted. Image rows (inserted
 * into MediaStore.Images.Media.EXTERNAL_CONTENT_URI with the _data path of an image file) serve
 * their _id, _data and the image file; it keeps no thumbnails (MediaStore.Images.Thumbnails has no rows).
 */
public class MediaProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUM_ART_ID = 3;
    private static final int IMAGES = 4;
    private static final int IMAGE_ID = 5;
    private static final int THUMBNAILS = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ALBUM_ART_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
    }

    private static final String DELETE_CONFIRMED = "com.android.providers.media.DELETE_CONFIRMED";

    private SQLiteDatabase db;
    private final BroadcastReceiver deleteConfirmed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClipData uris = intent.getClipData();
            for (int i = 0; i < uris.getItemCount(); i++) {
                delete(uris.getItemAt(i).getUri(), null, null);
            }
        }
    };

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                + " duration INTEGER, track INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " is_music INTEGER, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
        db.execSQL("CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
        getContext().registerReceiver(deleteConfirmed, new IntentFilter(DELETE_CONFIRMED), Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    /**
     * The id of an artist or album name, as the media store numbers them.
     */
    private long nameId(String kind, String name) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("name", name);
        db.insertWithOnConflict("names", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind = ? AND name = ?", new String[]{kind, name});
    }

    private static String first(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? fallback : value;
    }

    private static int number(Tag tag, FieldKey key) {
        try {
            return Integer.parseInt(first(tag, key, "0").split("/")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The row the media scanner makes of the file.
     */
    private ContentValues scan(File file) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            values.put(MediaStore.Audio.Media.TITLE, first(tag, FieldKey.TITLE, name.replaceFirst("\\.[^.]*$", "")));
            values.put(MediaStore.Audio.Media.ARTIST, first(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING));
            values.put(MediaStore.Audio.Media.ALBUM, first(tag, FieldKey.ALBUM, file.getParentFile().getName()));
            values.put(MediaStore.Audio.Media.TRACK, number(tag, FieldKey.DISC_NO) * 1000 + number(tag, FieldKey.TRACK));
            values.put(MediaStore.Audio.Media.DURATION, Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
        return values;
    }

    private void putNameIds(ContentValues values) {
        if (values.containsKey(MediaStore.Audio.Media.ARTIST)) {
            values.put(MediaStore.Audio.Media.ARTIST_ID, nameId("artist", values.getAsString(MediaStore.Audio.Media.ARTIST)));
        }
        if (values.containsKey(MediaStore.Audio.Media.ALBUM)) {
            values.put(MediaStore.Audio.Media.ALBUM_ID, nameId("album", values.getAsString(MediaStore.Audio.Media.ALBUM)));
        }
    }

    private static String table(Uri uri) {
        return MATCHER.match(uri) == IMAGES || MATCHER.match(uri) == IMAGE_ID ? "images" : "audio";
    }

    private static boolean isRow(Uri uri) {
        return MATCHER.match(uri) == AUDIO_ID || MATCHER.match(uri) == IMAGE_ID;
    }

    private String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        return isRow(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == THUMBNAILS) {
            return new MatrixCursor(projection);
        }
        Cursor cursor = db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        if (MATCHER.match(uri) == IMAGES) {
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, given));
            notifyChange(row);
            return row;
        }
        ContentValues values = scan(new File(given.getAsString(MediaStore.Audio.Media.DATA)));
        values.putAll(given);
        putNameIds(values);
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(uri.getPathSegments().get(0)),
                db.insert("audio", null, values));
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues changed = new ContentValues(values);
        putNameIds(changed);
        // Any Uri, images included, updates the audio table in this stub, whereas the platform
        // provider updates the table the Uri names.
        int count = db.update("audio", changed, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = db.query("audio", new String[]{MediaStore.Audio.Media.DATA}, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        // Deletes likewise go only to the audio table here, so an image Uri removes no image row,
        // unlike the platform provider.
        int count = db.delete("audio", where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /**
     * MediaStore.createDeleteRequest: the pending intent that asks the user to confirm the delete.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // method and arg are ignored, so every call yields a delete request, while the platform
        // provider answers each method by its name.
        Intent confirm = new Intent(DELETE_CONFIRMED).setPackage(getContext().getPackageName());
        confirm.setClipData(extras.getParcelable("clip_data"));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getBroadcast(getContext(), 0, confirm,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART_ID) {
            return ParcelFileDescriptor.open(albumArt(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM " + table(uri) + " WHERE _id = ?",
                new String[]{uri.getLastPathSegment()});
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The first artwork embedded in the album's files, written to the cache folder.
     */
    private File albumArt(String albumId) throws FileNotFoundException {
        try (Cursor cursor = db.query("audio", new String[]{MediaStore.Audio.Media.DATA}, "album_id = ?",
                new String[]{albumId}, null, null, null)) {
            while (cursor.moveToNext()) {
                Tag tag = AudioFileIO.read(new File(cursor.getString(0))).getTag();
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                if (artwork != null) {
                    File art = new File(getContext().getCacheDir(), "albumart_" + albumId);
                    try (FileOutputStream out = new FileOutputStream(art)) {
                        out.write(artwork.getBinaryData());
                    }
                    return art;
                }
            }
        } catch (Exception e) {
            throw new FileNotFoundException("No album art for album " + albumId + ": " + e);
        }
        throw new FileNotFoundException("No album art for album " + albumId);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; the platform provider gives a MIME type for its audio and
        // image Uris.
        return null;
    }
}
