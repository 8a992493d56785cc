/*
 * Splits one block of interleaved 16-bit stereo samples into left and right arrays, builds
 * little-endian byte copies (per channel and interleaved), and computes peak, energy and clipping
 * for each channel. Buffers are allocated once and reused by every decode.
 */
package com.oblanix.gen3r8;

final class StereoFrameBlock {
    final short[] left, right;
    final byte[] sourceBytes, leftBytes, rightBytes;
    int frames, matching;
    double leftPeak, rightPeak, leftEnergy, rightEnergy;
    boolean leftClipped, rightClipped;
    /**
     * Capacity is counted in frames, from 1 to 8192; sourceBytes holds 4 bytes per frame.
     */
    StereoFrameBlock(int capacity){ if(capacity<1||capacity>8192)throw new IllegalArgumentException("Invalid block capacity"); left=new short[capacity]; right=new short[capacity]; sourceBytes=new byte[capacity*4]; leftBytes=new byte[capacity*2]; rightBytes=new byte[capacity*2]; }
    /**
     * sampleCount must be even and fit both source and capacity, so 6 samples give 3 frames.
     * Energy is a sum of squares divided by 32768², not a mean. Clipping means an absolute value
     * of at least 32760, and matching counts frames whose left and right samples are equal.
     */
    void decode(short[] source,int sampleCount){ if(sampleCount<0||sampleCount>source.length||(sampleCount&1)!=0||sampleCount/2>left.length)throw new IllegalArgumentException("Incomplete or oversized stereo frames"); frames=sampleCount/2; matching=0; leftPeak=rightPeak=leftEnergy=rightEnergy=0; leftClipped=rightClipped=false; for(int i=0,o=0;i<frames;i++,o+=2){short l=source[o],r=source[o+1]; left[i]=l; right[i]=r; leftBytes[o]=(byte)l; leftBytes[o+1]=(byte)(l>>8); rightBytes[o]=(byte)r; rightBytes[o+1]=(byte)(r>>8); int s=i*4; sourceBytes[s]=(byte)l; sourceBytes[s+1]=(byte)(l>>8); sourceBytes[s+2]=(byte)r; sourceBytes[s+3]=(byte)(r>>8); leftEnergy+=(double)l*l/1073741824d; rightEnergy+=(double)r*r/1073741824d; leftPeak=Math.max(leftPeak,Math.abs(l/32768d)); rightPeak=Math.max(rightPeak,Math.abs(r/32768d)); leftClipped|=Math.abs(l)>=32760; rightClipped|=Math.abs(r)>=32760; if(l==r)matching++; } }
}
