/*
 * Checks that UsbAudioSettling drops two seconds of frames from a USB input before passing audio
 * through, and drops nothing when built with false.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UsbAudioSettlingTest {
    @Test public void usbDropsTwoSecondsOfFramesAndKeepsTheTailOfTheStraddlingBlock() {
        // 10 Hz: 20 settling frames. Stereo blocks of 8 frames (16 shorts).
        UsbAudioSettling usb = new UsbAudioSettling(10, true);
        short[] block = new short[16];
        for (int i = 0; i < 16; i++) block[i] = (short) i;
        assertEquals(0, usb.discard(block.clone(), 16, 2));
        assertEquals(0, usb.discard(block.clone(), 16, 2));
        short[] straddling = block.clone();
        // The first two blocks used 16 of the 20 frames, so 4 frames (8 shorts) are dropped here.
        // The 8 kept shorts move to the front, and the kept count is returned.
        assertEquals(8, usb.discard(straddling, 16, 2));
        assertArrayEquals(new short[] {8, 9, 10, 11, 12, 13, 14, 15}, java.util.Arrays.copyOf(straddling, 8));
        short[] later = block.clone();
        assertEquals(16, usb.discard(later, 16, 2));
        assertArrayEquals(block, later);

        assertEquals(16, new UsbAudioSettling(10, false).discard(block.clone(), 16, 2));
    }
}
