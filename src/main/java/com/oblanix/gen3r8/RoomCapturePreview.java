package com.oblanix.gen3r8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live preview of a MicroQ stream capture for up to four channels. The capture thread asks wants
 * and publishes blocks while the bridge thread selects channels and takes snapshots, so every
 * member is synchronized.
 */
final class RoomCapturePreview {
    /** Shown channels in display order. */
    private final Map<Integer, Shown> shown = new LinkedHashMap<>();
    /** Set once the page chose its channels; the capture's default choice then no longer applies. */
    private boolean chosen;
    private long sequence;
    private long publishedAtMs;

    /** One published preview frame; sequence 0 and publishedAtMs 0 mean nothing was published. */
    record Frame(long sequence, long publishedAtMs, List<Channel> channels) {}

    /**
     * One shown channel: the window's retained values, the latest block's sample count, integrity,
     * unsigned timestamp, RMS and peak in volts, and the window's continuity.
     */
    record Channel(
        int id,
        double[] values,
        double rate,
        int sourceSamples,
        int integrity,
        String timestampNs,
        String startTimestampNs,
        double rmsVolts,
        double peakVolts,
        String continuity,
        long continuityResets
    ) {}

    private static final class Shown {
        final ContiguousWindow window = new ContiguousWindow();
        double rate;
        int sourceSamples;
        int integrity;
        long timestamp;
        double rms;
        double peak;
    }

    /**
     * The capture's first channels, shown unless the page already chose its own (a getPreview
     * with channelIds may arrive before the stream opens).
     */
    synchronized void selectDefault(List<Integer> ids) {
        if (!chosen) replace(ids);
    }

    /** The page's choice of channels; it replaces any earlier choice or default. */
    synchronized void select(List<Integer> ids) {
        chosen = true;
        replace(ids);
    }

    private void replace(List<Integer> ids) {
        // A channel that stays shown keeps its history; one no longer shown is dropped, so
        // choosing it again starts from an empty window.
        Map<Integer, Shown> next = new LinkedHashMap<>();
        for (Integer id : ids) {
            Shown previous = shown.get(id);
            next.put(id, previous == null ? new Shown() : previous);
        }
        shown.clear();
        shown.putAll(next);
    }

    synchronized boolean wants(int id) {
        return shown.containsKey(id);
    }

    /**
     * Appends a shown channel's block to its window and raises the sequence. A block for a channel
     * deselected since wants was asked is ignored.
     */
    synchronized void publish(QServerLevels.Level level, double rate, long publishedAtMs) {
        Shown channel = shown.get(level.id);
        if (channel == null) return;
        channel.window.append(level, rate);
        channel.rate = rate;
        channel.sourceSamples = level.valueSourceSamples;
        channel.integrity = level.integrity;
        channel.timestamp = level.timestamp;
        channel.rms = level.rms();
        channel.peak = level.peak;
        this.publishedAtMs = publishedAtMs;
        sequence++;
    }

    /**
     * The current frame. Channels are listed only when it is newer than afterSequence, so -1 (or
     * any negative value) always returns them; shown channels without data yet are left out.
     */
    synchronized Frame snapshot(int afterSequence) {
        if (sequence <= afterSequence) return new Frame(sequence, publishedAtMs, Collections.emptyList());
        List<Channel> channels = new ArrayList<>();
        for (Map.Entry<Integer, Shown> entry : shown.entrySet()) {
            Shown value = entry.getValue();
            if (value.window.size() == 0) continue;
            channels.add(new Channel(
                entry.getKey(),
                value.window.values(),
                value.rate,
                value.sourceSamples,
                value.integrity,
                Long.toUnsignedString(value.timestamp),
                value.window.startTimestampNs(),
                value.rms,
                value.peak,
                value.window.continuity(),
                value.window.resets()
            ));
        }
        return new Frame(sequence, publishedAtMs, Collections.unmodifiableList(channels));
    }
}
