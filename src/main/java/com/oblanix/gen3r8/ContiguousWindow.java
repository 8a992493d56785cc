/*
 * Keeps the latest 4096 level values in a ring buffer, each with a nanosecond timestamp. The
 * buffer is cleared when a packet does not follow the previous one in time or rate. append checks
 * continuity and then stores values, while values() and startTimestampNs() read from the oldest
 * entry.
 */
package com.oblanix.gen3r8;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/** Fixed-capacity continuity-aware history. */
public final class ContiguousWindow {
  /**
   * history and times are parallel arrays, so a slot index refers to one value and its timestamp.
   */
  private final double[] history=new double[4096];
  private final long[] times=new long[4096];
  /**
   * head is the slot of the oldest value and count is the number of filled slots.
   */
  private int head=0,count=0;
  private double rate=0;
  private boolean previous=false;
  private int previousSamples;
  private long previousStart,resets=0;
  private String continuity="first packet";

  /**
   * Reads the signed long as an unsigned 64-bit count, so -1 becomes 2^64-1 and wrapped timestamps
   * still compare in order.
   */
  public static BigInteger unsigned(long nanoseconds){
    return nanoseconds>=0 ? BigInteger.valueOf(nanoseconds)
        : new BigInteger(1,ByteBuffer.allocate(8).putLong(nanoseconds).array());
  }

  public void append(QServerLevels.Level level,double nativeHz){
    if(!Double.isFinite(nativeHz)||nativeHz<=0) throw new IllegalArgumentException("Invalid native rate");
    // Empty packets return before any state changes, so they neither reset the history nor move
    // the continuity reference.
    if(level.valueSourceSamples<=0||level.values.length==0) return;
    boolean contiguous=previous&&Double.compare(rate,nativeHz)==0;
    if(contiguous){
      // The expected start is the previous start plus the previous packet's duration. For example,
      // 480 samples at 48000 Hz add 10,000,000 ns.
      BigInteger expected=unsigned(previousStart).add(BigInteger.valueOf(
          Math.round(previousSamples*1_000_000_000d/nativeHz)));
      BigInteger drift=unsigned(level.timestamp).subtract(expected);
      // The tolerance is a tenth of a sample period, with a minimum of 2 ns. At 48000 Hz it is
      // 2083 ns.
      long tolerance=Math.max(2,Math.round(100_000_000d/nativeHz));
      contiguous=drift.abs().compareTo(BigInteger.valueOf(tolerance))<=0
          && unsigned(level.timestamp).compareTo(unsigned(previousStart))>0;
    }
    if(!contiguous&&previous){
      head=0;count=0;resets++;continuity="gap/backward timestamp or rate change; history reset";
    } else continuity=previous?"contiguous native samples":"first packet";
    // A positive tailOffset clears the history without counting a reset or changing the continuity
    // text.
    if(level.tailOffset>0){head=0;count=0;}
    for(int i=0;i<level.values.length;i++){
      int slot=(head+count)%history.length;
      // When the buffer is full, head advances so the oldest value is overwritten.
      if(count==history.length)head=(head+1)%history.length;else count++;
      history[slot]=level.values[i];
      // Each value's time is the packet timestamp plus (tailOffset+i) sample periods, computed
      // with plain signed addition.
      times[slot]=level.timestamp+Math.round((level.tailOffset+i)*1_000_000_000d/nativeHz);
    }
    previous=true;previousStart=level.timestamp;previousSamples=level.valueSourceSamples;rate=nativeHz;
  }

  public double[] values(){
    double[] out=new double[count];
    for(int i=0;i<count;i++)out[i]=history[(head+i)%history.length];
    return out;
  }
  /** Returns null for empty history. */
  public String startTimestampNs(){return count==0?null:unsigned(times[head]).toString();}
  public String continuity(){return continuity;}
  public long resets(){return resets;}
  public int size(){return count;}
}
