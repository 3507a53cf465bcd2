package com.miretro.dashboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Read-only access to cached icon PNGs and icon request ZIPs with strictly matched names. */
public final class SharedFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "rw", fails with FileNotFoundException.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // file() only returns names ending .png or .zip, so anything that is not a PNG is reported
        // as a ZIP.
        return file(uri).getName().endsWith(".png") ? "image/png" : "application/zip";
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File file = file(uri);
        // A caller passing null gets display name and size.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        // A missing file yields a cursor with the columns but no rows.
        if (!file.isFile()) return cursor;
        Object[] row = new Object[columns.length];
        // Requested columns other than the two known ones stay null in the row.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    private File file(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2) throw new IllegalArgumentException("Invalid shared file");
        String name = path.get(1);
        // Name characters exclude slashes and dots before the extension, so the name cannot climb
        // out of the folder.
        if (path.get(0).equals("request") && name.matches("icon_request_[0-9]+_[a-f0-9-]{36}\\.zip")) {
            return new File(getContext().getCacheDir(), "icon-requests/" + name);
        }
        // A "request" URI whose name fails its pattern also lands here and is rejected because its
        // type is not "icon".
        if (!path.get(0).equals("icon") || !name.matches("[a-f0-9-]{36}\\.png"))
            throw new IllegalArgumentException("Invalid shared file");
        return new File(getContext().getCacheDir(), "icon-picker/" + name);
    }

    static Uri iconUri(Context c, File png) { return uri(c, "icon", png.getName()); }
    public static Uri requestUri(Context c, File zip) { return uri(c, "request", zip.getName()); }

    private static Uri uri(Context c, String type, String name) {
        // Two path segments are appended, type then name, matching the shape file() parses.
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".files")
            .appendPath(type).appendPath(name).build();
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
