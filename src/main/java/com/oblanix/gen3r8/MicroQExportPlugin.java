/*
 * Exposes Capacitor methods that convert a verified retained recording into WAV and/or CSV files
 * under app-private storage, then list, copy to Downloads/MEQ, or share those exports. Long work
 * runs on one background thread: export and publish resolve at once with a job object kept in
 * jobs, the worker mutates it, and getExport returns copies of it for polling. Every job update
 * goes through put and every read through snapshot, both locking the job object, so readers never
 * see a half-written map. An export directory counts as usable only through its
 * export-manifest.json, whose recorded file names and byte sizes are rechecked before listing,
 * publishing, sharing or auditing.
 */
package com.oblanix.gen3r8;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts a retained original only after independently proving MicroQFiles has just
 * verified that same original for the same recording.  A failed conversion never
 * overwrites the retained original and partial exports are marked as errors.
 */
@CapacitorPlugin(name = "MicroQExport")
public class MicroQExportPlugin extends Plugin {
    /**
     * A single thread runs every queued conversion, listing, publish and share one after another
     * in submission order, so two jobs never write into the export tree at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps job ids to live progress objects that the worker mutates; the shown code only adds
     * entries, so a job stays readable for the life of this plugin instance.
     */
    private final Map<String, JSObject> jobs = new ConcurrentHashMap<>();
    /**
     * Returns a copy taken by serialising the job to text and parsing it back, made while holding
     * the job's lock so a concurrent put cannot interleave; callers can resolve the copy without
     * sharing the mutable original.
     */
    private JSObject snapshot(JSObject source){
        synchronized(source){
            try{return new JSObject(source.toString());}catch(org.json.JSONException e){throw new IllegalStateException(e);}
        }
    }
    /**
     * Every worker-side update goes through this lock on the target object, the same lock snapshot
     * takes, which keeps progress readers consistent.
     */
    private void put(JSObject target,String key,Object value){
        synchronized(target){target.put(key,value);}
    }

    /**
     * Validates the request, registers a queued job, answers the caller immediately, and only then
     * schedules the conversion, so the caller gets a jobId to poll with getExport.
     */
    @PluginMethod public void export(PluginCall call){
        // Identifiers must match valid, which rules out separators and dots before the id is ever
        // used as a directory name.
        String id=call.getString("localId",""); if(!valid(id)){call.reject("Invalid retained-original identifier");return;}
        Set<String> requested=new LinkedHashSet<>();
        // Formats are lower-cased and deduplicated in request order, so ["WAV","wav","csv"]
        // becomes {wav, csv}; an absent or empty array, or any other value, rejects the call
        // before a job exists.
        try{JSArray formats=call.getArray("formats"); if(formats==null||formats.length()==0)throw new Exception("Choose WAV or CSV"); for(int i=0;i<formats.length();i++){String f=formats.getString(i).toLowerCase(Locale.ROOT); if(!f.equals("wav")&&!f.equals("csv"))throw new Exception("Only WAV and CSV conversion is supported"); requested.add(f);}}catch(Exception e){call.reject(e.getMessage());return;}
        // The random UUID serves as both jobId and exportId, so the later export directory name is
        // unique per request and matches the job that built it.
        String jobId=UUID.randomUUID().toString(); JSObject initial=new JSObject(); initial.put("jobId",jobId); initial.put("exportId",jobId); initial.put("localId",id); initial.put("phase","queued"); initial.put("complete",false); initial.put("files",new JSArray()); jobs.put(jobId,initial); call.resolve(snapshot(initial));
        // The same initial object handed to the caller's snapshot is passed to convert, which
        // updates it in place as the job progresses.
        worker.execute(()->convert(id,jobId,requested,initial));
    }
    /**
     * Looks up a job by id and resolves a locked copy of its current state; an unknown id is
     * rejected.
     */
    @PluginMethod public void getExport(PluginCall call){JSObject job=jobs.get(call.getString("jobId","")); if(job==null){call.reject("Export job was not found in this app session");return;} call.resolve(snapshot(job));}

