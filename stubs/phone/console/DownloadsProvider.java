/*
 * Stands in for the phone's Downloads media store (MediaStore.Downloads, authority "media"), which
 * Robolectric does not provide. An inserted entry becomes a file under external storage at its
 * RELATIVE_PATH and DISPLAY_NAME; while IS_PENDING is 1 it carries the ".pending-" prefix, as on a
 * phone, and an update to IS_PENDING 0 gives it its name. openOutputStream writes that file and
 * delete removes it. Register it in a test with
 * Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY).
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DownloadsProvider extends ContentProvider {
    private static final String PENDING = ".pending-";
    private final Map<Long, File> entries = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // RELATIVE_PATH starts at the shared storage that holds the Download folder.
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
        File folder = new File(storage, values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        boolean pending = Integer.valueOf(1).equals(values.getAsInteger(MediaStore.Downloads.IS_PENDING));
        File file = new File(folder, pending ? PENDING + name : name);
        try {
            if ((!folder.isDirectory() && !folder.mkdirs()) || !file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId.incrementAndGet();
        entries.put(id, file);
        Uri entry = ContentUris.withAppendedId(uri, id);
        // Robolectric's resolver hands out this stream for openOutputStream (its way through a
        // ParcelFileDescriptor needs java.io opened to reflection); a deleted entry has none.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(entry, () -> {
            File current = entries.get(id);
            try {
                return current == null ? null : new FileOutputStream(current);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return entry;
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Integer pending = values.getAsInteger(MediaStore.Downloads.IS_PENDING);
        File file = entries.get(ContentUris.parseId(uri));
        if (file == null) return 0;
        if (pending != null) {
            String name = file.getName().startsWith(PENDING) ? file.getName().substring(PENDING.length()) : file.getName();
            File renamed = new File(file.getParentFile(), pending == 1 ? PENDING + name : name);
            if (!file.renameTo(renamed)) return 0;
            entries.put(ContentUris.parseId(uri), renamed);
        }
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] whereArgs) {
        File file = entries.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Nothing queries the Downloads media store");
    }

    @Override public String getType(Uri uri) {
        throw new UnsupportedOperationException("Nothing asks the Downloads media store for a type");
    }
}
