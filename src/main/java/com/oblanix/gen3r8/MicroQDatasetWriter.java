/*
 * Turns decoded MicroQ samples into files on disk: one mono 64-bit float WAV per channel, a CSV
 * table with a time column, or both. write checks the spec and gets the frame count, creates every
 * output without overwriting, and writes each WAV header up front because the data size is already
 * known. It then hands MicroQAnalogDecoder.decode a Sink that appends each frame to every WAV
 * stream and, if requested, as one CSV row. All outputs are closed in finally whether decoding
 * succeeds or fails.
 */
package com.oblanix.gen3r8;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Streams decoded MicroQ samples to per-channel float WAV files and a CSV table. */
public final class MicroQDatasetWriter {
  /**
   * Receives progress counts forwarded from the decoder.
   */
  public interface Progress { void update(long done, long total); }
  /**
   * Holds the WAV files in channel order, the CSV file or null, and the frame count from
   * validation.
   */
  public static final class Output {
    public final List<File> waves; public final File csv; public final long frames;
    Output(List<File> w, File c, long f) { waves=w; csv=c; frames=f; }
  }
  private MicroQDatasetWriter() {}
  /**
   * Replaces each run of characters outside letters, digits, '.', '_' and '-' with a single '_',
   * then cuts the result to max characters; for example "Run #1 (test)" becomes "Run_1_test_".
   * Only an empty input gives "Recording".
   */
  public static String safe(String s, int max) { String r=s.replaceAll("[^A-Za-z0-9._-]+","_"); if(r.length()>max) r=r.substring(0,max); return r.isEmpty()?"Recording":r; }
  /**
   * createNewFile fails when the file already exists, so an earlier export is never reused or
   * truncated.
   */
  static OutputStream fresh(File f) throws IOException { if(!f.createNewFile()) throw new IOException("Refusing to overwrite an existing export"); return new BufferedOutputStream(new FileOutputStream(f),16384); }
  /**
   * OutputStream.write keeps only the low 8 bits, so this emits the low byte first and then the
   * next byte.
   */
  static void le16(OutputStream o,int v) throws IOException { o.write(v); o.write(v>>>8); }
  static void le32(OutputStream o,long v) throws IOException { for(int i=0;i<4;i++) o.write((int)(v>>>(8*i))); }
  /**
   * The raw IEEE-754 bits are written least significant byte first, matching the little-endian
   * float samples the header declares.
   */
  static void f64(OutputStream o,double v) throws IOException { long b=Double.doubleToRawLongBits(v); for(int i=0;i<8;i++) o.write((int)(b>>>(8*i))); }

  public static void header(OutputStream o,int rate,long frames) throws IOException {
    long data;
    // Each mono frame is one 8-byte double.
    try { data=Math.multiplyExact(frames,8L); } catch(ArithmeticException e){ throw new IOException("WAV exceeds RIFF limits",e); }
    // RIFF size is 48 header bytes plus the sample data and must fit in 32 bits
    if(data>4294967247L || rate<=0 || rate*8L>0xFFFFFFFFL) throw new IOException("Mono WAV exceeds standard RIFF limits");
    // Declares format tag 3 (IEEE float), 1 channel, byte rate rate*8, block align 8 and 64 bits
    // per sample. For 1000 frames the data is 8000 bytes and the RIFF size is 8048.
    o.write("RIFF".getBytes(StandardCharsets.US_ASCII)); le32(o,48L+data); o.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)); le32(o,16); le16(o,3); le16(o,1); le32(o,rate); le32(o,rate*8L); le16(o,8); le16(o,64);
    // The fact chunk stores the frame count, which brings the fixed header to 56 bytes.
    o.write("fact".getBytes(StandardCharsets.US_ASCII)); le32(o,4); le32(o,frames); o.write("data".getBytes(StandardCharsets.US_ASCII)); le32(o,data);
  }

  public static Output write(MicroQAnalogDecoder.Spec spec,File dir,String baseTitle,String unit,String sessionStamp,
      boolean wave,boolean csv,Progress progress) throws IOException {
    // The rate is rounded for the header. A rate of 48000.0 passes the check below, while 44100.5
    // is rejected when WAV output is requested.
    long frames=MicroQAnalogDecoder.validate(spec,wave); int rate=(int)Math.rint(spec.rate);
    if(wave && (rate<=0 || Math.abs(spec.rate-rate)>1e-8)) throw new IOException("WAV requires an integer native rate. No resampling is performed");
    // Each name part is cleaned and cut to a fixed length so the file names stay bounded.
    String base=safe(baseTitle,42), mid=safe(unit,23)+"_"+safe(sessionStamp,36);
    List<File> waves=new ArrayList<>(); List<OutputStream> streams=new ArrayList<>();
    File table=csv?new File(dir,base+"_"+mid+".csv"):null; BufferedWriter writer=null;
    try {
      // Each stream is added to the list before its header is written, so it is still closed if
      // header throws.
      if(wave) for(MicroQAnalogDecoder.Channel ch:spec.channels){ File f=new File(dir,base+"_CH"+ch.id+"_"+safe(ch.name,30)+"_"+mid+".wav"); OutputStream s=fresh(f); streams.add(s); waves.add(f); header(s,rate,frames); }
      // Each channel title becomes one quoted CSV field, with any embedded quote doubled.
      if(csv){ writer=new BufferedWriter(new OutputStreamWriter(fresh(table),StandardCharsets.UTF_8),262144); writer.write("time_s"); for(MicroQAnalogDecoder.Channel ch:spec.channels) writer.write(",\""+(ch.name+" · CH "+ch.id+" ["+ch.unit+"]").replace("\"","\"\"")+"\""); writer.write('\n'); }
      final BufferedWriter lines=writer;
      MicroQAnalogDecoder.Sink sink=new MicroQAnalogDecoder.Sink() {
        @Override public void sample(double time,double[] v) throws IOException {
          // Value v[i] goes to the i-th WAV, which follows the order of spec.channels.
          for(int i=0;i<streams.size();i++) f64(streams.get(i),v[i]);
          // Double.toString may use exponent notation, for example 1.0E-4.
          if(lines!=null){ lines.write(Double.toString(time)); for(double x:v){ lines.write(','); lines.write(Double.toString(x)); } lines.write('\n'); }
        }
        // progress is called without a check, so callers must pass a non-null Progress.
        @Override public void progress(long done,long total){ progress.update(done,total); }
      };
      MicroQAnalogDecoder.decode(spec,wave,sink);
    } finally {
      // A failure while closing takes precedence over any earlier exception
      IOException failure=null;
      // Every stream is closed even if an earlier close fails; when several closes fail, only the
      // last failure is rethrown.
      for(OutputStream s:streams) try { s.close(); } catch(IOException e) { failure=e; }
      if(writer!=null) try { writer.close(); } catch(IOException e) { failure=e; }
      if(failure!=null) throw failure;
    }
    // waves is empty when wave is false, and the csv field is null when csv is false.
    return new Output(waves,table,frames);
  }
}
