// Stand-in for the phone's media store (the images table of Android's MediaProvider), which Robolectric lacks.
package com.calroro.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's image album: one row per image in an in-memory SQLite table, the image's bytes in
 * a file of the cache folder. A Uri ending in an id addresses that row; any other Uri of the
 * authority addresses all rows that are not pending.
 */
public final class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase images;

    @Override
    public boolean onCreate() {
        images = SQLiteDatabase.create(null);
        images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT, datetaken INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, images.insertOrThrow("images", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return images.query("images", projection, where(uri, selection), arguments(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return images.update("images", values, where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor gone = query(uri, new String[] {"_id"}, selection, selectionArgs, null)) {
            while (gone.moveToNext()) file(gone.getLong(0)).delete();
        }
        return images.delete("images", where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return DatabaseUtils.stringForQuery(images, "SELECT mime_type FROM images WHERE _id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (DatabaseUtils.queryNumEntries(images, "images", "_id = ?", new String[] {String.valueOf(id)}) == 0) throw new FileNotFoundException("No image " + uri);
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    private File file(long id) { return new File(getContext().getCacheDir(), "media-" + id); }

    private static boolean single(Uri uri) { return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+"); }

    /** A row's own Uri reaches it; a collection leaves out pending rows, as the media store does by default. */
    private static String where(Uri uri, String selection) {
        String scope = single(uri) ? "_id = ?" : "is_pending = 0";
        return selection == null || selection.isEmpty() ? scope : scope + " AND (" + selection + ")";
    }

    private static String[] arguments(Uri uri, String[] selectionArgs) {
        if (!single(uri)) return selectionArgs;
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = uri.getLastPathSegment();
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }
}
