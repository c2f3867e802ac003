package com.calroro.logomaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    private File apk(Uri uri) throws FileNotFoundException {
        // Any other scheme, authority or path, or any query or fragment, is reported as not found.
        if (!"content".equals(uri.getScheme()) ||
                !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()) ||
                !"/update.apk".equals(uri.getPath()) ||
                uri.getQuery() != null || uri.getFragment() != null)
            throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "updates/update.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only mode "r" is accepted; "w" or "rw" are refused as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Returns the APK type for any URI without checking it.
     */
    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection,
            String[] arguments, String sort) {
        try {
            File file = apk(uri);
            // With no projection, the row holds a fixed display name and the file size. Requested
            // columns other than these two get null.
            if (columns == null) columns = new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = android.provider.OpenableColumns.DISPLAY_NAME.equals(columns[i])
                        ? "Pexure-AI-Camera-update.apk" : android.provider.OpenableColumns.SIZE
                        .equals(columns[i]) ? file.length() : null;
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException invalid) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public boolean onCreate() { return true; }
}
