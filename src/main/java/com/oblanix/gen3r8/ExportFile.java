/*
 * Copies a stream into a uniquely named file in an export directory, rejecting input over 64 MiB.
 * Later it finds such a file again by name and copies it to an output stream.
 */
package com.oblanix.gen3r8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** Staged export files of at most 64 MiB, deleted when staging fails. */
final class ExportFile {
  /**
   * 64 MiB is 67,108,864 bytes.
   */
  static final long LIMIT = 64L * 1024 * 1024;

  static File stage(File dir, InputStream source) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create export storage");
    File file = new File(dir, "export-" + UUID.randomUUID() + ".bin");
    boolean ok = false;
    try (OutputStream out = new FileOutputStream(file)) {
      byte[] b = new byte[65536];
      long total = 0;
      for (int n; (n = source.read(b)) != -1;) {
        total += n;
        // The limit is checked before each write, so exactly LIMIT bytes is accepted and the file
        // never holds more.
        if (total > LIMIT) throw new IOException("Export exceeds 64 MB");
        out.write(b, 0, n);
      }
      // ok is set only after the full copy, so the finally block deletes a partial file on any
      // exception.
      ok = true;
      return file;
    } finally { if (!ok) file.delete(); }
  }

  static File resolve(File dir, String ref) throws IOException {
    // Only names shaped like those produced by stage are accepted, and these contain no path
    // separator.
    if (ref == null || !ref.matches("export-[0-9a-fA-F-]{36}\\.bin"))
      throw new IOException("Invalid export reference");
    File f = new File(dir, ref);
    if (!f.isFile()) throw new IOException("Export file is unavailable");
    return f;
  }

  /**
   * out is left open, so the caller keeps ownership of it.
   */
  static void copy(File f, OutputStream out) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
    }
  }
}
