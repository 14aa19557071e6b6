/*
 * Serves files under the app's files directory read-only, addressed by the URI path, and answers
 * type queries from the path's file extension. Query, insert, delete and update change nothing and
 * return null or 0.
 */
package com.jalvoto.shield;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.jalvoto.shield.https.HttpsManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands viewers the stored documents that ShieldWebViewClient.showDocument names,
 * content://com.jalvoto.shield.SectionDetailFragment/plan/folder/file, read-only. Also the
 * provider of the sync adapter's authority.
 */
public class DocumentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI path is resolved against getFilesDir, so plan/folder/file opens
        // filesDir/plan/folder/file; a path that isInsideDirectory does not place under that
        // directory is refused with FileNotFoundException before anything is opened.
        File base = getContext().getFilesDir();
        File file = new File(base, uri.getPath());
        if (!HttpsManager.isInsideDirectory(base, file)) {
            throw new FileNotFoundException("Outside of the files directory: " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Spaces are stripped from the URI string before the extension is taken, since
        // getFileExtensionFromUrl yields no extension for a name containing one; an unknown
        // extension gives a null type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString().replaceAll(" ", "")));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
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
