/*
 * Keeps the last N pushed samples in a ring. bytes returns N*2 bytes with the oldest sample first
 * and the newest at the end, leaving unfilled leading slots zero.
 */
package com.oblanix.gen3r8;

/** Ring of the most recent PCM samples, exported as right-aligned little-endian 16-bit bytes. */
final class PcmPreview {
  private final short[] ring;
  private int position=0;
  private int filled=0;

  PcmPreview(int frames) {
    if(frames<1) throw new IllegalArgumentException();
    ring=new short[frames];
  }

  void push(short[] source,int frames) {
    if(frames<0 || frames>source.length) throw new IllegalArgumentException();
    for(int i=0;i<frames;i++) {
      ring[position]=source[i];
      position=(position+1)%ring.length;
      filled=Math.min(ring.length,filled+1);
    }
  }

  byte[] bytes() {
    byte[] out=new byte[ring.length*2];
    // Once the ring is full, position points at the oldest sample.
    int start=filled==ring.length?position:0;
    for(int i=0;i<filled;i++) {
      short sample=ring[(start+i)%ring.length];
      // With a ring of 4 and 2 samples filled, the samples go to slots 2 and 3, and bytes 0 to 3
      // stay zero.
      int slot=ring.length-filled+i;
      out[slot*2]=(byte)sample;
      out[slot*2+1]=(byte)(sample>>8);
    }
    return out;
  }
}
