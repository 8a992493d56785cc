/*
 * Stands in for the phone's shared storage as its system documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have: a plain DocumentsProvider
 * over a real folder. Its one root "primary" is that folder, and a document id is "primary:" and the
 * path below it, as on a phone ("primary:Documents" is the Documents folder). It lists the root and
 * a folder's children, creates files and folders (a taken name gets " (1)", " (2)", ...), opens
 * files, deletes (a folder with all it holds) and tells whether a document lies inside another, so
 * that DocumentsContract calls and the pickers' answers land in the folder. install(folder) puts it
 * on the stand-in phone, behind a Hop that passes calls on as a phone's resolver does, with the
 * phone's files app to view its folders.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public final class DocumentsFolder extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private File folder;

    /** Registers the provider over folder (its Documents folder made), as the phone's storage. */
    public static void install(File folder) throws IOException {
        if (!new File(folder, "Documents").isDirectory() && !new File(folder, "Documents").mkdirs()) {
            throw new IOException("Cannot make " + folder + "/Documents");
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = DocumentsFolder.class.getName();
        // DocumentsProvider accepts only an exported provider that grants Uri permissions and is
        // guarded by MANAGE_DOCUMENTS, as the system's is.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        DocumentsFolder documents = Robolectric.buildContentProvider(DocumentsFolder.class).create(info).get();
        documents.folder = folder.getCanonicalFile();
        Robolectric.buildContentProvider(Hop.class).create(info).get().documents = documents;
        // DocumentsContract.isDocumentUri asks the package manager which providers are documents providers.
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addOrUpdateProvider(info);
        packages.addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The phone's files app, which opens a folder shown to it (ACTION_VIEW of a directory).
        ComponentName files = new ComponentName("com.android.documentsui", "com.android.documentsui.files.FilesActivity");
        IntentFilter view = IntentFilter.create(Intent.ACTION_VIEW, Document.MIME_TYPE_DIR);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(files);
        packages.addIntentFilterForActivity(files, view);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection == null ? ROOT_COLUMNS : projection);
        roots.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT + ":")
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return roots;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        row(cursor, file(documentId));
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? DOCUMENT_COLUMNS : projection);
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException("Not a folder: " + parentDocumentId);
        Arrays.sort(children);
        for (File child : children) row(cursor, child);
        return cursor;
    }

    @Override public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = file(parentDocumentId);
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        File created = new File(parent, displayName);
        for (int n = 1; created.exists(); n++) created = new File(parent, base + " (" + n + ")" + extension);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile();
            if (!made) throw new IOException("not made");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + created, e);
        }
        return id(created);
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!delete(file)) throw new IllegalStateException("Cannot delete " + file);
    }

    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            File parent = file(parentDocumentId), child = file(documentId);
            return !parent.equals(child) && child.toPath().startsWith(parent.toPath());
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    /** The file of "primary:path"; an id that names nothing inside the folder is not found. */
    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":")) throw new FileNotFoundException("No root for " + documentId);
        try {
            File file = new File(folder, documentId.substring(ROOT.length() + 1)).getCanonicalFile();
            if (file.toPath().startsWith(folder.toPath()) && file.exists()) return file;
        } catch (IOException ignored) {
            // Not found, below.
        }
        throw new FileNotFoundException("No document " + documentId);
    }

    private String id(File file) {
        return ROOT + ":" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private void row(MatrixCursor cursor, File file) {
        String name = file.getName(), extension = name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : type == null ? "application/octet-stream" : type)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | (file.isDirectory()
                        ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
    }

    /**
     * The hop from the app's ContentResolver to the provider. A phone's resolver hands a query to a
     * provider in its Bundle form; Robolectric's passes the old form, which DocumentsProvider
     * refuses. Everything else is passed on as it comes.
     */
    public static final class Hop extends ContentProvider {
        private DocumentsFolder documents;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                      String sortOrder) {
            return documents.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return documents.openAssetFile(uri, mode, signal);
        }

        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                                CancellationSignal signal) throws FileNotFoundException {
            return documents.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        }

        @Override public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return documents.insert(uri, values);
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return documents.update(uri, values, selection, selectionArgs);
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            return documents.delete(uri, selection, selectionArgs);
        }
    }
}
