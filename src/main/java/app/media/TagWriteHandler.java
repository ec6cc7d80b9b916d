/*
 * Writes edited tags into audio files and updates their media store rows on a worker looper,
 * reporting back through callbacks posted to a main-thread handler. A message makes handleMessage
 * run processAll once and then quit the looper, so each handler does one edit job. For each item,
 * writeTags copies the file into app storage, rewrites its tag as ID3v2.4 with jaudiotagger,
 * streams it back over the content URI and rescans it. updateMediaStore then writes the same
 * values into the item's media store row. The artwork URI and path fields are filled by the first
 * item and reused by the rest, so one resized copy serves the whole batch.
 */
package app.media;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import app.res.ids.AppLogger;

import com.nornerel.rmusicplayer.RPlayerApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

class TagWriteHandler extends Handler {
    private Handler mainHandler;
    private final String title;
    private final String album;
    private final String artist;
    /**
     * Read with Bundle.getLong, so a missing key gives 0; the checks below treat both 0 and -1 as
     * "not set".
     */
    private final long trackNumber;
    private final long discNumber;
    private final Uri albumArtUri;

    /**
     * Set once by the first item that carries artwork, then reused, so later items skip the copy
     * and resize.
     */
    private Uri artworkUri = null;
    private String artworkPath = null;

    private MediaEditor.EditCallback callback;
    /**
     * Weak so the handler does not keep the resolver alive; each use calls get() at that moment.
     */
    private WeakReference<ContentResolver> resolverRef;


    private List<MediaMetadataCompat> items;
    private Bundle metadata;

    /**
     * Looks up every edited value once here, so all items in the batch get the same title, album,
     * artist, numbers and artwork.
     */
    TagWriteHandler(Looper looper, MediaEditor.EditCallback callback, Handler handler, Bundle metadata, List<MediaMetadataCompat> items, ContentResolver resolver) {
        super(looper);
        this.mainHandler = handler;
        this.callback = callback;
        resolverRef = new WeakReference<>(resolver);
        this.items = items;
        this.metadata = metadata;
        this.title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        this.album = this.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        this.artist = this.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        this.trackNumber = this.metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
        this.discNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
        this.albumArtUri = metadata.getParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
    }

