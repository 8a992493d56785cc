/*
 * Validates and decodes analog recordings stored as fixed-size scans of packed little-endian
 * signed 24-bit samples. A Spec gives the scan layout, the per-channel scaling and the list of
 * segment files. decode first calls validate, which checks the layout, the file sizes and the time
 * ordering of the segments and returns the total frame count. It then reads every scan in order,
 * scales each raw value, and passes one frame at a time to a Sink with its timestamp. Finally it
 * compares each channel's decoded extremes with the minimum and maximum stored in the channel
 * definition.
 */
package com.oblanix.gen3r8;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Decodes packed signed 24-bit analog channels from recorded segment files. */
public final class MicroQAnalogDecoder {
    public static final class Channel {
        /**
         * offset is the byte position of the channel's first sample within a scan; its block
         * samples follow at 3-byte steps.
         */
        public final int id, offset;
        public final String name, unit;
        /**
         * A decoded value is raw × scale + bias; minimum and maximum are the extremes the decoded
         * data must reproduce.
         */
        public final double scale, bias, minimum, maximum;
        public Channel(int id, int offset, String name, String unit, double scale,
                double bias, double minimum, double maximum) {
            this.id = id; this.offset = offset; this.name = name; this.unit = unit;
            this.scale = scale; this.bias = bias; this.minimum = minimum; this.maximum = maximum;
        }
    }

    public static final class Segment {
        public final File file;
        /**
         * offset is in bytes within file, and count is in frames and must be a multiple of the
         * block size.
         */
        public final long offset, count;
        /**
         * Start time, in the same unit as 1/rate.
         */
        public final double t0;
        public Segment(File file, long offset, long count, double t0) {
            this.file = file; this.offset = offset; this.count = count; this.t0 = t0;
        }
    }

    public static final class Spec {
        /**
         * block is frames per scan and scan is bytes per scan.
         */
        public final int block, scan;
        public final double rate;
        public final List<Channel> channels;
        public final List<Segment> segments;
        public Spec(int block, int scan, double rate, List<Channel> channels, List<Segment> segments) {
            this.block = block; this.scan = scan; this.rate = rate;
            this.channels = channels; this.segments = segments;
        }
    }

    public interface Sink {
        /**
         * The same values array is refilled for every frame, so a sink that keeps values must copy
         * them.
         */
        void sample(double time, double[] values) throws IOException;
        void progress(long frames, long total);
    }

    public static int signed24(byte[] bytes, int offset) {
        int value = (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16);
        // The XOR and subtraction sign-extend bit 23, e.g. bytes FF FF FF give 0x7FFFFF − 0x800000
        // = −1, and 00 00 80 give −8,388,608.
        return (value ^ 0x800000) - 0x800000;
    }

    public static long validate(Spec spec, boolean requireContinuous) throws IOException {
        if (spec.block < 1 || spec.block > 1_000_000 || spec.scan < 1
                || spec.scan > 67_108_864 || !Double.isFinite(spec.rate) || spec.rate <= 0
                || spec.channels.isEmpty() || spec.channels.size() > 4096
                || spec.segments.isEmpty()) throw new IOException("Invalid analog layout or clock rate");
        Set<Integer> ids = new HashSet<>();
        for (Channel channel : spec.channels) {
            // Channel ids must be unique, and each channel's block × 3 bytes must fit inside a
            // scan, so decode never reads past the scan array.
            if (!ids.add(channel.id) || channel.offset < 0
                    || channel.offset + (long) spec.block * 3 > spec.scan
                    || !Double.isFinite(channel.scale) || !Double.isFinite(channel.bias)
                    || !Double.isFinite(channel.minimum) || !Double.isFinite(channel.maximum))
                throw new IOException("Invalid channel layout or scaling");
        }
        double expectedStart = Double.NaN;
        long total = 0;
        for (Segment segment : spec.segments) {
            if (segment.count < 1 || segment.count % spec.block != 0
                    || segment.offset < 0 || !Double.isFinite(segment.t0))
                throw new IOException("Partial or invalid analog segment");
            long payload;
            try {
                // Bytes needed are count/block scans × scan bytes, e.g. 2,048 frames with block
                // 512 and scan 6,144 need 4 × 6,144 = 24,576 bytes after offset.
                payload = Math.multiplyExact(segment.count / spec.block, spec.scan);
                total = Math.addExact(total, segment.count);
            } catch (ArithmeticException e) {
                throw new IOException("Recording is too large", e);
            }
            // Offset is checked first, so the remaining length is never negative.
            if (segment.offset > segment.file.length() || payload > segment.file.length() - segment.offset)
                throw new IOException("Truncated analog segment");
            if (Double.isFinite(expectedStart)) {
                // The tolerance is 1e-5 of a sample period, floored at 1e-9, e.g. 1e-8 at a rate
                // of 1,000.
                double tolerance = Math.max(1e-9, 1 / spec.rate * 1e-5);
                if (segment.t0 < expectedStart - tolerance)
                    throw new IOException("Overlapping time segments");
                // Overlaps are always rejected, but gaps only when continuity is required.
                if (requireContinuous && Math.abs(segment.t0 - expectedStart) > tolerance)
                    throw new IOException("WAV cannot represent a time gap without resampling; retain original or export CSV only");
            }
            // The next segment is expected to start one count/rate after this one's t0.
            expectedStart = segment.t0 + segment.count / spec.rate;
        }
        return total;
    }

