/*
 * Parses packets of a QServer-compatible telemetry stream. Each packet is a 32-byte header, whose
 * bytes 24–27 hold a byte-order marker, followed by a payload of channel blocks; each block has a
 * 24-byte channel header, a type-dependent extra header and sample data. One private parser,
 * readPacket, serves three modes, chosen by which argument is non-null: GPS text blocks go to a
 * RoomNmea consumer, analog sample blocks are streamed lazily to an AnalogSink, and otherwise
 * level statistics are built per channel. Every call consumes exactly one packet, so callers loop
 * until a null or false result marks end of stream.
 */
package com.oblanix.gen3r8;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shared reader for the QServer-compatible telemetry stream.
 * Level packets retain bounded tail previews; active GPS/analog devices can be
 * observed without retaining the unbounded packet payload.
 */
public final class QServerLevels
{
    /** Level statistics for one channel, keeping at most the last 4096 samples. */
    public static final class Level
    {
        public int id;
        public int integrity;
        public long timestamp;
        /**
         * Largest absolute sample value; it starts at 0, so it is never negative.
         */
        public double peak;
        public double squares;
        /**
         * Count of every decoded sample, not only the retained tail; rms divides by it.
         */
        public int samples;
        /**
         * Index of the first sample kept in values: total samples minus the retained count, so
         * 10000 samples give 5904 and values[0] holds sample 5904.
         */
        public int tailOffset;
        /**
         * Total sample count of the block, computed from the data length before decoding.
         */
        public int valueSourceSamples;
        public double[] values = new double[0];

        public Level(int id, int integrity, long timestamp)
        {
            this.id = id;
            this.integrity = integrity;
            this.timestamp = timestamp;
        }

        /**
         * Root mean square over all decoded samples; the max(1, ...) makes a channel with no
         * samples return sqrt(0 / 1) = 0 instead of NaN.
         */
        public double rms()
        {
            return Math.sqrt(squares / Math.max(1, samples));
        }
    }

    /**
     * Receives analog level blocks. includes is asked first, and block is called only for data of
     * nonzero length. The Samples source reads straight from the packet payload, and the payload
     * is moved to the end of the block once block returns, so samples must be pulled during the
     * call.
     */
    interface AnalogSink
    {
        boolean includes(int id);
        void block(int id, int integrity, long dataTimestamp, long packetTimestamp,
                   int samples, Samples source) throws IOException;
    }

    interface Samples
    {
        double next() throws IOException;
    }

    /**
     * Fills a buffer of exactly length bytes, looping because InputStream.read may return fewer; a
     * zero-byte read just retries. It returns null only for an end of stream before the first byte
     * when eofAllowed is set; an end partway through always throws.
     */
    private static byte[] read(InputStream input, int length, boolean eofAllowed)
            throws IOException
    {
        byte[] result = new byte[length];
        int position = 0;
        while (position < length)
        {
            int read = input.read(result, position, length - position);
            if (read < 0)
            {
                if (eofAllowed && position == 0) return null;
                throw new EOFException("Truncated QServer packet");
            }
            if (read != 0) position += read;
        }
        return result;
    }

    /** Reads the next valid level packet, or null at end of stream. */
    public static List<Level> next(InputStream input) throws IOException
    {
        // A packet whose header word at offset 28 is nonzero, or that has no level blocks, yields
        // an empty list, so only null means end of stream.
        return next(input, null);
    }

    static List<Level> next(InputStream input, Set<Integer> requestedLevels)
            throws IOException
    {
        return readPacket(input, null, null, null, requestedLevels);
    }

    static boolean nextGps(InputStream input, Set<Integer> requestedIds,
                           RoomNmea.Consumer consumer) throws IOException
    {
        // True whenever a packet was consumed, even if none of its blocks matched; an empty
        // requestedIds accepts every id.
        return readPacket(input, requestedIds, consumer, null, null) != null;
    }

    static boolean nextAnalog(InputStream input, AnalogSink sink) throws IOException
    {
        // Passes a null requestedLevels, so every level-type block is offered to sink.includes.
        return readPacket(input, null, null, sink, null) != null;
    }

