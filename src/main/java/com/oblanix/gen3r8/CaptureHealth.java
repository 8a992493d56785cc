package com.oblanix.gen3r8;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

final class CaptureHealth {
  static void inspect(File n,int r,int ch){
    if (n==null||!n.exists()||r<=0)return;
    try(RandomAccessFile f=new RandomAccessFile(n,"r")){
      // Skips the 44-byte WAV header; a frame is 2 bytes per channel, e.g. 88,244 bytes mono gives
      // 44,100 frames, 1 s at 44,100 Hz.
      long frames=Math.max(0,(f.length()-44)/(2L*ch));int s=(int)(frames/r);
      Log.i("MEQCaptureCheck","Retained seconds="+s+" channels="+ch+" rate="+r);
      byte[] b=new byte[r*2*ch];
      // Reads at most about 16 one-second blocks, spread evenly over the file.
      for(int i=0;i<s;i+=Math.max(1,s/16)){
        f.seek(44+(long)i*b.length);f.readFully(b);
        double q=0;int l=0;int m=b.length/2;
        for(int j=0;j<b.length;j+=2){
          // Little-endian signed 16-bit sample.
          short x=(short)((b[j]&255)|(b[j+1]<<8));
          if(x!=0)l++;q+=(double)x*x;
        }
        // An all-zero block reports -160 dBFS instead of taking log10 of zero.
        double db=q==0?-160:10*Math.log10((q/m)/(32768.0*32768.0));
        Log.i("MEQCaptureCheck",i+"s RMS="+String.format(Locale.ROOT,"%.1f",db)+" dBFS nonzero="+l+"/"+m);
      }
    }catch(Exception e){Log.i("MEQCaptureCheck","Retained sound check unavailable");}
  }
}
