/*
 * Resolves a Uri from a picture picker to a file path in one of three ways: by document provider
 * authority, through the content resolver's _data column for content Uris, or by the path of a
 * file Uri. getDataColumn runs each query and returns the first row's _data, or null.
 */
package com.drasanex.iot.qrscan.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * The file path behind a Uri that a picture picker returns: a file Uri, a MediaStore content
     * Uri, or a document Uri (external storage, downloads or media documents). Null when it has none.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            // "primary:DCIM/a.jpg" splits to primary and DCIM/a.jpg, giving the external storage
            // directory plus /DCIM/a.jpg; any other volume gives null.
            String[] split = documentId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return "primary".equalsIgnoreCase(split[0])
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId)), null, null);
                case "com.android.providers.media.documents":
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor and accepts a null one; getColumnIndexOrThrow
        // throws if the provider has no _data column.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            // An empty result yields null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }
}
