/*
 * Copies the compressed samples of every audio and video track into a new temporary MP4 in the
 * source's directory, with no re-encoding. MediaExtractor reads the samples in file order and
 * MediaMuxer writes them to the matching output track. Runtime failures are rethrown as
 * IOException. Any output that was not finished is released and deleted, while the source is left
 * as it was.
 */
package com.oblanix.gen3r8;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** Remuxes the audio and video tracks of a recorded file into a fresh MP4. */
final class Mp4Files {
  static File normalize(File source) throws IOException {
    File output=File.createTempFile("meq-video-",".mp4",source.getParentFile());
    MediaExtractor input=new MediaExtractor();
    MediaMuxer muxer=null;
    boolean started=false;
    boolean done=false;
    try {
      input.setDataSource(source.getAbsolutePath());
      muxer=new MediaMuxer(output.getAbsolutePath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      // Maps each extractor track index to the index the muxer assigned.
      HashMap<Integer,Integer> tracks=new HashMap<>();
      for(int i=0;i<input.getTrackCount();i++) {
        MediaFormat format=input.getTrackFormat(i);
        String mime=format.getString(MediaFormat.KEY_MIME);
        if(mime!=null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
          tracks.put(i,muxer.addTrack(format));
          input.selectTrack(i);
        }
      }
      if(tracks.isEmpty()) throw new IOException("Video has no playable tracks");
      // started tells the cleanup code whether stop can still be called.
      muxer.start(); started=true;
      ByteBuffer sample=ByteBuffer.allocate(4*1024*1024);
      MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
      while(input.getSampleTrackIndex()>=0) {
        ((Buffer)sample).clear();
        int size=input.readSampleData(sample,0);
        if(size<0) break;
        int track=input.getSampleTrackIndex();
        // Negative timestamps are clamped to zero, and only the sync flag carries over, as a
        // key-frame flag.
        info.set(0,size,Math.max(0,input.getSampleTime()),(input.getSampleFlags()&MediaExtractor.SAMPLE_FLAG_SYNC)!=0?MediaCodec.BUFFER_FLAG_KEY_FRAME:0);
        // Only selected tracks produce samples, so this lookup always finds a muxer index.
        muxer.writeSampleData(tracks.get(track),sample,info);
        input.advance();
      }
      muxer.stop();
      done=true;
      return output;
    } catch(RuntimeException e) {
      throw new IOException("Cannot finalize MP4: "+e.getMessage(),e);
    } finally {
      input.release();
      // A stop after a failure is attempted but its errors are ignored, so release still runs.
      if(muxer!=null) { if(!done && started) try { muxer.stop(); } catch(Exception ignored) {} muxer.release(); }
      // Only an unfinished output is discarded
      if(!done) output.delete();
    }
  }
}
