/*
 * Stand-in for the system's external-storage documents provider, which the Robolectric host does
 * not have. It serves folders of this machine, each mounted as a storage volume, under the
 * documents contract: a document id is "volume:relative/path". It answers only what the activity
 * asks: a tree document's children and one document's row (id, display name, MIME type, size),
 * and a document's file to read or write. It is a plain ContentProvider because Robolectric's
 * content resolver calls the query form that DocumentsProvider refuses.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private final Map<String, File> mVolumes = new HashMap<>();

    /** Mounts a folder of this machine as the given volume, as the system does with a storage device. */
    public void mount(String volume, File root) {
        mVolumes.put(volume, root);
    }

    private File fileFor(String docId) throws FileNotFoundException {
        int colon = docId.indexOf(':');
        File root = colon < 0 ? null : mVolumes.get(docId.substring(0, colon));
        if (root == null) {
            throw new FileNotFoundException("No volume for document " + docId);
        }
        return new File(root, docId.substring(colon + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String docId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = fileFor(docId);
            if (!"children".equals(uri.getLastPathSegment())) {
                addRow(cursor, projection, docId, file);
                return cursor;
            }
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                String prefix = docId.endsWith(":") ? docId : docId + "/";
                for (File child : children) {
                    addRow(cursor, projection, prefix + child.getName(), child);
                }
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, String docId, File file) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = docId; break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_MIME_TYPE:
                    row[i] = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
                    break;
                case Document.COLUMN_SIZE: row[i] = file.isDirectory() ? null : file.length(); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
