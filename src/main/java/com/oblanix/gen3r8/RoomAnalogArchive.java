/*
 * Streams each selected channel's sample blocks to channel-<id>.f64 as little-endian 64-bit
 * doubles inside a freshly created folder, and appends one JSON line per block to blocks.jsonl.
 * block enforces size, block-count and free-space limits, copies samples through a shared buffer,
 * optionally builds a preview level, and merges contiguous blocks into timestamped segments. close
 * syncs every stream, checks each file's length against its sample count and records a SHA-256.
 * progress and describe report channel state, with describe adding hashes and segments. Writers
 * and reports synchronize on the archive, and bytes is volatile so bytes() can read it without the
 * lock.
 */
package com.oblanix.gen3r8;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Retains raw channel samples on disk and feeds the live capture preview. */
final class RoomAnalogArchive implements QServerLevels.AnalogSink, Closeable {
    /**
     * Cap of 128 MiB on raw sample bytes, summed over all channels.
     */
    static final long LIMIT = 128L * 1024L * 1024L;
    /**
     * Cap on blocks accepted; each block adds one ledger line and may add a segment.
     */
    private static final int MAX_BLOCKS = 65536;
    final File folder;
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final RoomCapturePreview preview;
    private final FileOutputStream ledgerFile;
    private final BufferedOutputStream ledger;
    /**
     * 8192 bytes hold 1024 doubles. The buffer is shared across calls, which depends on block
     * being synchronized.
     */
    private final byte[] buffer = new byte[8192];
    private final java.nio.ByteBuffer littleEndian = java.nio.ByteBuffer.wrap(buffer).order(
        java.nio.ByteOrder.LITTLE_ENDIAN
    );
    /**
     * Written only under the lock, but volatile so bytes() sees current values without
     * synchronizing.
     */
    private volatile long bytes;
    private int blocks;

    RoomAnalogArchive(File folder, List<Channel> selected, RoomCapturePreview preview) throws IOException {
        this.folder = folder;
        this.preview = preview;
        // mkdir fails when the folder already exists or its parent is missing, so an archive never
        // writes into an existing folder.
        if (!folder.mkdir()) throw new IOException("Cannot create a new recording archive.");
        for (Channel channel : selected) channels.put(channel.id, channel);
        // The ledger is opened eagerly; channel files are opened on each channel's first block.
        ledgerFile = new FileOutputStream(new File(folder, "blocks.jsonl"));
        ledger = new BufferedOutputStream(ledgerFile);
    }

    long bytes() { return bytes; }

    @Override
    public boolean includes(int channelId) { return channels.containsKey(channelId); }

