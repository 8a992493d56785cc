/*
 * Builds, checks and repairs 44-byte headers for 16-bit PCM WAV data. header lays out the RIFF,
 * fmt and data fields for one or two channels. repair reads a file's existing header, trims the
 * data to whole frames, rebuilds the header through header, and rewrites the file only if its size
 * or header bytes differ. inspect accepts only an in-memory mono file whose every header field
 * matches exactly, and channels reads just the channel count.
 */
package com.oblanix.gen3r8;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class PcmWav {
  private PcmWav() {}

  /**
   * Returns the sample rate. A file shorter than 44 bytes fails at readFully with an EOFException.
   * For example, a stereo file of 44+1003 bytes has 4-byte frames, so its data is trimmed to 1000
   * bytes, the file is cut to 1044 bytes, and both size fields are rewritten.
   */
  public static int repair(File file) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      byte[] phoneHeader = new byte[44];
      raf.readFully(phoneHeader);

      ByteBuffer old = ByteBuffer.wrap(phoneHeader).order(ByteOrder.LITTLE_ENDIAN);
      int channels = old.getShort(22);
      int sampleRate = old.getInt(24);
      if (channels < 1 || channels > 2) throw new IOException("Unknown retained channel layout");
      long length = raf.length() - 44L;
      long frame = channels * 2L;
      // Drop any trailing partial frame.
      length = (length / frame) * frame;
      if (length <= 0 || length > 64L * 1024 * 1024) throw new IOException("Invalid retained WAV size");
      byte[] completeHeader;
      try {
        completeHeader = header(length, sampleRate, channels);
      } catch (IllegalArgumentException invalid) {
        throw new IOException("Invalid retained WAV format", invalid);
      }
      // Caps the data at 300 seconds of frames, so 44100 Hz allows at most 13,230,000 frames.
      if (length / frame > sampleRate * 300L) throw new IOException("Retained WAV exceeds limit");
      // Everything but the RIFF size and the trailing data size must already match.
      for (int i = 0; i < 40; i++) if ((i < 4 || i > 7) && phoneHeader[i] != completeHeader[i]) throw new IOException("Unknown retained WAV header");
      long expectedLength = length + 44L;
      if (raf.length() != expectedLength || !Arrays.equals(phoneHeader, completeHeader)) {
        raf.setLength(expectedLength);
        raf.seek(0);
        raf.write(completeHeader);
        // Forces the rewritten header and new length to the device before returning.
        raf.getFD().sync();
      }
      return sampleRate;
    }
  }

  public static byte[] header(long data, int sampleRate) { return header(data, sampleRate, 1); }

  public static int channels(File file) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      raf.seek(22);
      // Combines the two bytes as a little-endian unsigned value; at end of file both reads give
      // -1, which yields -1 and is rejected.
      int channels = raf.read() | (raf.read() << 8);
      if (channels < 1 || channels > 2) throw new IOException("Unknown PCM channel layout");
      return channels;
    }
  }

  public static byte[] header(long data, int sampleRate, int channels) {
    // 4294967259 is 4294967295 minus 36, so the RIFF size 36+data still fits in an unsigned 32-bit
    // field. The int casts below keep that bit pattern.
    if (channels < 1 || channels > 2 || data < 0 || data > 4294967259L || data % (channels * 2L) != 0
        || sampleRate < 8000 || sampleRate > 192000) throw new IllegalArgumentException("Invalid PCM size/rate/channels");
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put(new byte[] {'R', 'I', 'F', 'F'}).putInt((int) (36 + data))
        .put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16).putShort((short) 1)
        .putShort((short) channels).putInt(sampleRate).putInt(sampleRate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16)
        .put(new byte[] {'d', 'a', 't', 'a'}).putInt((int) data);
    return header.array();
  }

  public static int inspect(byte[] bytes) {
    // Requires more than the header and at most 32 MiB, with the data filling exactly the rest of
    // the array.
    if (bytes == null || bytes.length <= 44 || bytes.length > 32 * 1024 * 1024) throw new IllegalArgumentException("Invalid WAV size");
    ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    int sampleRate = header.getInt(24), data = bytes.length - 44;
    // Chunk ids read as little-endian ints: "RIFF", "WAVE", "fmt ", "data".
    if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157 || header.getInt(12) != 0x20746d66
        || header.getInt(16) != 16 || header.getShort(20) != 1 || header.getShort(22) != 1 || header.getShort(32) != 2
        || header.getShort(34) != 16 || header.getInt(36) != 0x61746164 || header.getInt(4) != bytes.length - 8
        || header.getInt(40) != data || data % 2 != 0 || sampleRate < 8000 || sampleRate > 192000 || header.getInt(28) != sampleRate * 2
        || data / 2 > sampleRate * 300L) throw new IllegalArgumentException("Invalid mono PCM WAV");
    return sampleRate;
  }
}
