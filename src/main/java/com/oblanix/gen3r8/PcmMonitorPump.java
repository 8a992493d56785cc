/*
 * Plays PCM blocks through a headphone Sink on its own daemon thread. offer copies each block into
 * a two-slot queue and drops the oldest block when full, so the acquisition thread never waits.
 * The worker writes a block in pieces, and before each piece it switches to the newest queued
 * block. Whichever of stop or a worker failure clears running first mutes the sink, and a failure
 * is reported only if it gets there first. The worker closes the sink on exit.
 */
package com.oblanix.gen3r8;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounded headphone sink: newer blocks replace stale ones instead of delaying the
 * acquisition reader or growing an unbounded backlog.
 */
final class PcmMonitorPump {
  interface Failure { void failed(String message); }
  interface Sink {
    int write(short[] samples,int offset,int length) throws Exception;
    void mute();
    void close();
  }

  private final Sink sink;
  private final Failure failure;
  private final ArrayBlockingQueue<short[]> queue=new ArrayBlockingQueue<>(2);
  private final AtomicBoolean running=new AtomicBoolean(true);
  private final Thread worker;

  PcmMonitorPump(Sink sink,Failure failure) {
    this.sink=sink;
    this.failure=failure;
    worker=new Thread(this::run,"MEQ-HeadphoneMonitor");
    worker.setDaemon(true);
    worker.start();
  }

  boolean active() { return running.get(); }
  int queued() { return queue.size(); }

  void offer(short[] source,int count) {
    if(!running.get() || count<=0)
      return;
    // Copies the block so the caller can reuse its buffer at once.
    short[] block=Arrays.copyOf(source,count);
    if(!queue.offer(block)) {
      queue.poll();
      queue.offer(block);
    }
  }

  void stop() {
    // getAndSet makes stop run its body only once.
    if(running.getAndSet(false)) {
      sink.mute();
      queue.clear();
      worker.interrupt();
    }
  }

  private void run() {
    try {
      while(running.get()) {
        // The timeout lets the loop notice running going false even when nothing arrives.
        short[] block=queue.poll(20,TimeUnit.MILLISECONDS);
        if(block==null)
          continue;
        int offset=0;
        while(running.get() && offset<block.length) {
          // Newer audio wins, and the part of the current block not yet played is dropped.
          if(!queue.isEmpty()) {
            short[] newest=null;
            while((newest=queue.poll())!=null)
              block=newest;
            offset=0;
          }
          int written=sink.write(block,offset,block.length-offset);
          if(written<0)
            throw new IllegalStateException("Headphone output interrupted");
          // A zero write means the sink is full, so the worker waits 2 ms before retrying.
          if(written==0)
            Thread.sleep(2);
          else
            offset+=written;
        }
      }
    } catch(InterruptedException ignored) {
      // Restores the interrupt status that stop uses to wake the worker.
      Thread.currentThread().interrupt();
    } catch(Exception e) {
      if(running.getAndSet(false)) {
        sink.mute();
        failure.failed(e.getMessage()==null ? "Headphone output unavailable" : e.getMessage());
      }
    } finally {
      // Runs on every exit, so offer ignores later blocks and the sink is closed exactly once, by
      // the worker.
      running.set(false);
      queue.clear();
      sink.close();
    }
  }
}