    public static long decode(Spec spec, boolean requireContinuous, Sink sink) throws IOException {
        // Validation runs first, so every read below lies within the file as measured then.
        final long total = validate(spec, requireContinuous);
        final byte[] scan = new byte[spec.scan];
        final double[] values = new double[spec.channels.size()];
        final double[] actualMinimum = new double[values.length];
        final double[] actualMaximum = new double[values.length];
        Arrays.fill(actualMinimum, Double.POSITIVE_INFINITY);
        Arrays.fill(actualMaximum, Double.NEGATIVE_INFINITY);
        long frames = 0;
        for (Segment segment : spec.segments) {
            try (RandomAccessFile input = new RandomAccessFile(segment.file, "r")) {
                input.seek(segment.offset);
                for (long blockFrame = 0; blockFrame < segment.count; blockFrame += spec.block) {
                    input.readFully(scan);
                    for (int blockIndex = 0; blockIndex < spec.block; blockIndex++) {
                        for (int channel = 0; channel < values.length; channel++) {
                            Channel definition = spec.channels.get(channel);
                            int raw = signed24(scan, definition.offset + blockIndex * 3);
                            double value = raw * definition.scale + definition.bias;
                            if (!Double.isFinite(value)) throw new IOException("Non-finite decoded sample");
                            values[channel] = value;
                            actualMinimum[channel] = Math.min(actualMinimum[channel], value);
                            actualMaximum[channel] = Math.max(actualMaximum[channel], value);
                        }
                        // Time is segment t0 plus frame index over rate, e.g. frame 1,000 at a
                        // rate of 1,000 is t0 + 1.
                        sink.sample(segment.t0 + (blockFrame + blockIndex) / spec.rate, values);
                        frames++;
                    }
                    // frames grows by block on each pass and every segment count is a multiple of
                    // block, so progress is reported after every scan.
                    if (frames % spec.block == 0) sink.progress(frames, total);
                }
            }
        }
        // The decoded extremes of each channel must match the minimum and maximum in its header.
        for (int channel = 0; channel < actualMinimum.length; channel++) {
            Channel definition = spec.channels.get(channel);
            if (!close(actualMinimum[channel], definition.minimum, definition.scale)
                    || !close(actualMaximum[channel], definition.maximum, definition.scale))
                throw new IOException("Decoded statistics do not match original header: channel "
                        + definition.id);
        }
        // A final progress call reports completion even when the last scan already did.
        sink.progress(frames, total);
        return frames;
    }

    private static boolean close(double actual, double nominal, double scale) {
        // Allows 2e-5 of the nominal value plus two raw steps, e.g. nominal 10 with scale 0.001
        // allows 0.0002 + 0.002 = 0.0022.
        return Math.abs(actual - nominal) <= (Math.abs(nominal) * 2e-5)
                + Math.abs(scale) * 2;
    }

    private MicroQAnalogDecoder() {}
}
