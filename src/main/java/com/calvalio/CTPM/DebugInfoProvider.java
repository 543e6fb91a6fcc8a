/*
 * Serves one read-only text file from the app's cache directory: fileFor maps a URI to that file
 * only when its last path segment is the fixed name, and openFile, query and getType all build on
 * that mapping. The query reports the file's display name and size in whatever columns are asked
 * for. Writes are not supported: insert returns null, and delete and update report zero rows.
 */
package com.calvalio.CTPM;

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

/**
 * Serves the support e-mail attachment, content://com.calvalio.CTPM/Debugging_info.txt, read-only.
 * The file lives in the app's cache directory, where SupportUtils.writeDebugInfoToFile writes it
 * just before the mail is sent.
 */
public class DebugInfoProvider extends ContentProvider {
    private static final String FILE_NAME = "Debugging_info.txt";

    /**
     * Where the debug file is written, and read back from by this provider.
     */
    public static String getDebugInfoFilePath(Context context) {
        return new File(context.getCacheDir(), FILE_NAME).getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null || !file.exists()) {
            // A URI with another name and a file not yet written both end here, so callers see the
            // same error.
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the name and size columns that mail apps read to label the attachment.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        if (file == null) {
            return null;
        }
        // Without a projection both columns are returned; any requested column other than these
        // two stays null in the row.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = FILE_NAME;
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        // One row. Example: projection {DISPLAY_NAME} gives the row {"Debugging_info.txt"}.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Existence is not checked here, so the type is reported even before the file is written.
        return fileFor(uri) != null ? "text/plain" : null;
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

    private File fileFor(Uri uri) {
        // getContext is null before the provider is attached. Only the last segment is compared,
        // so any path ending in the file name matches.
        if (getContext() == null || !FILE_NAME.equals(uri.getLastPathSegment())) {
            return null;
        }
        return new File(getDebugInfoFilePath(getContext()));
    }
}
