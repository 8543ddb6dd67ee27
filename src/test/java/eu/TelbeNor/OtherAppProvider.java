/*
 * Serves local files as if they came from another app. A content uri whose path is a file's
 * absolute path opens that file read-only, and any query returns one row naming it by the uri's
 * last path segment. The tests and Start register it under other.app and build their uris with
 * uri().
 */
package eu.TelbeNor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Another app's content provider, for the tests and the start: content://other.app/&lt;absolute
 * path&gt; serves that file, under its name as the display name.
 */
public class OtherAppProvider extends ContentProvider
{
    public static Uri uri(File file)
    {
        return new Uri.Builder().scheme("content").authority("other.app").path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
        // The only column is DISPLAY_NAME, whatever projection is asked for; no size column is
        // offered.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The mode argument is ignored, and a missing file makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported, so callers cannot learn a type from this provider.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return 0;
    }
}