    /**
     * Lists finished exports for one recording, running on the worker so directory scans do not
     * block the calling thread and do not overlap a conversion.
     */
    @PluginMethod public void listExports(PluginCall call){
        String localId=call.getString("localId","");
        if(!valid(localId)){call.reject("Invalid local recording identifier");return;}
        worker.execute(()->{
            try{
                JSONArray exports=new JSONArray();
                File root=child(new File(getContext().getFilesDir(),"microq-exports"),localId);
                File[] children=root.listFiles();
                // listFiles returns null when the recording has no export folder, which yields an
                // empty list rather than an error.
                if(children!=null)for(File dir:children){
                    try{
                        // Each entry name goes through child, so a symbolic link or a name that
                        // canonicalises outside the root throws and the entry is skipped by the
                        // catch below.
                        File dirPath=child(root,dir.getName());
                        File manifestFile=child(dirPath,"export-manifest.json");
                        // Directories without a manifest are skipped; convert writes the manifest
                        // only after all payload files, so an unfinished or failed conversion does
                        // not appear here.
                        if(!manifestFile.isFile())continue;
                        JSONObject manifest=new JSONObject(read(manifestFile));
                        // A manifest claiming a different recording is ignored even though it sits
                        // under this recording's folder.
                        if(!localId.equals(manifest.optString("localId")))continue;
                        JSONArray files=manifest.getJSONArray("files");
                        boolean complete=true;
                        for(int i=0;i<files.length();i++){
                            JSONObject file=files.getJSONObject(i);
                            File payload=child(dirPath,file.getString("name"));
                            // Every listed file must still exist with exactly the recorded byte
                            // length; one mismatch drops the whole export instead of returning it
                            // partially.
                            if(!payload.isFile()||payload.length()!=file.getLong("bytes"))complete=false;
                        }
                        if(complete){manifest.put("complete",true);exports.put(manifest);}
                    }catch(Exception e){/* malformed exports are excluded, not trusted */}
                }
                JSObject response=new JSObject();
                response.put("exports",exports);
                call.resolve(response);
            }catch(Exception e){
                call.reject(e.getMessage());
            }
        });
    }

