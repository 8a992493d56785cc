package com.oblanix.gen3r8;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * The take packages saveBatch wrote into the chosen folder: each is a directory directly in the
 * tree, holding the saved files.
 */
final class TakeLibrary {
  private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
    Document.COLUMN_SIZE};
  private final ContentResolver resolver;
  private final Uri tree;

  TakeLibrary(Context context, Uri tree) {
    resolver = context.getContentResolver();
    this.tree = tree;
  }

  /** Each package as id (document id), name, modified (ms) and fileCount. */
  JSArray list() throws IOException {
    JSArray takes = new JSArray();
    try (Cursor row = children(DocumentsContract.getTreeDocumentId(tree))) {
      while (row.moveToNext()) {
        if (!Document.MIME_TYPE_DIR.equals(row.getString(2))) continue;
        JSObject take = new JSObject();
        take.put("id", row.getString(0));
        take.put("name", row.getString(1));
        take.put("modified", row.getLong(3));
        try (Cursor files = children(row.getString(0))) { take.put("fileCount", files.getCount()); }
        takes.put(take);
      }
    }
    return takes;
  }

  /**
   * The package's id, name and files (name, type, bytes, uri, and duration in seconds for a WAV).
   * Only an id that list() would return is accepted, so nothing outside the tree is read.
   */
  JSObject preview(String id) throws IOException {
    String name = null;
    try (Cursor row = children(DocumentsContract.getTreeDocumentId(tree))) {
      while (name == null && row.moveToNext()) {
        if (row.getString(0).equals(id) && Document.MIME_TYPE_DIR.equals(row.getString(2))) {
          name = row.getString(1);
        }
      }
    }
    if (name == null) throw new IOException("Take is not in the recording folder");
    JSArray files = new JSArray();
    try (Cursor row = children(id)) {
      while (row.moveToNext()) {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, row.getString(0));
        String file = row.getString(1), type = row.getString(2);
        JSObject item = new JSObject();
        item.put("name", file);
        item.put("type", type);
        item.put("bytes", row.getLong(4));
        item.put("uri", uri.toString());
        if (file.toLowerCase(Locale.ROOT).endsWith(".wav")
          || (type != null && type.endsWith("wav"))) {
          item.put("duration", WaveHeader.duration(head(uri)));
        }
        files.put(item);
      }
    }
    JSObject result = new JSObject();
    result.put("id", id);
    result.put("name", name);
    result.put("files", files);
    return result;
  }

  private Cursor children(String documentId) throws IOException {
    Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree,
      documentId), COLUMNS, null, null, null);
    if (cursor == null) throw new IOException("Cannot read recording folder");
    return cursor;
  }

  /** The first 64 KiB of the document, or less when it is shorter. */
  private byte[] head(Uri uri) throws IOException {
    byte[] bytes = new byte[65536];
    int n = 0;
    try (InputStream in = resolver.openInputStream(uri)) {
      if (in == null) throw new IOException("Cannot open saved file");
      for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) != -1;) n += r;
    }
    return Arrays.copyOf(bytes, n);
  }
}
