/*
 * Builds a compact waveform outline from 16-bit samples by scanning fixed-size windows and storing
 * each window's lowest and highest value.
 */
package com.oblanix.gen3r8;

final class WaveformEnvelope {

    private WaveformEnvelope() {
    }

    /**
     * Reduces the samples to a min/max pair per window, scaled to [-1, 1).
     */
    static float[] compress(short[] samples, int sampleCount, int windowSize) {
        if (sampleCount < 0
                || sampleCount > samples.length
                || windowSize < 1) {
            throw new IllegalArgumentException("Invalid waveform window");
        }

        // Two floats per window, rounded up so a partial last window counts: 10 samples with
        // window 4 give 3 windows and 6 floats.
        float[] envelope = new float[((sampleCount + windowSize - 1) / windowSize) * 2];
        int outIndex = 0;
        for (int start = 0; start < sampleCount; start += windowSize) {
            short minimum = Short.MAX_VALUE;
            short maximum = Short.MIN_VALUE;
            for (int index = start; index < Math.min(sampleCount, start + windowSize); index++) {
                minimum = (short) Math.min(minimum, samples[index]);
                maximum = (short) Math.max(maximum, samples[index]);
            }
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to just below 1.0.
            envelope[outIndex++] = minimum / 32768.0f;
            envelope[outIndex++] = maximum / 32768.0f;
        }
        return envelope;
    }
}