    /**
     * Copies an existing private export to Downloads/MEQ as a background job and records the
     * outcome in the export's manifest; the caller polls the returned jobId.
     */
    @PluginMethod public void publish(PluginCall call){
        String localId=call.getString("localId",""),exportId=call.getString("exportId","");
        if(!valid(localId)||!valid(exportId)){call.reject("Invalid export identity");return;}
        String jobId=UUID.randomUUID().toString();
        // This progress object has no exportId or files until the worker copies the manifest into
        // it on success.
        JSObject progress=new JSObject();progress.put("jobId",jobId);progress.put("phase","saving to MEQ");progress.put("complete",false);jobs.put(jobId,progress);
        call.resolve(snapshot(progress));
        worker.execute(()->{try{
            File root=child(new File(getContext().getFilesDir(),"microq-exports"),localId);
            File dir=child(root,exportId);
            File manifestFile=child(dir,"export-manifest.json");
            JSONObject manifest=new JSONObject(read(manifestFile));
            // Both ids read back from the manifest must equal the requested ones, so a manifest
            // copied into another export folder is refused.
            if(!localId.equals(manifest.getString("localId"))||!exportId.equals(manifest.getString("exportId")))throw new IOException("Export identity mismatch");
            JSONObject result;
            // An export already marked published is not copied again; its stored folder and error
            // fields are reused unchanged.
            if(manifest.optBoolean("published",false))result=manifest;
            else {
                JSONArray files=manifest.getJSONArray("files");
                String recordingName=manifest.optString("label","Recording");
                JSONObject sourceHeader=manifest.optJSONObject("original_header");
                // A missing original_header gives the literal stamp "source"; otherwise all
                // non-digits are stripped from StartTime, and unlike convert the result is not cut
                // to 14 digits.
                String exportStamp=sourceHeader==null?"source":sourceHeader.optString("StartTime","").replaceAll("[^0-9]","");
                // A new UUID is used for the folder suffix, so republishing an export never
                // targets the folder of an earlier attempt.
                String uniqueId=UUID.randomUUID().toString();
                result=publishPublic(dir,files,recordingName,exportStamp,uniqueId,progress);
            }
            // Copies the three outcome keys into the manifest; org.json removes a key when the
            // value is null, so a success clears any old publicCopyError.
            for(String key:new String[]{"published","publicFolder","publicCopyError"})manifest.put(key,result.opt(key));
            // Unlike convert's fresh, this stream truncates and rewrites the existing manifest in
            // place.
            try(OutputStream out=new FileOutputStream(manifestFile)){out.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));}
            // All manifest keys and the final phase are copied under one lock so a concurrent
            // getExport sees either the old state or the complete new one.
            synchronized(progress){Iterator<String> i=manifest.keys();while(i.hasNext()){String k=i.next();progress.put(k,manifest.get(k));}progress.put("phase","complete");progress.put("complete",true);}
        }catch(Exception e){put(progress,"error",e.getMessage());put(progress,"complete",true);put(progress,"phase","error");}});
    }

    /**
     * Opens the system chooser for every file of an export; file checks run on the worker and the
     * intent is started on the UI thread.
     */
    @PluginMethod public void share(PluginCall call){
        String localId=call.getString("localId",""), exportId=call.getString("exportId","");
        if(!valid(localId)||!valid(exportId)){call.reject("Invalid export identifier");return;}
        worker.execute(()->{
            try{
                File root=child(new File(getContext().getFilesDir(),"microq-exports"),localId);
                File dir=child(root,exportId);
                JSONObject manifest=new JSONObject(read(child(dir,"export-manifest.json")));
                if(!localId.equals(manifest.getString("localId"))||!exportId.equals(manifest.getString("exportId")))throw new IOException("Export identity mismatch");
                JSONArray files=manifest.getJSONArray("files");
                // A manifest with no files, or more than 1024, is refused before any URI is built.
                if(files.length()<1||files.length()>1024)throw new IOException("Completed export files are missing");
                ArrayList<Uri> uris=new ArrayList<>();
                for(int i=0;i<files.length();i++){
                    JSONObject info=files.getJSONObject(i); String name=info.getString("name");
                    // Names are restricted to letters, digits, dot, underscore and hyphen, and to
                    // the four suffixes convert produces, before being resolved through child.
                    if(!name.matches("[A-Za-z0-9._-]+")||(!name.endsWith(".wav")&&!name.endsWith(".csv")&&!name.endsWith(".metadata.json")&&!name.endsWith(".dataset.json")))throw new IOException("Unexpected export file");
                    File file=child(dir,name); if(!file.isFile()||file.length()!=info.getLong("bytes"))throw new IOException("Export file is missing or changed");
                    // Each file is exposed as a content URI from the app's FileProvider authority,
                    // the package name plus ".fileprovider", instead of a raw file path.
                    uris.add(FileProvider.getUriForFile(getContext(),getContext().getPackageName()+".fileprovider",file));
                }
                getActivity().runOnUiThread(()->{try{
                    Intent intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("application/octet-stream");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData carries the same URIs as EXTRA_STREAM so the read-permission flag
                    // reaches every file; uris.get(0) exists because at least one file passed the
                    // checks above.
                    ClipData clip=ClipData.newRawUri("MicroQ export",uris.get(0));
                    for(int i=1;i<uris.size();i++)clip.addItem(new ClipData.Item(uris.get(i)));
                    intent.setClipData(clip);
                    // The call resolves once the chooser is started, not when the user picks a
                    // target.
                    getActivity().startActivity(Intent.createChooser(intent,"Save or share recording copies"));
                    JSObject result=new JSObject(); result.put("opened",true); result.put("localId",localId); result.put("exportId",exportId); call.resolve(result);
                }catch(Exception e){call.reject("Cannot open save/share options: "+e.getMessage());}});
            }catch(Exception e){call.reject("Cannot share this export: "+e.getMessage());}
        });
    }

    /**
     * Scans the whole export library and returns a one-line summary; any manifest-listed file that
     * is missing or has a different length makes the entire check fail with a message instead of a
     * count.
     */
    public static String auditLocalLibrary(Context context){
        try{
            int sets=0,waves=0; File library=new File(context.getFilesDir(),"microq-exports");
            File[] owners=library.listFiles();
            if(owners!=null)for(File owner:owners){
                // Owner and export folder names that fail valid are skipped silently rather than
                // counted or reported.
                if(!valid(owner.getName()))continue;
                File ownerDir=child(library,owner.getName()); File[] exports=ownerDir.listFiles();
                if(exports==null)continue; for(File exportDir:exports){
                    if(!valid(exportDir.getName()))continue;
                    File exportPath=child(ownerDir,exportDir.getName());
                    File manifestFile=child(exportPath,"export-manifest.json"); if(!manifestFile.isFile())continue;
                    JSONObject manifest=new JSONObject(read(manifestFile)); JSONArray files=manifest.getJSONArray("files"); boolean found=false;
                    for(int i=0;i<files.length();i++){
                        JSONObject info=files.getJSONObject(i); File data=child(exportPath,info.getString("name"));
                        if(!data.isFile()||data.length()!=info.getLong("bytes"))throw new IOException("Saved library file missing or changed");
                        // Only files ending in .wav are counted; a set counts once if it holds at
                        // least one, so two exports with three WAVs each report sets=2, waves=6.
                        if(data.getName().endsWith(".wav")){waves++;found=true;}
                    }
                    if(found)sets++;
                }
            }
            return "Readable saved sets="+sets+", channel WAVs="+waves;
        }catch(Exception e){return "Library check failed: "+e.getMessage();}
    }

    /**
     * Allows 1 to 80 characters from letters, digits, underscore and hyphen only, so a valid id
     * can never be ".", ".." or contain a path separator.
     */
    private static boolean valid(String value){return value.matches("[A-Za-z0-9_-]{1,80}");}
    /**
     * Resolves one name directly inside parent, refusing names that are empty, dots or contain
     * separators.
     */
    private static File child(File parent,String name)throws IOException{
        if(name==null||name.isEmpty()||name.equals(".")||name.equals("..")||name.contains("/")||name.contains("\\"))throw new IOException("Invalid local filename");
        File canonicalDirectory=parent.getCanonicalFile(); File canonicalFile=new File(canonicalDirectory,name).getCanonicalFile();
        // After canonicalisation the file must sit directly in the canonical parent under the same
        // name; a symbolic link pointing elsewhere changes the canonical path and is refused.
        if(!canonicalDirectory.equals(canonicalFile.getParentFile())||!name.equals(canonicalFile.getName()))throw new IOException("External or symbolic file reference refused");
        return canonicalFile;
    }
    /**
     * Walks a slash-separated path one component at a time through child, so every level is
     * checked for links and escapes.
     */
    private static File recordingFile(File directory,String relative)throws IOException{
        if(relative==null||relative.isEmpty()||relative.startsWith("/")||relative.contains("\\")||relative.contains(":"))throw new IOException("Invalid recording-relative file path");
        // split with limit -1 keeps empty parts, so "seg//a" or a trailing slash produces an empty
        // component that child rejects.
        File current=directory; for(String part:relative.split("/",-1))current=child(current,part);
        if(!current.isFile())throw new IOException("Original recording segment is missing"); return current;
    }
    /**
     * Reads a whole file as UTF-8 text, refusing anything over 16 MiB (16777216 bytes) before
     * opening it.
     */
    private static String read(File file)throws IOException{if(file.length()>16L*1024*1024)throw new IOException("Recording header exceeds supported size");ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=new FileInputStream(file)){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);}return new String(out.toByteArray(),StandardCharsets.UTF_8);}
    /**
     * fresh relies on createNewFile failing when the file exists, so an export file is never
     * overwritten; jsonFile writes indented JSON through it under the same rule.
     */
    private static OutputStream fresh(File file)throws IOException{if(!file.createNewFile())throw new IOException("Export file already exists");return new BufferedOutputStream(new FileOutputStream(file),256*1024);}    private static void jsonFile(File file,JSONObject object)throws Exception{try(OutputStream out=fresh(file)){out.write(object.toString(2).getBytes(StandardCharsets.UTF_8));}}
    private static void le16(OutputStream out,int value)throws IOException{out.write(value);out.write(value>>>8);}
    private static void le32(OutputStream out,long value)throws IOException{for(int i=0;i<4;i++)out.write((int)(value>>>(8*i)));}
    private static void f64(OutputStream out,double value)throws IOException{long bits=Double.doubleToRawLongBits(value);for(int i=0;i<8;i++)out.write((int)(bits>>>(8*i)));}
    private static String quote(String value){return "\""+value.replace("\"","\"\"")+"\"";}
    private static void wavHeader(OutputStream out,int channels,int rate,long frames)throws IOException{long data;try{data=Math.multiplyExact(Math.multiplyExact(frames,channels),8);}catch(ArithmeticException e){throw new IOException("WAV exceeds RIFF size limit");}if(data>4294967247L||channels*8>65535||((long)channels*rate*8)>4294967295L)throw new IOException("WAV exceeds standard RIFF limits; retain original or export CSV");out.write("RIFF".getBytes(StandardCharsets.US_ASCII));le32(out,48+data);out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));le32(out,16);le16(out,3);le16(out,channels);le32(out,rate);le32(out,(long)rate*channels*8);le16(out,channels*8);le16(out,64);out.write("fact".getBytes(StandardCharsets.US_ASCII));le32(out,4);le32(out,frames);out.write("data".getBytes(StandardCharsets.US_ASCII));le32(out,data);}

    /**
     * Builds the decoder spec from the recording header, accepting only a narrow layout: ByteOrder
     * 0, exactly one channel group of Type 0, and exactly one data group inside it.
     */
    private MicroQAnalogDecoder.Spec spec(JSONObject header,File originalDir)throws Exception{
        if(header.getInt("ByteOrder")!=0)throw new IOException("Only qualified little-endian native recordings are supported");
        JSONArray groups=header.getJSONArray("ChannelGroups"); JSONObject analog=null; for(int i=0;i<groups.length();i++){JSONObject g=groups.getJSONObject(i); if(g.getInt("Type")==0){if(analog!=null)throw new IOException("Multiple analog sampling groups are not yet qualified");analog=g;}}
        if(analog==null||analog.getJSONArray("DataGroups").length()!=1)throw new IOException("One analog data group is required");
        JSONObject data=analog.getJSONArray("DataGroups").getJSONObject(0);JSONObject layout=data.getJSONObject("SegmentLayout");JSONArray channels=data.getJSONArray("Channels");JSONArray offsets=layout.getJSONArray("BlockOffsets");
        // NumChannels, the channel list and BlockOffsets must all have the same length, because
        // channel i takes its block offset from entry i below.
        if(data.getInt("NumChannels")!=channels.length()||offsets.length()!=channels.length())throw new IOException("Channel/layout count mismatch");
        ArrayList<MicroQAnalogDecoder.Channel> decodedChannels=new ArrayList<>();
        // Each channel must have RawValuesType 2 and ScalingType 0; a blank Unit becomes "V", and
        // a missing UserDefinedName becomes "Channel " followed by its ChannelId.
        for(int i=0;i<channels.length();i++){JSONObject c=channels.getJSONObject(i); if(c.getInt("RawValuesType")!=2||c.getInt("ScalingType")!=0)throw new IOException("Only qualified signed24 linear analog channels are supported");String unit=c.optString("Unit","").trim();decodedChannels.add(new MicroQAnalogDecoder.Channel(c.getInt("ChannelId"),offsets.getJSONObject(i).getInt("BlockOffset"),c.optString("UserDefinedName","Channel "+c.getInt("ChannelId")),unit.isEmpty()?"V":unit,c.getDouble("Scale"),c.getDouble("Offset"),c.getDouble("Minimum"),c.getDouble("Maximum")));}
        ArrayList<MicroQAnalogDecoder.Segment> segments=new ArrayList<>(); JSONArray array=data.getJSONArray("Segments");
        // ReferencedFile must be false or an empty string; segment files are resolved only inside
        // the original directory through recordingFile.
        for(int i=0;i<array.length();i++){JSONObject s=array.getJSONObject(i);Object ref=s.get("ReferencedFile");if(!Boolean.FALSE.equals(ref)&&(!(ref instanceof String)||!((String)ref).isEmpty()))throw new IOException("External segment references are not supported");segments.add(new MicroQAnalogDecoder.Segment(recordingFile(originalDir,s.getString("File")),s.getLong("IniOffset"),s.getLong("NumberOfValues"),s.getDouble("t0")));}
        return new MicroQAnalogDecoder.Spec(layout.getInt("ValuePerBlock"),layout.getInt("ScanSize"),data.getDouble("ClockRate"),decodedChannels,segments);
    }
    /**
     * The bytes value recorded here is the length later compared by listExports, publish, share
     * and the library audit.
     */
    private static JSONObject fileInfo(File file)throws Exception{JSONObject item=new JSONObject();item.put("name",file.getName());item.put("uri",file.toURI().toString());item.put("bytes",file.length());return item;}

    /**
     * Copies a finished private export into Downloads/MEQ through MediaStore and returns a result
     * holding published and either publicFolder or publicCopyError; failure is reported in the
     * result, not thrown.
     */
    private JSONObject publishPublic(File privateDirectory,JSONArray sourceFiles,String recordingName,String exportTimestamp,String uniqueId,JSObject progress)throws Exception{
        JSONObject result=new JSONObject(); result.put("published",false);
        // Below Android 10 MediaStore.Downloads with RELATIVE_PATH is unavailable, so nothing is
        // copied and the caller is told to use share.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){result.put("publicCopyError","Automatic Downloads/MEQ saving requires Android 10 or newer. Use Save/share to choose a folder.");return result;}
        // Runs of other characters collapse to one underscore, so "My run #2" becomes "My_run_2";
        // an empty result falls back to "Recording" and long names are cut to 60 characters.
        String safeName=recordingName.replaceAll("[^A-Za-z0-9._-]+","_");if(safeName.isEmpty())safeName="Recording";if(safeName.length()>60)safeName=safeName.substring(0,60);
        String folder=Environment.DIRECTORY_DOWNLOADS+"/MEQ/"+safeName+"_"+exportTimestamp+"_"+uniqueId+"/";
        ArrayList<Uri> pendingUris=new ArrayList<>();
        long totalBytes=0,copiedBytes=0;
        // The total is summed from the manifest sizes before copying so progress can report
        // publicBytesWritten against publicBytesTotal.
        for(int i=0;i<sourceFiles.length();i++)totalBytes+=sourceFiles.getJSONObject(i).getLong("bytes");
        put(progress,"publicBytesTotal",totalBytes);
        put(progress,"publicBytesWritten",0);
        try{
            for(int i=0;i<sourceFiles.length();i++){
                JSONObject info=sourceFiles.getJSONObject(i); String name=info.getString("name");
                // Each source is rechecked against its recorded length right before copying, so a
                // file altered after conversion aborts the whole publish.
                File source=child(privateDirectory,name); if(!source.isFile()||source.length()!=info.getLong("bytes"))throw new IOException("Completed export changed before public copy");
                // IS_PENDING=1 keeps each new Downloads entry hidden from other apps until it is
                // finalised below.
                ContentValues values=new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME,name); values.put(MediaStore.Downloads.MIME_TYPE,name.endsWith(".wav")?"audio/wav":name.endsWith(".csv")?"text/csv":"application/json"); values.put(MediaStore.Downloads.RELATIVE_PATH,folder); values.put(MediaStore.Downloads.IS_PENDING,1);
                Uri uri=getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values); if(uri==null)throw new IOException("Cannot create Downloads/MEQ copy"); pendingUris.add(uri);
                // Progress is updated after every 256 KiB read; a byte count that differs from the
                // source length fails the copy.
                try(InputStream in=new BufferedInputStream(new FileInputStream(source));OutputStream out=getContext().getContentResolver().openOutputStream(uri,"w")){if(out==null)throw new IOException("Cannot write Downloads/MEQ copy");byte[] b=new byte[256*1024];int n;long copied=0;while((n=in.read(b))!=-1){out.write(b,0,n);copied+=n;copiedBytes+=n;put(progress,"publicBytesWritten",copiedBytes);}if(copied!=source.length())throw new IOException("Incomplete public copy");}
            }
            // Entries are made visible only after every file has copied, so a partial set never
            // appears in Downloads.
            for(Uri uri:pendingUris){ContentValues done=new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING,0); if(getContext().getContentResolver().update(uri,done,null,null)!=1)throw new IOException("Cannot finish Downloads/MEQ copy");}
            result.put("published",true); result.put("publicFolder",folder); return result;
        }catch(Exception e){
            // On any failure every inserted entry is deleted, including those already finalised;
            // delete errors are ignored so cleanup continues.
            for(Uri uri:pendingUris){try{getContext().getContentResolver().delete(uri,null,null);}catch(Exception ignored){}}
            result.put("publicCopyError","Private verified export retained. Downloads/MEQ copy failed: "+e.getMessage()); return result;
        }
    }

    /**
     * Runs one export job end to end, moving the job phase through verifying_original, converting
     * and saving to MEQ to complete; any exception sets phase error and an empty files list
     * instead.
     */
    private void convert(String localId,String exportId,Set<String> formats,JSObject job){try{
        // Conversion starts only if MicroQFilesPlugin.verifyOriginal reports verified and the same
        // localId for this recording's download folder.
        put(job,"phase","verifying_original");File downloadRoot=child(new File(getContext().getFilesDir(),"microq-downloads"),localId);JSONObject source=MicroQFilesPlugin.verifyOriginal(downloadRoot);if(!source.optBoolean("verified",false)||!localId.equals(source.getString("localId")))throw new IOException("The retained original is not verified");
        // The frame count from MicroQAnalogDecoder.validate becomes totalSamplesPerChannel and
        // samples_per_channel; needWave is passed in so WAV-specific checks run only when WAV is
        // requested.
        File original=child(downloadRoot,"original");JSONObject header=new JSONObject(read(child(original,"theader.json")));MicroQAnalogDecoder.Spec spec=spec(header,original);boolean needWave=formats.contains("wav"),needCsv=formats.contains("csv");long frames=MicroQAnalogDecoder.validate(spec,needWave);
        // mkdir fails if the directory already exists, so every export writes into a new folder
        // named by its exportId.
        File exportRoot=child(new File(getContext().getFilesDir(),"microq-exports"),localId);if(!exportRoot.isDirectory()&&!exportRoot.mkdirs())throw new IOException("Cannot create export location");File dir=child(exportRoot,exportId);if(!dir.mkdir())throw new IOException("A fresh export location could not be created");
        // StartTime keeps only its digits and at most the first 14, so a StartTime with 17 digits
        // is cut to its first 14.
        String label=source.optString("displayName",header.optString("Name","Recording"));String startTime=header.optString("StartTime","").replaceAll("[^0-9]","");String exportStamp=startTime.length()>14?startTime.substring(0,14):startTime;
        // The writer's progress callback sets samplesWritten on the job; its total argument is not
        // used here.
        put(job,"phase","converting");put(job,"totalSamplesPerChannel",frames);put(job,"samplesWritten",0);MicroQDatasetWriter.Progress progress=(written,total)->put(job,"samplesWritten",written);MicroQDatasetWriter.Output output=MicroQDatasetWriter.write(spec,dir,label,exportStamp,exportId,needWave,needCsv,progress);JSONObject manifest=new JSONObject();
        // The manifest built here is also the base for every sidecar, so its fields are set before
        // the per-file loops copy it.
        manifest.put("schema","MEQ-MicroQ-native-export-2");manifest.put("localId",localId);manifest.put("exportId",exportId);manifest.put("label",label);manifest.put("originalName",source.optString("originalName",header.optString("Name","")));manifest.put("sample_rate",spec.rate);manifest.put("samples_per_channel",frames);manifest.put("time_origin_s",spec.segments.get(0).t0);manifest.put("timestamp_reference","Original segment t0; negative pre-trigger time retained in sidecars, CSV and dataset manifest");manifest.put("resampled",false);manifest.put("normalized",false);manifest.put("calibration_applied",false);manifest.put("unit_policy","Original Scale/Offset only. Blank native Unit is electrical V; no sensor identity or calibration is guessed.");manifest.put("original_header",header);manifest.put("source_manifest",source);JSONArray channels=new JSONArray();
        for(MicroQAnalogDecoder.Channel c:spec.channels){JSONObject channelJson=new JSONObject();channelJson.put("id",c.id);channelJson.put("name",c.name);channelJson.put("unit",c.unit);channelJson.put("scale",c.scale);channelJson.put("offset",c.bias);channels.put(channelJson);}manifest.put("channels",channels);
        JSONArray finalFiles=new JSONArray();
        JSONArray datasetChannels=new JSONArray();
        // WAV i is paired with spec.channels.get(i), so the writer's wave list must follow channel
        // order.
        for(int i=0;i<output.waves.size();i++){
            File wave=output.waves.get(i);File sidecar=new File(dir,wave.getName()+".metadata.json");MicroQAnalogDecoder.Channel channel=spec.channels.get(i);
            // Each sidecar starts from a text copy of the manifest, then narrows channels to this
            // one entry so later changes to manifest do not leak in.
            JSONObject waveSidecar=new JSONObject(manifest.toString());waveSidecar.put("format","Mono WAV IEEE float64 / format3");waveSidecar.put("channelId",channel.id);waveSidecar.put("channelName",channel.name);waveSidecar.put("source_channel_index",i);waveSidecar.put("channels",new JSONArray().put(channels.getJSONObject(i)));jsonFile(sidecar,waveSidecar);
            finalFiles.put(fileInfo(wave));finalFiles.put(fileInfo(sidecar));
            JSONObject datasetEntry=new JSONObject();datasetEntry.put("channelId",channel.id);datasetEntry.put("name",channel.name);datasetEntry.put("unit",channel.unit);datasetEntry.put("file",wave.getName());datasetEntry.put("uri",wave.toURI().toString());datasetEntry.put("metadataFile",sidecar.getName());datasetEntry.put("metadataUri",sidecar.toURI().toString());datasetEntry.put("sampleRate",spec.rate);datasetEntry.put("timeOrigin",spec.segments.get(0).t0);datasetEntry.put("frameCount",frames);datasetChannels.put(datasetEntry);
        }
        // The CSV gets a single sidecar built from the shared manifest, with its own format
        // string.
        if(output.csv!=null){JSONObject csvSidecar=new JSONObject(manifest.toString());csvSidecar.put("format","Wide UTF-8 CSV / time_s / Double.toString");File sidecar=new File(dir,output.csv.getName()+".metadata.json");jsonFile(sidecar,csvSidecar);finalFiles.put(fileInfo(output.csv));finalFiles.put(fileInfo(sidecar));}JSONObject dataset=null;
        // The dataset description is written only when WAV was requested, because it lists the
        // per-channel WAV files.
        if(needWave){
            dataset=new JSONObject();dataset.put("schema","MEQ-MicroQ-dataset-1");dataset.put("name",label);dataset.put("originalName",manifest.getString("originalName"));dataset.put("localId",localId);dataset.put("exportId",exportId);dataset.put("sampleRate",spec.rate);dataset.put("timeOrigin",spec.segments.get(0).t0);dataset.put("frameCount",frames);dataset.put("channels",datasetChannels);dataset.put("source_manifest",source);File datasetFile=new File(dir,"recording.dataset.json");jsonFile(datasetFile,dataset);finalFiles.put(fileInfo(datasetFile));manifest.put("dataset",dataset);
        }
        // Public copy runs before the manifest is written and uses exportId as the folder suffix;
        // a failed copy only adds publicCopyError and does not fail the export.
        put(job,"phase","saving to MEQ");JSONObject publicResult=publishPublic(dir,finalFiles,label,exportStamp,exportId,job);for(String key:new String[]{"published","publicFolder","publicCopyError"})if(publicResult.has(key)){manifest.put(key,publicResult.get(key));put(job,key,publicResult.get(key));}
        // The manifest is written last, after every payload and sidecar exists, which is what
        // makes the export visible to listExports.
        manifest.put("files",finalFiles);jsonFile(new File(dir,"export-manifest.json"),manifest);put(job,"files",finalFiles);if(dataset!=null)put(job,"dataset",dataset);put(job,"destination",dir.getAbsolutePath());put(job,"label",label);put(job,"phase","complete");put(job,"complete",true);
    }catch(Exception e){put(job,"error",e.getMessage()==null?e.getClass().getSimpleName():e.getMessage());put(job,"phase","error");put(job,"complete",true);put(job,"files",new JSArray());}}
}
