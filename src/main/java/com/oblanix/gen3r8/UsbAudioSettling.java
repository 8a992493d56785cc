package com.oblanix.gen3r8;

/**
 * Drops the first two seconds of a USB input while the receiver settles (the take metadata says
 * settlingSeconds 2). Any other input keeps every sample.
 */
final class UsbAudioSettling {
    /** Frames still to drop. */
    private long remaining;

    UsbAudioSettling(int rate, boolean usb) { remaining = usb ? rate * 2L : 0; }

    /**
     * count is in shorts, channels per frame. Returns the shorts kept, which start at index 0: 0 for
     * a block wholly inside the settling time, the moved tail for the block that ends it, and count
     * for every later block.
     */
    int discard(short[] samples, int count, int channels) {
        if (remaining == 0) return count;
        int frames = count / channels;
        if (frames <= remaining) { remaining -= frames; return 0; }
        int skip = (int) remaining * channels;
        remaining = 0;
        System.arraycopy(samples, skip, samples, 0, count - skip);
        return count - skip;
    }
}