    /**
     * Decodes one sample at the buffer's position. Type 0 is a float used as-is, type 1 a signed
     * 16-bit integer, type 3 a signed 32-bit integer, and any other type three bytes. Integer
     * values are scaled by rawFactor, and non-finite results throw, so NaN or infinity never
     * reaches the level sums.
     */
    private static double voltage(ByteBuffer block, int sampleType, double rawFactor,
                                  ByteOrder order) throws IOException
    {
        double result;
        if (sampleType == 0) result = block.getFloat();
        else
        {
            int raw;
            if (sampleType == 1) raw = block.getShort();
            else if (sampleType == 3) raw = block.getInt();
            else
            {
                int b0 = block.get() & 255;
                int b1 = block.get() & 255;
                int b2 = block.get() & 255;
                // The three bytes are assembled in the packet's byte order into an unsigned 24-bit
                // value.
                raw = order == ByteOrder.LITTLE_ENDIAN
                        ? b0 | (b1 << 8) | (b2 << 16)
                        : (b0 << 16) | (b1 << 8) | b2;
                // Sign-extend the 24-bit sample
                raw = (raw ^ 0x800000) - 0x800000;
            }
            // After sign extension, 0xFFFFFF becomes 0x7FFFFF - 0x800000 = -1 and 0x7FFFFF stays
            // positive; raw -1 with factor 0.5 then yields -0.5.
            result = raw * rawFactor;
        }
        if (!Double.isFinite(result)) throw new IOException("Nonfinite sample");
        return result;
    }

