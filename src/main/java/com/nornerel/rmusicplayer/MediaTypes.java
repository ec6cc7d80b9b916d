package com.nornerel.rmusicplayer;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.net.URLConnection;

/**
 * Tells whether an album art uri or path points to an image.
 */
public final class MediaTypes {

    private MediaTypes() {
    }

    /**
     * A media store image or album art uri.
     */
    public static boolean isImageUri(Uri uri) {
        String path = uri.getPath();
        // Only content uris count here; file uris and plain paths go through isImagePath.
        return "content".equals(uri.getScheme()) && path != null
                && (path.contains("/images/") || path.contains("/albumart"));
    }

    /**
     * A path (or file uri) named as an image, or whose content is an image: the art this app
     * saves has no extension.
     */
    public static boolean isImagePath(String path) {
        // A file uri becomes its path so both checks read the file itself, e.g. "file:/x/a.jpg"
        // becomes "/x/a.jpg".
        String file = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        String type = URLConnection.guessContentTypeFromName(file);
        if (type != null) {
            return type.startsWith("image/");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header: outMimeType is set without decoding pixels and stays null for a
        // missing or non-image file.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        return options.outMimeType != null;
    }
}
