/*
 * Deletes a batch of audio tracks on a worker looper and reports the outcome through a handler on
 * the caller's thread. Each instance handles one message and then quits its looper. Message 1
 * works by release. Below Android 11 it deletes the files by path and removes their MediaStore
 * rows in one batch. On Android 11 and up it asks MediaStore for a delete request and hands the
 * PendingIntent to the callback. Message 2 deletes through a granted document tree, but only on
 * Android 10. The resolver is held weakly, and a path that finds it cleared returns without
 * calling back.
 */
package app.media;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import app.res.ids.AppLogger;

import com.nornerel.rmusicplayer.RPlayerApp;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MediaDeleteHandler extends Handler {
    private WeakReference<ContentResolver> resolverRef;
    private MediaEditor.EditCallback callback;
    private List<MediaMetadataCompat> metadataList;
    private List<String> idList;
    /**
     * Bound to the caller's thread, and every callback is posted through it, so callbacks never
     * run on this handler's worker thread.
     */
    private Handler uiHandler;
    private Uri treeUri;

    MediaDeleteHandler(Looper looper, MediaEditor.EditCallback callback,
                       Handler uiHandler, List<MediaMetadataCompat> metadataList,
                       List<String> idList, ContentResolver resolver,
                       Uri treeUri) {
        super(looper);
        this.uiHandler = uiHandler;
        this.callback = callback;
        this.resolverRef = new WeakReference<>(resolver);
        this.metadataList = metadataList;
        this.idList = idList;
        this.treeUri = treeUri;
    }

    /**
     * Concatenates the ids into one clause, e.g. ["7", "12"] gives "_id IN (7, 12)". The
     * parenthesis closes after the last element. An empty list returns null, so callers must pass
     * at least one id.
     */
    private String buildIdSelection(List<String> idList) {
        StringBuilder builder = new StringBuilder();

        if (idList.isEmpty()) {
            return null;
        }

        builder.append(MediaStore.Audio.Media._ID).append(" IN (");

        Iterator<String> it = idList.iterator();
        while (it.hasNext()) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append(", ");
            } else {
                builder.append(")");
            }
        }

        return builder.toString();
    }

    /**
     * Builds a content URI from each track's media id, which must parse as a long, and skips null
     * entries. The PendingIntent goes to the callback on the UI thread, so this path never calls
     * onSuccess or onFailure itself.
     */
    private void requestDelete() {
        ContentResolver resolver = resolverRef.get();
        if (resolver == null) return;

        List<Uri> uriList = new ArrayList<>();

        for (MediaMetadataCompat metadata : metadataList) {
            if (metadata == null) continue;
            String songId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            Uri mediaUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.valueOf(songId));
            uriList.add(mediaUri);
        }

        PendingIntent pendingDelete = MediaStore.createDeleteRequest(resolver, uriList);
        uiHandler.post(() -> {
            deliverPendingIntent(pendingDelete);
        });
    }

    private void deleteFiles() {
        ContentResolver resolver = resolverRef.get();
        if (resolver == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestDelete();
        } else {
            // Only rows whose file was actually removed get a MediaStore delete added to the
            // batch.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for (MediaMetadataCompat metadata : metadataList) {
                if (metadata == null) continue;

                Uri mediaUri = Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                String songId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

                if (mediaUri.getPath() != null) {
                    File file = new File(mediaUri.getPath());
                    if (file.exists()) {
                        if (file.delete()) {
                            // on success
                            operations.add(ContentProviderOperation
                                    .newDelete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            Long.valueOf(songId)))
                                    .withSelection(null, null)
                                    .build());
                        }
                    }
                } else {
                    // A URI with no path stops the run with a failure before the batch is applied.
                    // Files deleted earlier in the loop stay deleted.
                    notifyFailure();
                    return;
                }
            }

            try {
                ContentProviderResult[] contentProviderResults = resolver.applyBatch(MediaStore.AUTHORITY, operations);
                // Success needs one operation per list entry and one result per operation. E.g.
                // three tracks with one file already missing give two operations, so onFailure is
                // reported even though two files and rows were removed.
                if (operations.size() != metadataList.size() || contentProviderResults.length != operations.size()) {
                    notifyFailure();
                } else {
                    notifySuccess();
                }
            } catch (Exception e) {
                notifyFailure();
                AppLogger.logException(e);
            }

        }
    }

    /**
     * Looks the tracks up by id in MediaStore, then finds each file inside the document tree
     * granted at treeUri by walking its relative path, and deletes it through DocumentFile.
     */
    private void deleteThroughDocumentTree() {
        ContentResolver resolver = resolverRef.get();
        if (resolver == null) return;

        final DocumentFile treeRoot = DocumentFile.fromTreeUri(RPlayerApp.getAppContext(), treeUri);

        Cursor cursor = null;
        int count = 0;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID, // 0
                MediaStore.Audio.Media.DISPLAY_NAME, // 1
                MediaStore.Audio.Media.RELATIVE_PATH // 2
        };

        try {
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Limits rows to music entries among the given ids. idList must be non-empty, because
            // buildIdSelection returns null for an empty list.
            String selectionClause = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + buildIdSelection(idList);
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
            cursor = resolver.query(
                    collection,
                    projection,
                    selectionClause,
                    null,
                    sortOrder
            );

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String relativePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH));
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    // E.g. RELATIVE_PATH "Music/Rock/" splits to ["Music", "Rock"] because split
                    // drops the trailing empty string. The loop below then looks up Music, then
                    // Rock, then the display name as a last extra step.
                    String[] relativePathSplit = relativePath.split("/");
                    DocumentFile parent = treeRoot;

                    // Walk down the tree along the relative path, then delete the file itself
                    for (int i = 0; i < relativePathSplit.length + 1; i++) {
                        String parentName = i == relativePathSplit.length ? displayName : relativePathSplit[i];
                        parent = parent.findFile(parentName);

                        // A missing segment ends this row's walk, so that track is not counted.
                        if (parent == null || !parent.exists()) {
                            break;
                        }

                        // A track counts only when a non-directory node carries the display name
                        // and its delete succeeds.
                        if (!parent.isDirectory() && displayName.equals(parent.getName()) && parent.delete()) {
                            count++;
                        }
                    }

                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // Success requires exactly one deletion per requested id and at least one deletion.
            // Ids missing from MediaStore or absent from the tree turn the run into a failure.
            if (count != idList.size() || count == 0) {
                notifyFailure();
            } else {
                notifySuccess();
            }
        } catch (Exception e) {
            notifyFailure();
            if (cursor != null) {
                cursor.close();
            }
            AppLogger.logException(e);
        }
    }

    private void deliverPendingIntent(PendingIntent intent) {
        callback.onPendingIntent(intent);
    }

    private void notifyFailure() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    private void notifySuccess() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 1:
                deleteFiles();
                break;
            case 2: {
                // Document-tree deletion runs only on Android 10. On any other release, message 2
                // reports failure without touching files.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    deleteThroughDocumentTree();
                } else {
                    notifyFailure();
                }
                break;
            }
        }

        // Quitting after the single message lets the worker thread end, so each instance serves
        // exactly one request.
        getLooper().quitSafely();
    }
}