    private static List<Level> readPacket(InputStream input,
                                          Set<Integer> requestedIds,
                                          RoomNmea.Consumer nmeaConsumer,
                                          AnalogSink analogSink,
                                          Set<Integer> requestedLevels)
            throws IOException
    {
        // An end of stream before any header byte ends reading with null.
        byte[] header = read(input, 32, true);
        if (header == null) return null;
        ByteOrder order;
        // Only these two mirrored byte patterns are accepted, and the one found sets the order for
        // every later multi-byte field.
        if (header[24] == (byte) 0xfe && header[25] == (byte) 0xff
                && header[26] == 0 && header[27] == 0) order = ByteOrder.LITTLE_ENDIAN;
        else if (header[24] == 0 && header[25] == 0 && header[26] == (byte) 0xff
                && header[27] == (byte) 0xfe) order = ByteOrder.BIG_ENDIAN;
        else throw new IOException("Invalid QServer byte order");

        ByteBuffer head = ByteBuffer.wrap(header).order(order);
        // Offsets 8 and 16 are only checked for finiteness; offset 0 is read later as the packet
        // timestamp handed to analog sinks.
        if (!Double.isFinite(head.getDouble(8)) || !Float.isFinite(head.getFloat(16)))
            throw new IOException("Invalid packet header");
        // The length is read unsigned and capped at 8 MiB before allocation, so a negative or huge
        // value cannot request an oversized buffer.
        long payloadLengthUnsigned = head.getInt(20) & 0xffffffffL;
        if (payloadLengthUnsigned > 8L * 1024L * 1024L)
            throw new IOException("Packet exceeds8MiB");
        int payloadLength = (int) payloadLengthUnsigned;

        // The payload is read before the flag check below, so the stream stays aligned on the next
        // header even when this packet is skipped.
        byte[] payloadBytes = read(input, payloadLength, false);
        List<Level> result = new ArrayList<>();
        if (head.getInt(28) != 0) return result;
        ByteBuffer payload = ByteBuffer.wrap(payloadBytes).order(order);

        while (payload.remaining() > 0)
        {
            // Each block header is id, sample type, extra-header type, data length and a 64-bit
            // data timestamp.
            if (payload.remaining() < 24) throw new IOException("Truncated channel header");
            int id = payload.getInt();
            int sampleType = payload.getInt();
            int additionalType = payload.getInt();
            long dataLength = payload.getInt() & 0xffffffffL;
            long dataTimestamp = payload.getLong();
            // An unknown type ends parsing of this packet without an error: the levels gathered so
            // far are returned and the rest of the payload is dropped.
            if (additionalType < 0 || additionalType > 3
                    || (additionalType == 0 && (sampleType < 0 || sampleType > 3))) return result;

            int additionalBytes;
            // Size of the extra header before the data. For level blocks it is integrity, an
            // unused int and three floats (20 bytes), plus a raw-factor float when samples are not
            // floats (24 bytes).
            if (additionalType == 0) additionalBytes = sampleType == 0 ? 20 : 24;
            else if (additionalType == 1) additionalBytes = 0;
            else if (additionalType == 2) additionalBytes = 24;
            else additionalBytes = 12;
            // Computed in long so a data length near 4 GiB cannot overflow; after this check
            // dataEnd lies within the payload.
            if (additionalBytes + dataLength > payload.remaining())
                throw new IOException("Channel exceeds payload");
            int dataStart = payload.position() + additionalBytes;
            int dataBytes = (int) dataLength;
            int dataEnd = dataStart + dataBytes;

            // GPS mode copies and parses only blocks of type 3 with sample type 0 and at most 64
            // KiB of data; every other block is skipped by jumping to dataEnd.
            if (requestedIds != null)
            {
                if (additionalType == 3 && sampleType == 0
                        && (requestedIds.isEmpty() || requestedIds.contains(id))
                        && dataLength <= 64 * 1024)
                {
                    payload.position(payload.position() + additionalBytes);
                    byte[] text = new byte[dataBytes];
                    payload.get(text);
                    RoomNmea.positions(id, text, nmeaConsumer);
                }
                payload.position(dataEnd);
                continue;
            }
            // Analog mode reads the same extra header as level mode but hands the samples to the
            // sink instead of decoding them here.
            if (analogSink != null)
            {
                if (additionalType != 0) payload.position(dataEnd);
                else if (requestedLevels == null || requestedLevels.contains(id))
                {
                    int integrity = payload.getInt();
                    payload.getInt();
                    payload.getFloat();
                    payload.getFloat();
                    payload.getFloat();
                    double rawFactor = sampleType == 0 ? 1.0 : payload.getFloat();
                    if (!Double.isFinite(rawFactor)) throw new IOException("Nonfinite raw factor");
                    // Width by sample type: 1 → 2 bytes, 2 → 3 bytes, 0 or 3 → 4 bytes. For
                    // example, 3000 data bytes of type 2 give 1000 samples, while 3001 bytes
                    // throw.
                    int bytesPerSample = sampleType == 1 ? 2 : sampleType == 2 ? 3 : 4;
                    if (dataLength % bytesPerSample != 0)
                        throw new IOException("Invalid sample width");
                    int samples = (int) (dataLength / bytesPerSample);
                    if (dataLength > 0
                            && analogSink.includes(id))
                    {
                        // The packet timestamp from header offset 0 is passed alongside the
                        // block's own data timestamp.
                        long packetTimestamp = head.getLong(0);
                        analogSink.block(id, integrity, dataTimestamp,
                                packetTimestamp, samples,
                                () -> voltage(payload, sampleType, rawFactor, order));
                    }
                    // Resetting to dataEnd skips whatever the sink left unread.
                    payload.position(dataEnd);
                }
                else
                {
                    payload.position(dataEnd);
                }
                continue;
            }

            // Level mode skips non-level blocks and unrequested ids whole.
            if (additionalType != 0) payload.position(dataEnd);
            else
            {
                if (requestedLevels != null && !requestedLevels.contains(id))
                {
                    payload.position(dataEnd);
                    continue;
                }
                int integrity = payload.getInt();
                payload.getInt();
                payload.getFloat();
                payload.getFloat();
                payload.getFloat();
                double rawFactor = sampleType == 0 ? 1.0 : payload.getFloat();
                if (!Double.isFinite(rawFactor)) throw new IOException("Nonfinite raw factor");
                int bytesPerSample = sampleType == 1 ? 2 : sampleType == 2 ? 3 : 4;
                if (dataBytes % bytesPerSample != 0) throw new IOException("Invalid sample width");
                Level series = new Level(id, integrity, dataTimestamp);
                series.valueSourceSamples = dataBytes / bytesPerSample;
                // Only the last 4096 samples are kept: 10000 samples allocate 4096 slots with
                // tailOffset 5904, while 100 samples keep all 100 with tailOffset 0.
                series.values = new double[Math.min(4096, series.valueSourceSamples)];
                series.tailOffset = series.valueSourceSamples - series.values.length;
                while (payload.position() < dataEnd)
                {
                    double sample = voltage(payload, sampleType, rawFactor, order);
                    // Every sample feeds squares and peak, but only samples at or beyond
                    // tailOffset are stored, at values[samples - tailOffset].
                    if (series.samples >= series.tailOffset)
                        series.values[series.samples - series.tailOffset] = sample;
                    series.squares += sample * sample;
                    series.peak = Math.max(series.peak, Math.abs(sample));
                    series.samples++;
                }
                result.add(series);
            }
        }
        return result;
    }
}
