/*
 * Simulates an SD card for Robolectric tests. insertSdCard adds a second external dir and
 * registers it as a removable, mounted storage volume with a fixed fs UUID. grantSdTree then
 * registers this class as the provider for the system's external-storage authority. It also stores
 * the card's tree Uri in the default preferences under "sdcard_uri", where the app reads its
 * granted tree. Queries, create and delete calls, and file opening map document ids back to files
 * under the static root. For that reason insertSdCard must run before any provider method is used.
 */
package com.melrofen.fmount;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for an SD card: a second external dir, its storage volume, and the system's
 * external-storage documents provider serving it, file-backed, under ids "<volume uuid>:<path>".
 */
public class SdDocumentsProvider extends ContentProvider {
    /**
     * The system's own authority, so once this class is registered under it, the app's
     * DocumentsContract calls reach this class.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The volume's fs UUID, which is also the prefix of every document id this provider hands out.
     */
    static final String UUID = "1234-ABCD";
    /**
     * Shared by the static helpers and the provider instance; it stays null until insertSdCard
     * runs.
     */
    static File root;

    /** Inserts an SD card; returns its root. */
    public static String insertSdCard() {
        root = ShadowEnvironment.addExternalDir("sdcard1");
        StorageManager storage = TestSupport.app().getSystemService(StorageManager.class);
        // The volume carries the same UUID as the document ids, so app code that maps a granted
        // tree to a volume path lands on this root.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", root, "SD card",
                UserHandle.getUserHandleForUid(0), "mounted").setFsUuid(UUID).setIsRemovable(true).build());
        return root.getAbsolutePath();
    }

    /** The user grants the app the whole SD card through the document tree picker. */
    public static Uri grantSdTree() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Creating the provider through Robolectric makes the content resolver route AUTHORITY to
        // it; MANAGE_DOCUMENTS on both read and write matches how the system provider is guarded.
        Robolectric.buildContentProvider(SdDocumentsProvider.class).create(info);
        // The document id "UUID:" has an empty path, which file() maps to root, so the tree covers
        // the whole card.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, UUID + ":");
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("sdcard_uri", tree.toString()).apply();
        return tree;
    }

    /**
     * Turns an id into its file, for example "1234-ABCD:Android/data" into root/Android/data and
     * "1234-ABCD:" into root; a missing file throws, which makes query answer null and call fail.
     */
    private static File file(String documentId) throws FileNotFoundException {
        // Everything after the first colon is the path; an id without a colon gives indexOf -1, so
        // the whole id is taken as the path.
        String path = documentId.substring(documentId.indexOf(':') + 1);
        File file = path.isEmpty() ? root : new File(root, path);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    /**
     * Inverse of file(): with root /x/sdcard1, the file /x/sdcard1/Android becomes
     * "1234-ABCD:Android" and root itself becomes "1234-ABCD:".
     */
    private static String id(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return UUID + ":" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Values follow the cursor's own column order; any column not matched by name gets the
     * last-modified time.
     */
    private static void addRow(MatrixCursor cursor, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : cursor.getColumnNames()) {
            if (column.equals(Document.COLUMN_DOCUMENT_ID)) {
                row.add(id(file));
            } else if (column.equals(Document.COLUMN_DISPLAY_NAME)) {
                row.add(file.getName());
            } else if (column.equals(Document.COLUMN_MIME_TYPE)) {
                row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            } else if (column.equals(Document.COLUMN_FLAGS)) {
                // Every row, file or directory, advertises delete, write and create support.
                row.add(Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            } else if (column.equals(Document.COLUMN_SIZE)) {
                row.add(file.length());
            } else {
                row.add(file.lastModified());
            }
        }
    }

    /**
     * A null projection selects these six default columns in this order.
     */
    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: all state lives in the static fields.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            MatrixCursor cursor = new MatrixCursor(columns(projection));
            File file = file(DocumentsContract.getDocumentId(uri));
            // A children query Uri ends in "children" and yields one row per direct entry of the
            // directory; any other Uri yields one row for the document itself.
            if (uri.getLastPathSegment().equals("children")) {
                for (File child : file.listFiles()) {
                    addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** The documents calls: create and delete. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For both methods the document Uri arrives in the extras: the parent directory when
        // creating, the target when deleting.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                // The new child is named by the display name; a directory MIME type makes a
                // folder, and any other type makes an empty file.
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                // The answer is a document Uri built on the caller's tree Uri; it is null when
                // mkdir or createNewFile returns false, for example when the name already exists.
                out.putParcelable(DocumentsContract.EXTRA_URI, made ? DocumentsContract.buildDocumentUriUsingTree(uri, id(created)) : null);
            } else if (method.equals("android:deleteDocument") && !delete(file)) {
                throw new IOException("not deleted");
            }
            return out;
        } catch (IOException e) {
            // A failed delete, or an IOException from createNewFile, reaches the caller as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory; the result reports
     * only the top file. listFiles gives null for a plain file, hence the empty array.
     */
    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Maps the id the same way as file() but without the existence check, so write modes can
        // open files that are not there yet; parseMode reads strings such as "r", "w" or "rw".
        String id = DocumentsContract.getDocumentId(uri);
        return ParcelFileDescriptor.open(new File(root, id.substring(id.indexOf(':') + 1)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Type lookups, inserts, deletes and updates through the plain ContentProvider API get
        // null or zero back.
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
