/*
 * Holds the five arguments of one content query in final fields, set once by the constructor and
 * read back through getters. The arrays are returned as the same objects that were passed in, not
 * copies.
 */
package app.media;

import android.net.Uri;

/**
 * One content query: what MediaQueryHandler.query asks the resolver for.
 */
public class QueryArgs {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    /**
     * No argument is checked, so any of them may be null.
     */
    public QueryArgs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public Uri getUri() {
        return uri;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
