/*
 * getPath first sorts a URI by scheme, then sorts document URIs by provider authority, and for
 * most content URIs ends in getDataColumn, which queries the "_data" column. Every failure, from
 * an unknown scheme to a failing query, gives null rather than an exception.
 */
package org.brinomex.cocoslib.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Turns the URIs that pickers and croppers give back into file paths.
 */
public class PhotoClipperUtil {
    private static final String TAG = PhotoClipperUtil.class.getSimpleName();

    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    /**
     * The path of a file: URI; for a document URI the path its provider names (external storage,
     * downloads, media or the provider's own "_data" column); for any other content URI its
     * "_data" column. Null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        // A null URI gives null before any lookup.
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            // The path is returned as given; the file is not checked.
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // Schemes other than file and content, such as http, give null.
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Limit 2 splits on the first colon only: "primary:DCIM/a:b.jpg" gives "primary" and
            // "DCIM/a:b.jpg".
            String[] split = docId.split(":", 2);
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
                // "primary:DCIM/a.jpg" lies on the primary external storage
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                // Any volume other than primary gives null, with no fallback query.
                return null;
            } else if (DOWNLOADS_DOCUMENTS.equals(authority)) {
                // "raw:/storage/x.pdf" already holds the path, "/storage/x.pdf".
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    String path = getDataColumn(context, contentUri, null, null);
                    if (path != null) {
                        return path;
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric id, like a null path, falls through to the query at the end.
                    Log.v(TAG, "download id " + docId);
                }
            } else if (MEDIA_DOCUMENTS.equals(authority) && split.length == 2) {
                // "image:42" is row 42 of the images table
                Uri contentUri;
                // Matching is case-sensitive; any other type reads the Files table.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                // The id goes in as a selection argument, not into the SQL text.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        // Reached for plain content URIs, downloads that found no path, and media ids without a
        // colon.
        return getDataColumn(context, uri, null, null);
    }

    /** The "_data" column of the first row the query gives, or null. */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // the form every provider answers since O (a DocumentsProvider answers no other)
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                // No cancellation signal is passed.
                cursor = resolver.query(uri, projection, queryArgs, null);
            } else {
                cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            }
            // Only the first row is read; an empty or null cursor gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without the column gives null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // RuntimeException covers the SecurityException and IllegalArgumentException a
            // provider may throw.
            Log.v(TAG, "no path for " + uri + ": " + e);
        } finally {
            // Closed on every path, including the return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