    /**
     * Copies the whole source from byte 0 into destFile; opening the FileOutputStream truncates
     * any older content first.
     */
    public static void copyFile(File sourceFile, File destFile	) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        try (FileChannel source = new FileInputStream(sourceFile).getChannel(); FileChannel destination = new FileOutputStream(destFile).getChannel()) {
            destination.transferFrom(source, 0, source.size());
        }

    }

    /**
     * Tags are edited on a private temp copy, not in place, and the result is written back through
     * the content resolver. A failure at any step throws, and processAll handles it before the
     * remaining items are reached.
     */
    private void writeTags(MediaMetadataCompat metadata) throws IOException, TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, CannotWriteException {
        String newFilePath = metadata.getString("_custom_metadata_file_path_");
        String fileId = metadata.getString("_custom_metadata_file_id_");
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.valueOf(mediaId));

        String ext = this.getExtension(newFilePath);

        File file = new File(newFilePath);
        // Keeps the source extension so AudioFileIO picks the reader for that format; for example
        // "song.flac" gives "tempEditFile.flac".
        File tempFile = new File(RPlayerApp.getInstance().getFilesDir(), "tempEditFile" + ext);

        // A temp file left by an earlier run is removed so its bytes cannot be mixed into this
        // copy.
        if(tempFile.exists()) {
            tempFile.delete();
        }

        copyFile(file, tempFile);

        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audioFile = AudioFileIO.read(tempFile);

        // Keep original tag
        Tag origTag = audioFile.getTag();

        // Set new tag, holding the original's fields
        audioFile.setTag(origTag instanceof AbstractTag ? new ID3v24Tag((AbstractTag) origTag) : new ID3v24Tag());

        // Reads the tag back so later edits go to the new ID3v24Tag and not to the original.
        Tag tag = audioFile.getTag();

        // Apply new values
        if(title != null && !title.isEmpty()) {
            tag.setField(FieldKey.TITLE, title.trim());
        }

        if(album != null && !album.isEmpty()) {
            tag.setField(FieldKey.ALBUM, album.trim());
        }

        if(artist != null && !artist.isEmpty()) {
            tag.setField(FieldKey.ARTIST, artist.trim());
        }

        // If only a track number is given, disc 1 is written: disc 0 with track 5 writes disc "1"
        // and track "5".
        if(discNumber != -1 && discNumber != 0) {
            tag.setField(FieldKey.DISC_NO, Long.toString(discNumber));
        } else if(trackNumber != -1 && trackNumber != 0) {
            tag.setField(FieldKey.DISC_NO, "1");
        }

        if(trackNumber != -1 && trackNumber != 0) {
            tag.setField(FieldKey.TRACK, Long.toString(trackNumber));
        }

        if(albumArtUri != null) {
            if(artworkPath == null) {
                artworkPath = getDataPath(albumArtUri);
            }

            // Drops the existing pictures before adding the new one, so the file ends up with the
            // chosen artwork.
            Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(artworkPath));
            tag.deleteArtworkField();
            tag.createField(artwork);
            tag.setField(artwork);
        } else if(origTag != null) {
            // Restore album art
            Artwork artwork = origTag.getFirstArtwork();

            if(artwork != null) {
                tag.setField(artwork);
            }
        }

        // Commits into the temp file only; the track itself changes in the copyToUri call below.
        audioFile.commit();

        copyToUri(songUri, tempFile);

        tempFile.delete();

        if(albumArtUri != null) {
            if(artworkUri == null) {
                // The resized copy is made only once per handler; artworkUri then points to the
                // resized file, or stays the source URI if the resize fails.
                artworkUri = albumArtUri;

                if(artworkPath == null) {
                    artworkPath = getDataPath(artworkUri);
                }

                // If external storage is available then resize and save
                if(isStorageMounted()) {
                    // Save and resize artwork
                    File picturesDir = RPlayerApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // A millisecond timestamp name keeps each saved copy separate in the app's
                    // pictures folder.
                    File resizeFile = new File(picturesDir, String.valueOf(System.currentTimeMillis()));

                    copyFile(new File(artworkPath), resizeFile);

                    resizeFile = resizeArtwork(resizeFile);

                    if(resizeFile != null) {
                        artworkUri = Uri.fromFile(resizeFile);
                    }
                }
            }

            // Posted to the main handler so the callback runs on the thread that owns it, with the
            // final artwork URI.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onArtworkSaved(fileId, artworkUri.toString())	;
                }
            });
        }

        scanMedia(metadata);
    }

    /**
     * Updates the MediaStore entry of a track with the new values.
     * Runs on the worker thread.
     * @param metadata track to update
     */
    private void updateMediaStore(MediaMetadataCompat metadata) {
        final ContentResolver resolver = resolverRef.get();
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        // Builds the same external audio content URI as writeTags, from the numeric media id.
        final Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.valueOf(mediaId));
        ContentValues values;

        // On Android Q and later the row is marked pending before the edit and cleared in the same
        // update that writes the values; if no row matches, this throws and the batch stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Media.IS_PENDING, 1);

            if(resolver.update(songUri, values, null, null) < 1) {
                throw new RuntimeException("Could not update rows");
            }
        }

        values = new ContentValues();

        if(this.title != null && !this.title.isEmpty()) {
            values.put(MediaStore.Audio.AudioColumns.TITLE, this.title);
        }
        if(this.album != null && !this.album.isEmpty()) {
            values.put(MediaStore.Audio.Media.ALBUM, this.album);
        }
        if(this.artist != null && !this.artist.isEmpty()) {
            values.put(MediaStore.Audio.Media.ARTIST, this.artist);
        }

        String trackValue = null;

        // Stores disc and track together as one number, disc then three-digit track: track 7 with
        // no disc gives "1007", disc 2 track 12 gives "2012".
        if(this.trackNumber >= 1 && this.discNumber < 1) {
            trackValue = "1" + String.format(Locale.US, "%03d", this.trackNumber);
        } else if(this.trackNumber >= 1) {
            trackValue = discNumber + String.format(Locale.US, "%03d", this.trackNumber);
        }

        if(trackValue != null) {
            values.put(MediaStore.Audio.Media.TRACK, trackValue);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        }

        if(resolver.update(songUri, values, null, null) < 1) {
            throw new RuntimeException("Could not update rows");
        }

        scanMedia(metadata);
    }

    /**
     * Write and save tags.
     * Runs in its own thread so OK to block.
     */
    private void processAll() {
        // Items are handled in order and the first exception ends the loop, so earlier items stay
        // edited while later ones are skipped.
        try {
            for(MediaMetadataCompat item : items) {
                processItem(item);
            }

            // onDone is posted only when artwork was edited; onSuccess follows for every run that
            // completes.
            if (albumArtUri != null) {
                mainHandler.post(this::notifyDone);
            }

            notifySuccess();
        } catch(Exception exception) {
            // A recoverable security exception sends the system's consent intent to the callback
            // and returns without posting success or error, leaving any retry to the callback.
            if (exception instanceof SecurityException && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && exception instanceof RecoverableSecurityException) {
                requestWritePermission((RecoverableSecurityException)exception);
                return;
            } else if(exception instanceof CannotReadException) {
                AppLogger.logError(exception);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUnreadable();
                    }
                });
            } else {
                AppLogger.logError(exception);
                notifyError();
            }
        }
    }

    private void processItem(MediaMetadataCompat metadata) throws IOException, TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, CannotWriteException {
        writeTags(metadata);
        updateMediaStore(metadata);
    }

    private String getExtension(String path) {
        String ext = ".mp3";
        // Splits on a literal dot and keeps the last part: "/music/a.b.mp3" gives ".mp3".
        String[] parts = path.split(Pattern.quote("."));

        if(parts.length > 0) {
            ext = "." + parts[parts.length-1];
        }

        return ext;
    }

    private String getDataPath(Uri uri) {
        ContentResolver resolver = resolverRef.get();
        String path = null;

        // Reads the DATA column of the row behind the URI. With several rows the last one wins,
        // and with none the result stays null.
        try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    path = cursor.getString(columnIndex);
                    cursor.moveToNext();
                }
            }
        }

        return path;
    }


    private void requestWritePermission(RecoverableSecurityException exception) {
        // The user action carries the intent the system shows to ask for write access to this
        // item.
        IntentSender intentSender = exception.getUserAction().getActionIntent().getIntentSender();
        callback.requestPermission(intentSender);
    }


    private boolean isStorageMounted() {
        // Checking if external storage is available
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void notifyDone() {
        callback.onDone();
    }

    /**
     * Broadcasts a scan request for the item's content URI so the media scanner picks up the
     * change.
     */
    private void scanMedia(MediaMetadataCompat metadata) {
        String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.valueOf(mediaId));

        Intent sendScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, songUri);
        RPlayerApp.getInstance().sendBroadcast(sendScannerIntent);
    }

    private void notifyError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError();
            }
        });
    }

    private void notifySuccess() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Saves a smaller JPEG over the given file and returns it, or deletes the file and returns
     * null on any failure.
     */
    public File resizeArtwork(File file)
    {
        int scale = 1;

        try {
            int minScaleSize = 75;
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            boundsOptions.inSampleSize = 6;

            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            boundsStream.close();

            // Find the correct scale value. It should be the power of 2.
            while ((boundsOptions.outWidth / scale / 2) >= minScaleSize && (boundsOptions.outHeight / scale / 2) >= minScaleSize) {
                scale *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;

            FileInputStream imageStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            imageStream.close();

            // Writes over the source file, so the resized image replaces the full-size copy under
            // the same name.
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();

            return file;
        } catch (Exception e) {
            file.delete();

            return null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes 1, 2 and 3 all run the same batch; any other code runs nothing.
        switch(msg.what) {
            case 1:
            case 2:
            case 3:
                processAll();
                break;
        }

        // Quits after every message, whatever its code, ending the worker thread once pending
        // messages are done.
        getLooper().quitSafely();
    }

    public void copyToUri(Uri to, File from ) throws IOException {
        OutputStream out = null;
        InputStream in = null;

        try {
            // Mode "wt" opens the target for writing and truncates it, so a shorter edited file
            // leaves no old bytes at the end.
            ParcelFileDescriptor toFd = resolverRef.get().openFileDescriptor(to, "wt", null);

            in = new FileInputStream(from);
            out = new ParcelFileDescriptor.AutoCloseOutputStream(toFd);

            byte[] buffer = new byte[1024];
            int read;

            // Copies until read returns no more bytes. Closing the stream closes the file
            // descriptor too.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if(out != null) {
                out.flush();
                out.close();
            }

            if(in != null) {
                in.close();
            }
        }
    }
}
