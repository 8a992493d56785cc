/*
 * Builds a 58-byte WAV header for mono 64-bit IEEE float audio and copies a frame range from a raw
 * .f64 channel file into a WAV stream. The header uses an 18-byte fmt chunk and a fact chunk
 * holding the frame count. write checks the range, writes the header, then copies samples in 32
 * KiB chunks.
 */
package com.oblanix.gen3r8;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class RoomFloatWav {
    static final int HEADER_BYTES = 58;

    static byte[] header(int sampleRate, long frames) {
        // The frame cap keeps the RIFF size within an unsigned 32-bit field: 536,870,905 × 8 + 50
        // = 4,294,967,290, which is at most 4,294,967,295.
        if (sampleRate < 1 || sampleRate > 5_000_000 || frames < 1 || frames > 536_870_905L)
            throw new IllegalArgumentException("Unsupported float WAV sample rate or size.");
        long data = frames * 8L;
        ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 4 (WAVE) + 26 (fmt) + 12 (fact) + 8 (data header) + data = 50 + data.
        header.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (50L + data));
        header.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(18);
        // Format tag 3 is IEEE float with one channel; the byte rate is sampleRate × 8 and the
        // block align is 8 bytes.
        header.putShort((short) 3).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 8);
        header.putShort((short) 8).putShort((short) 64).putShort((short) 0);
        header.put(new byte[]{'f', 'a', 'c', 't'}).putInt(4).putInt((int) frames);
        header.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) data);
        return header.array();
    }

    static void write(RandomAccessFile source, OutputStream output, int sampleRate, long firstFrame, long frames)
        throws IOException {
        byte[] header = header(sampleRate, frames);
        // The bound is written as a subtraction so firstFrame + frames cannot overflow.
        if (firstFrame < 0 || firstFrame > source.length() / 8L - frames)
            throw new IOException("WAV sample range is outside the retained channel.");
        source.seek(firstFrame * 8L);
        output.write(header);
        byte[] buffer = new byte[32768];
        long bytes = frames * 8L;
        while (bytes > 0) {
            int chunk = (int) Math.min(bytes, buffer.length);
            source.readFully(buffer, 0, chunk);
            output.write(buffer, 0, chunk);
            bytes -= chunk;
        }
    }

    private RoomFloatWav() {}
}
