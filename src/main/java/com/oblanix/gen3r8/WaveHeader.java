/*
 * Computes the playing time of a RIFF WAVE byte array by walking its chunks in order, taking a
 * byte rate from the fmt chunk and dividing the first data chunk's declared size by it. Malformed
 * or unsupported input yields 0.0 instead of an exception.
 */
package com.oblanix.gen3r8;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaveHeader {

    private WaveHeader() {
    }

    /**
     * Returns the duration in seconds of the PCM or float WAVE data in the given bytes,
     * or 0.0 if it cannot be determined.
     */
    public static double duration(byte[] bytes) {
        if (bytes.length < 12) {
            return 0.0;
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // "RIFF" ... "WAVE"
        if (buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            return 0.0;
        }

        int offset = 12;
        // Stays 0 unless a valid fmt chunk comes before the data chunk, so a data chunk seen first
        // gives 0.0.
        long byteRate = 0;
        while (offset + 8 <= bytes.length) {
            // Masked to unsigned so sizes above 2^31 stay positive, and the long offset arithmetic
            // below cannot overflow.
            long size = buffer.getInt(offset + 4) & 0xffffffffL;
            int chunkId = buffer.getInt(offset);

            // "fmt " chunk
            if (chunkId == 0x20746d66 && size >= 16 && offset + 24 <= bytes.length) {
                int audioFormat = buffer.getShort(offset + 8) & 0xffff;
                int channels = buffer.getShort(offset + 10) & 0xffff;
                int sampleRate = buffer.getInt(offset + 12);
                int blockAlign = buffer.getShort(offset + 20) & 0xffff;
                if ((audioFormat == 1 || audioFormat == 3)
                        && channels > 0
                        && sampleRate >= 8000
                        && blockAlign > 0) {
                    // Bytes per second come from rate times frame size: 44100 Hz with blockAlign 4
                    // gives 176400, so a 352800-byte data chunk lasts 2.0 seconds.
                    byteRate = (long) sampleRate * blockAlign;
                }
            }

            // "data" chunk
            if (chunkId == 0x61746164) {
                return byteRate > 0 ? size / (double) byteRate : 0.0;
            }

            // Chunks are padded to an even length
            long nextOffset = (long) offset + 8 + size + (size & 1);
            if (nextOffset > bytes.length || nextOffset <= offset) {
                return 0.0;
            }
            offset = (int) nextOffset;
        }

        return 0.0;
    }
}
