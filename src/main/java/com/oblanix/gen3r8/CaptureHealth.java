/*
 * Reads back a retained 16-bit little-endian PCM WAV file and logs its length in whole seconds,
 * then an RMS level in dBFS and a count of nonzero samples for sampled one-second windows. Windows
 * start seconds/16 seconds apart, or every second when the file is shorter than 32 seconds. Any
 * read or arithmetic failure, such as a channel count of zero, ends the check with a single
 * fallback log line.
 */
package com.oblanix.gen3r8;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

final class CaptureHealth {
  static void inspect(File file,int rate,int ch){
    if (file==null||!file.exists()||rate<=0)return;
    try(RandomAccessFile f=new RandomAccessFile(file,"r")){
      // The frame count assumes a fixed 44-byte header and two bytes per sample per channel. For
      // example, a length of 44+384000 at 48000 Hz stereo gives 96000 frames, which is 2 seconds.
      long frames=Math.max(0,(f.length()-44)/(2L*ch));int seconds=(int)(frames/rate);
      Log.i("MEQCaptureCheck","Retained seconds="+seconds+" channels="+ch+" rate="+rate);
      byte[] b=new byte[rate*2*ch];
      // The step is at least 1, so the loop always advances. For 40 seconds it is 2, giving 20
      // windows at 0, 2 and so on up to 38.
      for(int i=0;i<seconds;i+=Math.max(1,seconds/16)){
        f.seek(44+(long)i*b.length);f.readFully(b);
        double q=0;int nonzero=0;int samples=b.length/2;
        for(int j=0;j<b.length;j+=2){
          // The low byte is masked to unsigned, and the high byte is shifted with its sign, which
          // rebuilds a signed little-endian sample.
          short x=(short)((b[j]&255)|(b[j+1]<<8));
          if(x!=0)nonzero++;q+=(double)x*x;
        }
        // A silent window is reported as -160 rather than negative infinity. A constant amplitude
        // of 16384 gives a mean-square ratio of 0.25, which is -6.0 dBFS.
        double db=q==0?-160:10*Math.log10((q/samples)/(32768.0*32768.0));
        Log.i("MEQCaptureCheck",i+"s RMS="+String.format(Locale.ROOT,"%.1f",db)+" dBFS nonzero="+nonzero+"/"+samples);
      }
    }catch(Exception e){Log.i("MEQCaptureCheck","Retained sound check unavailable");}
  }
}
