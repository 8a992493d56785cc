/*
 * Stores each recording take in its own random-UUID directory under a root. begin writes a
 * header-only audio.wav and a meta.txt. append adds bytes to one of three stream files, rewrites
 * the WAV header after each audio write, and keeps a "latest" file in the root naming the take
 * that last received audio. resolve reopens a take by id. latest chooses the take with the
 * greatest start time recorded in meta.txt, optionally limited to one source.
 */
package com.oblanix.gen3r8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class CaptureJournal{
 static File begin(File root,int rate,String model,String source)throws IOException{
  File d=new File(root,UUID.randomUUID().toString());if(!d.mkdirs())throw new IOException("Cannot create take storage");
  try(FileOutputStream s=new FileOutputStream(new File(d,"audio.wav"))){s.write(PcmWav.header(0,rate));}
  // The metadata line order is rate, model, start time in milliseconds, then source. latest reads
  // indexes 2 and 3, so this order must stay fixed.
  try(FileOutputStream s=new FileOutputStream(new File(d,"meta.txt"))){s.write((rate+"\n"+model+"\n"+System.currentTimeMillis()+"\n"+source).getBytes(StandardCharsets.UTF_8));}
  return d;
 }
 static File resolve(File root,String id)throws IOException{
  // Only 36 characters of lowercase hex and hyphens are accepted, so an id can contain no slash or
  // dot.
  if(id==null||!id.matches("[0-9a-f-]{36}"))throw new IOException("Invalid take");
  File d=new File(root,id);if(!d.isDirectory())throw new IOException("Take unavailable");return d;
 }
 static void append(File d,String stream,byte[] data,int rate)throws IOException{
  if(!stream.equals("audio")&&!stream.equals("video")&&!stream.equals("source"))throw new IOException("Invalid stream");
  File f=new File(d,stream.equals("audio")?"audio.wav":stream.equals("source")?"source.bin":"video.bin");
  // The 64 MiB cap applies to each stream file and is checked before writing, so a file never
  // grows past it.
  if(f.length()+data.length>67108864L)throw new IOException("Take size limit");
  try(RandomAccessFile r=new RandomAccessFile(f,"rw")){
   r.seek(r.length());r.write(data);
   // After the audio write, the header is rebuilt with a data length equal to the file length
   // minus 44.
   if(stream.equals("audio")){r.seek(0);r.write(PcmWav.header(r.length()-44,rate));}
   r.getFD().sync();}
  if(stream.equals("audio")&&data.length>0){
   File parent=d.getParentFile(),latest=new File(parent,"latest");
   // The pointer is rewritten only when it is missing or names a different take.
   if(!latest.exists()||!read(latest).equals(d.getName())){
    // The new name is written and synced to a pending file and then renamed over the pointer. If
    // the rename fails, the old pointer is deleted and the rename is tried once more.
    File pending=new File(parent,"latest.pending");try(FileOutputStream s=new FileOutputStream(pending)){s.write(d.getName().getBytes(StandardCharsets.UTF_8));s.getFD().sync();}
    if(!pending.renameTo(latest)){
     if(latest.exists()&&!latest.delete())throw new IOException("Cannot update latest take pointer");
     if(!pending.renameTo(latest))throw new IOException("Cannot retain latest take pointer");}}}
 }
 /**
  * Skips non-UUID entries, takes with no audio beyond the header, and takes whose meta.txt is
  * unreadable or malformed. A null serial matches any source. Returns null when the root cannot be
  * listed or no take qualifies.
  */
 static File latest(File root,String serial)throws IOException{File best=null;long newest=Long.MIN_VALUE;File[] all=root.listFiles();if(all==null)return null;for(File d:all){if(!d.isDirectory()||!d.getName().matches("[0-9a-f-]{36}")||new File(d,"audio.wav").length()<=44)continue;try{String[] meta=read(new File(d,"meta.txt")).split("\n");if(serial!=null&&(meta.length<4||!serial.equals(meta[3])))continue;long start=Long.parseLong(meta[2]);if(start>newest){newest=start;best=d;}}catch(Exception ignored){}}return best;}
 /**
  * Reads the whole file into memory and decodes it as UTF-8.
  */
 static String read(File f)throws IOException{try(InputStream in=new FileInputStream(f);ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[] b=new byte[4096];for(int n;(n=in.read(b))!=-1;)o.write(b,0,n);return o.toString("UTF-8");}}
}
