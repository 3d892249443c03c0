/*
 * Serves images from a "share" subdirectory of the app cache as read-only content. shareFile and
 * uriFor are the writing side, used by ImageFileHelpler: one names the file, the other builds its
 * URI from the same name. openFile reverses that mapping with the last name of the URI path. The
 * query, insert, delete and update methods return null or 0 and change nothing.
 */
package com.galnotra.sdk.uni.inde.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the app that a shared image is sent to read it: Android refuses file:// addresses in
 * intents, so the image goes out as content://<package>.share/<name>, read only.
 */
public class ShareImageProvider extends ContentProvider {

    static File shareFile(Context context, String name) {
        File dir = new File(context.getCacheDir(), "share");
        // The mkdirs result is ignored; it is false whenever the directory already exists, which
        // is the usual case after the first share.
        dir.mkdirs();
        return new File(dir, name);
    }

    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".share")
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last name of the URI path is joined to the share directory, and the requested
        // mode is ignored in favour of read only.
        return ParcelFileDescriptor.open(shareFile(getContext(), new File(uri.getPath()).getName()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports PNG, matching the format ImageFileHelpler writes.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