    @Override
    public synchronized void block(
        int channelId,
        int integrity,
        long timestampNs,
        long sequence,
        int length,
        QServerLevels.Samples samples
    ) throws IOException {
        // Eight bytes per double sample.
        long rawBytes = length * 8L;
        // Writing the check as LIMIT - bytes avoids overflowing bytes + rawBytes; e.g. with 127
        // MiB stored, a 2 MiB block fails because 2 > 1. A further 16 MiB of disk must also stay
        // free beyond the block itself.
        if (
            blocks >= MAX_BLOCKS ||
            rawBytes > LIMIT - bytes ||
            folder.getUsableSpace() < 16L * 1024L * 1024L + rawBytes
        ) throw new LimitReached("Local MicroQ recording reached its archive limit.");
        // Channels are keyed by the ids given at construction; includes reports whether an id is
        // among them.
        Channel channel = channels.get(channelId);
        if (channel.output == null) {
            channel.file = new FileOutputStream(file(channelId));
            channel.output = new BufferedOutputStream(channel.file);
        }
        // The preview keeps only the last 4096 samples. For length 10,000, values holds 4096
        // entries and tailOffset is 5904, so samples 5904..9999 land in slots 0..4095. squares and
        // peak still cover every sample.
        QServerLevels.Level level = this.preview.wants(channelId)
            ? new QServerLevels.Level(channelId, integrity, timestampNs)
            : null;
        if (level != null) {
            level.valueSourceSamples = length;
            level.values = new double[Math.min(length, 4096)];
            level.tailOffset = length - level.values.length;
        }
        for (int done = 0; done < length; ) {
            // At most 1024 samples per pass, the buffer's capacity.
            int count = Math.min(length - done, buffer.length / 8);
            // clear resets the position so each pass fills the buffer from its start.
            littleEndian.clear();
            for (int i = 0; i < count; i++) {
                double value = samples.next();
                littleEndian.putDouble(value);
                if (level != null) {
                    int absolute = done + i;
                    if (absolute >= level.tailOffset) level.values[absolute - level.tailOffset] = value;
                    level.squares += value * value;
                    level.peak = Math.max(level.peak, Math.abs(value));
                }
            }
            channel.output.write(buffer, 0, count * 8);
            done += count;
        }
        // A block extends the last segment only if both are integrity 0, it is not earlier (signed
        // and unsigned), and its gap from the segment start matches count × 1e9 / rate within 2
        // ns. At rate 48,000 with 480 samples, the expected gap is 10,000,000 ns, so a block
        // 10,000,001 ns later merges.
        Segment previous = channel.segments.isEmpty() ? null : channel.segments.get(channel.segments.size() - 1);
        long delta = previous == null ? -1L : timestampNs - previous.timestamp;
        boolean append = previous != null &&
            integrity == 0 &&
            previous.integrity == 0 &&
            delta >= 0L &&
            Long.compareUnsigned(timestampNs, previous.timestamp) >= 0 &&
            Math.abs(delta - previous.count * (1_000_000_000.0 / channel.rate)) <= 2.0;
        if (append) previous.count += length;
        else channel.segments.add(new Segment(channel.count, length, timestampNs, integrity));
        // The ledger gets a separate entry for every block, even when it was merged; offset is the
        // channel's sample count before this block.
        JSObject ledgerEntry = new Segment(channel.count, length, timestampNs, integrity).describe();
        ledgerEntry.put("channelId", channelId);
        // The sequence is written as an unsigned decimal string, like segment timestamps.
        ledgerEntry.put("sequence", Long.toUnsignedString(sequence));
        ledger.write((ledgerEntry.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        channel.count += length;
        bytes += rawBytes;
        blocks++;
        // The level is published only after all samples are in, with the channel rate and the
        // wall-clock time in milliseconds.
        if (level != null) {
            level.samples = length;
            this.preview.publish(level, channel.rate, System.currentTimeMillis());
        }
    }

    /**
     * A lighter report than describe, without hashes or segments.
     */
    synchronized JSArray progress() {
        JSArray result = new JSArray();
        for (Channel channel : channels.values()) {
            JSObject object = new JSObject();
            object.put("id", channel.id);
            object.put("name", channel.name);
            object.put("rate", channel.rate);
            object.put("count", channel.count);
            result.put(object);
        }
        return result;
    }

    synchronized JSArray describe() {
        JSArray result = new JSArray();
        for (Channel channel : channels.values()) result.put(channel.describe());
        return result;
    }

    File file(int id) { return new File(folder, "channel-" + id + ".f64"); }

    @Override
    public synchronized void close() throws IOException {
        // Every channel and the ledger are attempted; the first failure is kept and thrown once
        // all are closed.
        IOException error = null;
        for (Channel channel : channels.values()) {
            // A channel that never received a block has no file, and its hash stays null.
            if (channel.output == null) continue;
            try {
                syncClose(channel.output, channel.file);
                File file = file(channel.id);
                // The file must hold exactly count × 8 bytes, matching the indexed samples.
                if (file.length() != channel.count * 8L) {
                    throw new IOException("MicroQ channel size did not match its index.");
                }
                channel.hash = sha256(file);
            } catch (IOException closeError) {
                if (error == null) error = closeError;
            }
        }
        try { syncClose(ledger, ledgerFile); } catch (IOException closeError) { if (error == null) error = closeError; }
        if (error != null) throw error;
    }

    /**
     * Flush pushes buffered bytes to the file before the descriptor sync. The finally block closes
     * the stream even if flushing or syncing throws.
     */
    private static void syncClose(BufferedOutputStream output, FileOutputStream file) throws IOException {
        try {
            output.flush();
            file.getFD().sync();
        } finally {
            output.close();
        }
    }

    /**
     * Reads the whole file in 32 KiB chunks and returns lowercase hex, two digits per byte; a byte
     * 0x0A becomes "0a".
     */
    static String sha256(File file) throws IOException {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] data = new byte[32768];
                for (int read; (read = input.read(data)) != -1; ) digest.update(data, 0, read);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest()) hex.append(Character.forDigit((item >>> 4) & 0xf, 16)).append(Character.forDigit(item & 0xf, 16));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable.", e);
        }
    }

    /**
     * Treats the long's 8 big-endian bytes as a non-negative magnitude, so -1 prints as
     * 18446744073709551615.
     */
    private static String unsigned(long value) {
        return new java.math.BigInteger(1, java.nio.ByteBuffer.allocate(8).putLong(value).array()).toString();
    }

    /**
     * Subclassing IOException lets callers tell the archive limit apart from other I/O failures.
     */
    static final class LimitReached extends IOException {
        LimitReached(String message) { super(message); }
    }

    /**
     * A run of samples starting at offset within the channel file; count is mutable so merged
     * blocks can extend it.
     */
    static final class Segment {
        final long offset;
        long count;
        final long timestamp;
        final int integrity;
        Segment(long offset, int count, long timestamp, int integrity) {
            this.offset = offset; this.count = count; this.timestamp = timestamp; this.integrity = integrity;
        }
        JSObject describe() {
            JSObject object = new JSObject();
            object.put("offset", offset);
            object.put("count", count);
            object.put("timestampNs", unsigned(timestamp));
            object.put("integrity", integrity);
            return object;
        }
    }

    /**
     * count is the total number of samples written to the channel file, and hash is filled in by
     * close.
     */
    static final class Channel {
        final int id;
        final String name;
        final double rate;
        FileOutputStream file;
        BufferedOutputStream output;
        long count;
        String hash;
        final List<Segment> segments = new ArrayList<>();
        Channel(int id, String name, double rate) {
            this.id = id; this.name = name; this.rate = rate;
        }
        JSObject describe() {
            JSObject object = new JSObject();
            object.put("id", id);
            object.put("name", name);
            object.put("rate", rate);
            object.put("unit", "");
            object.put("count", count);
            object.put("sha256", hash);
            JSArray array = new JSArray();
            for (Segment segment : segments) array.put(segment.describe());
            object.put("segments", array);
            return object;
        }
    }

    // Hash and toString helpers for record-like classes.
    static int recordHash(int first, int second, int third, int fourth, long fifth, long sixth, Object seventh, Object eighth, Object ninth) {
        // Folds the arguments in order with multiplier 31; int arithmetic wraps on overflow.
        return (((((((first * 31 + second) * 31 + third) * 31 + fourth) * 31 + Long.hashCode(fifth)) * 31
                + Long.hashCode(sixth)) * 31
                + Objects.hashCode(seventh)) * 31
                + Objects.hashCode(eighth)) * 31
                + Objects.hashCode(ninth);
    }

    static int recordHash(int first, int second, int third, long fourth, double fifth, double sixth, double seventh, Object eighth, Object ninth, Object tenth, Object eleventh) {
        return (((((((((first * 31 + second) * 31 + third) * 31
                + Long.hashCode(fourth)) * 31 + Double.hashCode(fifth)) * 31
                + Double.hashCode(sixth)) * 31
                + Double.hashCode(seventh)) * 31
                + Objects.hashCode(eighth)) * 31
                + Objects.hashCode(ninth)) * 31
                + Objects.hashCode(tenth)) * 31
                + Objects.hashCode(eleventh);
    }

    static int recordHash(long first, long second, Object third) {
        return (Long.hashCode(first) * 31 + Long.hashCode(second)) * 31
                + Objects.hashCode(third);
    }

    static int recordHash(long first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return ((((Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31
                + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31
                + Objects.hashCode(fifth)) * 31
                + Objects.hashCode(sixth);
    }

    /**
     * Pairs the semicolon-separated field names with args by index, so fields "a;b" with args {1,
     * 2} give Name[a=1, b=2]. args needs at least as many entries as there are names.
     */
    static String recordString(Object[] args, Class cls, String classFields) {
        String[] splitFields = classFields.length() == 0 ? new String[0] : classFields.split(";");
        StringBuilder text = new StringBuilder();
        text.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < splitFields.length; i++) {
            text.append(splitFields[i]).append("=").append(args[i]);
            if (i != splitFields.length - 1) text.append(", ");
        }
        text.append("]");
        return text.toString();
    }
}
