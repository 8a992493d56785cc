/*
 * Exposes Capacitor methods that move app data out to user-visible storage and hand text to other
 * apps. Exports arrive as base64 strings and are decoded into a staged file under the no-backup
 * directory. The staged file is then copied into a persisted document-tree folder, or to a
 * location picked in the system create-document screen. saveBatch writes up to eight files into a
 * new subfolder and removes what it created if any step fails. A second group builds recording
 * takes under another no-backup directory (begin, append, finish) and reports the latest one,
 * while `pending` admits one save or batch at a time.
 */
package com.oblanix.gen3r8;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Base64InputStream;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

@CapacitorPlugin(name = "DeviceSave")
public class DeviceSavePlugin extends Plugin {
  /**
   * Holds the call of the save or batch in progress; while it is non-null, new save and saveBatch
   * calls are rejected. It is set on the calling thread and cleared by whichever path finishes the
   * call, often on the bridge executor, so it is volatile.
   */
  private volatile PluginCall pending;

  /**
   * Staging area for decoded exports; being under the no-backup directory keeps these temporary
   * copies out of device backups.
   */
  private File exportDirectory() {
    return new File(getContext().getNoBackupFilesDir(), "file-exports");
  }

  @PluginMethod
  public void save(PluginCall call) {
    if (pending != null) {
      call.reject("A save is already open");
      return;
    }

    String data = call.getString("data", "");
    // Drops the payload from the call's data so the call, which may be kept until an activity
    // result arrives, no longer carries the large string.
    call.getData().remove("data");
    // Base64 packs 3 bytes into 4 characters, so 96,000,000 characters decode to at most
    // 72,000,000 bytes.
    if (data.length() > 96_000_000) {
      call.reject("File exceeds mobile save limit");
      return;
    }

    // Claimed before the asynchronous work starts, so a second save issued meanwhile is rejected
    // at the check above.
    pending = call;
    getBridge().execute(() -> {
      try {
        File file;
        // Feeds the base64 text as ASCII bytes without copying it into a byte array.
        try (InputStream encoded = new InputStream() {
          // Index of the next character of the base64 text to hand out.
          private int p;
          // Base64 text is ASCII, so each character code fits in one byte and is returned
          // unchanged.
          @Override public int read() { return p < data.length()
            ? data.charAt(p++) : -1; }
          @Override public int read(byte[] buffer, int o, int n) {
            // A zero-length request returns 0 as the InputStream contract requires; -1 marks the
            // end of the text.
            if (n == 0) return 0; if (p >= data.length()) return -1;
            // Copies up to n characters, narrowing each to a byte, and advances p by the same
            // count.
            int c=Math.min(n,data.length()-p); for(int i=0;i<c;++i)
              buffer[o+i]=(byte)data.charAt(p++); return c;
          }
        }; InputStream in=new Base64InputStream(
          encoded,Base64.DEFAULT)) {
          // The decoded bytes are staged as a file, which is copied out and deleted below.
          file = ExportFile.stage(exportDirectory(), in);
        }
        // With a usable folder the export is written there directly with no UI; otherwise control
        // falls through to the system picker.
        if (folderInfo().optBoolean("configured", false)) {
          Uri tree = Uri.parse(folders().getString("tree", ""));
          // Builds the document URI of the tree's root, which createDocument needs as the parent.
          Uri directory = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
          // Declared outside the try so the catch can delete a document that was created but not
          // fully written.
          Uri output=null; try {
            output = DocumentsContract.createDocument(
              getContext().getContentResolver(), directory,
              call.getString("type", "application/octet-stream"),
              call.getString("name", "ACME-export"));
            if (output == null) throw new IOException("Cannot create export in ACME folder");
            try (OutputStream destination = getContext().getContentResolver()
              .openOutputStream(output)) {
              if (destination == null) throw new IOException("Cannot open ACME export");
              ExportFile.copy(file, destination);
            }
            // The staged copy is removed only after the destination stream closed without error.
            file.delete();
            JSObject result = new JSObject(); result.put("saved", true);
            // The slot is cleared before resolving, so the page can start another save as soon as
            // this one reports.
            result.put("uri", output.toString()); pending = null; call.resolve(result);
          } catch (Exception copyError) {
            // On any failure, deletes the partial document and the staged file, then rethrows so
            // the outer catch rejects and clears pending.
            if (output!=null) try { DocumentsContract.deleteDocument(
              getContext().getContentResolver(), output); } catch (Exception ignored) {}
            file.delete(); throw copyError;
          }
          return;
        }
        // Only the staged file's name is kept in the call; created resolves it against the export
        // directory again.
        call.getData().put("stagedName", file.getName());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("type", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE,
          call.getString("name", "acme-export.wav"));
        // Launched on the UI thread; the result is delivered to the method named "created".
        getActivity().runOnUiThread(() -> startActivityForResult(
          call, intent, "created"));
      } catch (Exception error) {
        pending = null;
        call.reject("Unable to prepare export", error);
      }
    });
  }

  @ActivityCallback
  private void created(PluginCall call, ActivityResult result) {
    // With no call to answer, only the save slot is released.
    if (call == null) {
      pending = null;
      return;
    }

    getBridge().execute(() -> {
      try {
        File file=ExportFile.resolve(exportDirectory(),call.getString("stagedName"));
        // A cancelled picker or a result without a URI discards the staged file and resolves with
        // saved false instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK
          || result.getData() == null
          || result.getData().getData() == null) {
          file.delete();
          JSObject cancelled = new JSObject();
          cancelled.put("saved", false);
          call.resolve(cancelled);
          return;
        }

        // Writes the staged bytes to the chosen URI and flushes before the stream closes.
        try (OutputStream output = getContext().getContentResolver()
          .openOutputStream(result.getData().getData())) {
          if (output == null) throw new IOException("Cannot open destination");
          ExportFile.copy(file, output);
          output.flush();
        }
        file.delete();
        JSObject saved = new JSObject();
        saved.put("saved", true);
        call.resolve(saved);
      } catch (Exception error) {
        // The staged file is not deleted on this path, as the message tells the user.
        call.reject("Unable to save file; local export retained", error);
      } finally {
        // Runs for the cancelled, saved and failed cases alike, so a new save can start
        // afterwards.
        pending = null;
      }
    });
  }

  /**
   * Private preferences holding the chosen folder's tree URI under the key "tree".
   */
  private SharedPreferences folders() {
    return getContext().getSharedPreferences("meq-exports",Context.MODE_PRIVATE);
  }

  /**
   * The stored tree counts as configured only while a persisted write permission with the exact
   * same URI string exists. A grant revoked in system settings therefore reports false even though
   * the preference remains, and "folder" is then empty.
   */
  private JSObject folderInfo() {
    JSObject result = new JSObject();
    String tree = folders().getString("tree", "");
    boolean configured = false;
    for (UriPermission permission : getContext().getContentResolver()
      .getPersistedUriPermissions()) {
      if (permission.isWritePermission()
        && permission.getUri().toString().equals(tree)) configured = true;
    }
    result.put("configured", configured);
    result.put("folder", configured
      ? DocumentsContract.getTreeDocumentId(Uri.parse(tree)) : "");
    return result;
  }

  /**
   * Checks for a configured folder first and throws if there is none, so each library method
   * rejects with that message.
   */
  private TakeLibrary takeLibrary() throws IOException {
    if (!folderInfo().optBoolean("configured", false)) {
      throw new IOException("Choose a recording folder in Settings first");
    }
    return new TakeLibrary(getContext(), Uri.parse(
      folders().getString("tree", "")));
  }

  @PluginMethod
  public void listPackages(PluginCall call) {
    getBridge().execute(() -> {
      try {
        JSObject result = new JSObject();
        result.put("takes", takeLibrary().list());
        result.put("folder", folderInfo().optString("folder"));
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Cannot read recording library", error);
      }
    });
  }

  @PluginMethod
  public void packagePreview(PluginCall call) {
    getBridge().execute(() -> {
      try {
        call.resolve(takeLibrary().preview(call.getString("id", "")));
      } catch (Exception error) {
        call.reject("Cannot preview this take", error);
      }
    });
  }

  /**
   * Runs synchronously on the plugin thread and reports the current folder state.
   */
  @PluginMethod
  public void getSaveFolder(PluginCall call) { call.resolve(folderInfo()); }

  @PluginMethod
  public void openSaveFolder(PluginCall call) {
    try {
      if (!folderInfo().optBoolean("configured", false)) {
        throw new IOException("Choose a recording folder first");
      }
      Uri tree = Uri.parse(folders().getString("tree", ""));
      Uri directory = DocumentsContract.buildDocumentUriUsingTree(tree,
        DocumentsContract.getTreeDocumentId(tree));
      // Asks a file viewer to show the folder's root; the new-task flag lets the view start from
      // getContext().
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(directory, DocumentsContract.Document.MIME_TYPE_DIR)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_ACTIVITY_NEW_TASK);
      // Resolving first turns a missing viewer into a readable rejection instead of a thrown
      // launch error.
      if (intent.resolveActivity(getContext().getPackageManager()) == null) {
        throw new IOException("No folder viewer available. Use Choose recording folder to locate it.");
      }
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception error) { call.reject(error.getMessage()); }
  }

  @PluginMethod
  public void chooseSaveFolder(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // EXTRA_INITIAL_URI is available from API 26; the picker opens at the stored folder, or at
    // Documents on primary shared storage when none is stored.
    if (Build.VERSION.SDK_INT >= 26) {
      String existing = folders().getString("tree", "");
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, existing.isEmpty()
        ? DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents")
        : Uri.parse(existing));
    }
    // The persistable flag is what later allows folderChosen to keep the grant across restarts.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
      | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    startActivityForResult(call, intent, "folderChosen");
  }

  @ActivityCallback
  private void folderChosen(PluginCall call, ActivityResult result) {
    if (call == null) return;
    try {
      if (result.getResultCode() == Activity.RESULT_OK
        && result.getData() != null && result.getData().getData() != null) {
        Uri tree = result.getData().getData();
        // Only after the grant is persisted is the URI stored; a cancelled pick leaves both
        // unchanged and still resolves with the current folder info.
        getContext().getContentResolver().takePersistableUriPermission(tree,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        folders().edit().putString("tree", tree.toString()).apply();
      }
      call.resolve(folderInfo());
    } catch (Exception error) {
      call.reject("Cannot retain folder access", error);
    }
  }

  /**
   * Same ASCII adapter as the one inside save, used by saveBatch to decode base64 items without a
   * byte-array copy of the text.
   */
  private static InputStream ascii(String data) {
    return new InputStream() {
      private int p;
      @Override public int read() { return p < data.length() ? data.charAt(p++) : -1; }
      @Override public int read(byte[] buffer, int o, int n) {
        if (n == 0) return 0; if (p >= data.length()) return -1;
        int c = Math.min(n, data.length() - p);
        for (int i = 0; i < c; ++i) buffer[o + i] = (byte) data.charAt(p++);
        return c;
      }
    };
  }

  /**
   * Root directory of retained recording takes, also outside device backups.
   */
  private File takes() { return new File(getContext().getNoBackupFilesDir(), "camera-takes"); }

  @PluginMethod
  public void beginTake(PluginCall call) {
    getBridge().execute(() -> {
      try {
        // Unset fields default to rate 48000, type video/mp4 and module "recor"; the take
        // directory's name becomes the token the page sends back.
        File take = CaptureJournal.begin(takes(), call.getInt("rate", 48000),
          call.getString("type", "video/mp4"), call.getString("module", "recor"));
        JSObject result = new JSObject();
        result.put("token", take.getName());
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Cannot retain recording", error);
      }
    });
  }

  @PluginMethod
  public void appendTake(PluginCall call) {
    // Each block is capped at 3,000,000 base64 characters, at most 2,250,000 decoded bytes, and
    // the payload is dropped from the call data.
    String encoded = call.getString("data", "");
    call.getData().remove("data");
    if (encoded.length() > 3_000_000) {
      call.reject("Capture block too large");
      return;
    }
    getBridge().execute(() -> {
      try {
        File take = CaptureJournal.resolve(takes(), call.getString("token"));
        // The sample rate is the first line of meta.txt and is re-read for every appended block.
        int rate = Integer.parseInt(CaptureJournal.read(new File(take, "meta.txt")).split("\n")[0]);
        // The whole block is decoded in memory, which the size cap above keeps bounded.
        CaptureJournal.append(take, call.getString("kind"),
          Base64.decode(encoded, Base64.DEFAULT), rate);
        call.resolve();
      } catch (Exception error) {
        call.reject("Cannot retain recording block", error);
      }
    });
  }

  @PluginMethod
  public void finishTake(PluginCall call) {
    getBridge().execute(() -> {
      try {
        File take = CaptureJournal.resolve(takes(), call.getString("token"));
        // Optional metadata is written as settings.json, replacing any earlier file if finish runs
        // again.
        if (call.getObject("metadata") != null) {
          try (FileOutputStream output = new FileOutputStream(new File(take, "settings.json"))) {
            output.write(call.getObject("metadata").toString()
              .getBytes(StandardCharsets.UTF_8));
          }
        }
        // The marker file's presence is what getTakeInfo reports as complete; if it already exists
        // createNewFile returns false and the call still resolves.
        new File(take, "complete").createNewFile(); call.resolve();
      } catch (Exception error) {
        call.reject("Cannot finalize retained take", error);
      }
    });
  }

  @PluginMethod
  public void getTakeInfo(PluginCall call) {
    getBridge().execute(() -> {
      try {
        // With no matching take, the result resolves as an empty object.
        File take = CaptureJournal.latest(takes(), call.getString("module", null));
        JSObject result = new JSObject();
        if (take != null) {
          File wav = new File(take, "audio.wav");
          File source = new File(take, "source.bin");
          File video = new File(take, "video.bin");
          // meta.txt lines hold rate, type, start time in order, and optionally the module; takes
          // with only three lines report "recor".
          String[] meta = CaptureJournal.read(new File(take, "meta.txt")).split("\n");
          result.put("token", take.getName());
          // Only a WAV longer than its 44-byte header counts as audio; a header-only file yields
          // an empty path.
          result.put("audioPath", wav.length() > 44 ? "file://" + wav.getAbsolutePath() : "");
          result.put("sourcePath", source.length() > 0 ? "file://" + source.getAbsolutePath() : "");
          result.put("videoPath", video.length() > 0 ? "file://" + video.getAbsolutePath() : "");
          result.put("type", meta[1]);
          result.put("startedAt", Long.parseLong(meta[2]));
          result.put("complete", new File(take, "complete").exists());
          result.put("module", meta.length > 3 ? meta[3] : "recor");
          File metadata = new File(take, "settings.json");
          if (metadata.isFile()) {
            result.put("metadata", new JSONObject(CaptureJournal.read(metadata)));
          }
        }
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Cannot read retained take", error);
      }
    });
  }

  @PluginMethod
  public void saveBatch(PluginCall call) {
    // Batch saving is refused below API 29.
    if (Build.VERSION.SDK_INT < 29) {
      call.reject("Batch saving requires Android 10 or newer"); return;
    }
    if (pending != null) { call.reject("A save is already in progress"); return; }
    // The files array is removed from the call data once read, so the call no longer holds the
    // payloads.
    JSArray files = call.getArray("files"); call.getData().remove("files");
    // Accepts between one and eight items; an absent array is rejected the same way.
    if (files == null || files.length() < 1 || files.length() > 8) {
      call.reject("Select one to eight files"); return;
    }
    pending = call;
    getBridge().execute(() -> {
      // The folder and created documents are tracked outside the try so the finally block can
      // remove them after a failure.
      Uri folder = null; ArrayList<Uri> created = new ArrayList<>();
      JSArray saved = new JSArray(); Exception failure = null;
      try {
        if (!folderInfo().optBoolean("configured", false)) {
          throw new IOException("Choose a package folder in Settings first");
        }
        Uri tree = Uri.parse(folders().getString("tree", ""));
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
          DocumentsContract.getTreeDocumentId(tree));
        String packageName = call.getString("packageName",
          "ACME-take-" + System.currentTimeMillis()).replaceAll("[^A-Za-z0-9_.-]", "_");
        folder = DocumentsContract.createDocument(getContext().getContentResolver(),
          parent, DocumentsContract.Document.MIME_TYPE_DIR, packageName);
        if (folder == null) throw new IOException("Cannot create take folder");
        for (int i=0;i<files.length();++i) {
          JSONObject item=files.getJSONObject(i); String data=item.optString("data");
          String type=item.optString("type","application/octet-stream");
          String name=item.optString("name","ACME-export");
          // Checked for every item before staging; recorder and token items carry no data and
          // pass.
          if (data.length()>96_000_000) throw new IOException("Export exceeds size limit");
          File staged; if (item.has("recorderChannel")) {
            RecorderEngine engine=RecorderService.engine(getContext()); File take;
            // Refuses while the recorder is running or starting, or when its sample count or file
            // time differs from what the page sent, so the saved audio matches what was shown.
            if(engine.running.get()||engine.starting.get()||engine.samples!=
              item.getLong("recorderSamples")||engine.take.lastModified()!=
              item.getLong("recorderModifiedAtMs")) throw new IOException("Recorder take changed before saving; reopen Save");
            String channel=item.getString("recorderChannel");
            // "source" is the full take; "left" and "right" exist only for a two-channel take, and
            // any other value ends in the error below.
            if(channel.equals("source")) take=engine.take;
            else if(channel.equals("left")&&engine.channels==2) take=engine.leftTake;
            else if(channel.equals("right")&&engine.channels==2) take=engine.rightTake;
            else take=null;
            if(take==null||!take.exists()) throw new IOException("Unknown recorder audio component");
            // 44-byte WAV header plus 16-bit samples for every channel stored in the file
            long expected=44L+engine.samples*2L*(channel.equals("source")?engine.channels:1);
            // For a stereo take of 48,000 samples the source file must be 44+48,000×2×2 = 192,044
            // bytes, and each mono channel file 96,044 bytes.
            if(take.length()!=expected) throw new IOException("Recorder channel sample counts differ");
            try(InputStream in=new FileInputStream(take)){staged=ExportFile.stage(exportDirectory(),in);}
          } else if (item.has("token")) {
            File take = CaptureJournal.resolve(takes(), item.getString("token"));
            String component=item.getString("kind");
            // Only the three known components are accepted before any file name is built.
            if(!component.equals("wav")&&!component.equals("screen")&&!component.equals("video")) throw new IOException("Unknown take component");
            // "wav" maps to audio.wav, "video" to source.bin and "screen" to video.bin.
            File recording = new File(take, component.equals("wav")
              ? "audio.wav" : component.equals("video")?"source.bin":"video.bin");
            try (InputStream in = new FileInputStream(recording)) {
              staged = ExportFile.stage(exportDirectory(), in);
            }
          } else {
            try (InputStream encoded = ascii(data); InputStream decoded =
                new Base64InputStream(encoded, Base64.DEFAULT)) {
              staged = ExportFile.stage(exportDirectory(), decoded);
            }
          }
          item.remove("data");
          File normalized = staged;
          try {
            // MP4 exports pass through Mp4Files.normalize, which may return a separate file; that
            // file is deleted in the finally block alongside the staged one.
            if (type.equals("video/mp4")) normalized=Mp4Files.normalize(staged);
            Uri output = DocumentsContract.createDocument(
              getContext().getContentResolver(), folder, type, name);
            if (output == null) throw new IOException("Cannot create saved file");
            // Recorded before writing so a failed copy still leaves this document in the rollback
            // list.
            created.add(output);
            try (OutputStream destination = getContext().getContentResolver()
              .openOutputStream(output)) {
              if (destination == null) throw new IOException("Cannot open saved file");
              ExportFile.copy(normalized, destination);
            }
            JSObject result=new JSObject(); result.put("uri",output.toString());
            result.put("name",name); result.put("type",type); saved.put(result);
          } finally {
            if (normalized != staged) normalized.delete();
            staged.delete();
          }
        }
        // The reported folder reads as the tree's document id, " / ", then the sanitized subfolder
        // name.
        JSObject result=new JSObject(); result.put("saved",true);
        result.put("files",saved); result.put("folder",
          folderInfo().getString("folder")+" / "+packageName);
        call.resolve(result);
      } catch (Exception error) {
        failure = error;
      } finally {
        // On failure, deletes each created document and then the subfolder, ignoring deletion
        // errors so the rejection is always sent.
        if (failure != null) {
          for (Uri uri : created) {
            try { DocumentsContract.deleteDocument(getContext().getContentResolver(), uri); }
            catch (Exception ignored) {}
          }
          if (folder != null) try {
            DocumentsContract.deleteDocument(getContext().getContentResolver(), folder);
          } catch (Exception ignored) {}
          call.reject("Save failed; original take remains in the app: "
            + failure.getMessage(), failure);
        }
        // The slot is freed after both success and failure.
        pending = null;
      }
    });
  }

  @PluginMethod
  public void viewSaved(PluginCall call) {
    JSArray files = call.getArray("files");
    try {
      // Only the first listed file is opened.
      if (files == null || files.length() == 0) throw new IOException("No saved file selected");
      JSONObject file = files.getJSONObject(0);
      Uri uri = Uri.parse(file.getString("uri"));
      // Accepts content URIs from the "media" authority or document URIs; anything else is
      // rejected before an intent is built.
      if (!"content".equals(uri.getScheme())
        || (!"media".equals(uri.getAuthority())
          && !DocumentsContract.isDocumentUri(getContext(), uri))) {
        throw new IOException("Invalid saved media");
      }
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, file.getString("type"))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Cannot preview this saved file. It is still in your recording folder.", error);
    }
  }

  @PluginMethod
  public void shareSaved(PluginCall call) {
    JSArray files = call.getArray("files");
    if (files == null || files.length() == 0) { call.reject("No saved files selected"); return; }
    try {
      ArrayList<Uri> uris = new ArrayList<>();
      String type = files.length() == 1 ? files.getJSONObject(0).getString("type") : "*/*";
      for (int index = 0; index < files.length(); ++index) {
        Uri uri = Uri.parse(files.getJSONObject(index).getString("uri"));
        // Each URI gets the same content-scheme and authority check as in viewSaved; one bad entry
        // rejects the whole share.
        if (!"content".equals(uri.getScheme())
          || (!"media".equals(uri.getAuthority())
            && !DocumentsContract.isDocumentUri(getContext(), uri))) {
          throw new IOException("Invalid saved media");
        }
        uris.add(uri);
      }
      // ACTION_SEND takes one stream extra; ACTION_SEND_MULTIPLE takes a list of URIs.
      Intent intent = new Intent(uris.size() == 1
          ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
        .setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (uris.size() == 1) {
        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
      } else {
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      }
      getActivity().startActivity(Intent.createChooser(intent, "Share ACME recording"));
      call.resolve();
    } catch (Exception error) {
      call.reject("Cannot open sharing", error);
    }
  }

  @PluginMethod
  public void copyText(PluginCall call) {
    String text=call.getString("text","");
    // Text over 200,000 characters is rejected rather than put on the clipboard.
    if (text.length()>200_000){
      call.reject("Text is too long for clipboard handoff. Save it as a text file instead.");
      return;
    }
    // The clipboard is accessed on the UI thread.
    getActivity().runOnUiThread(()->{
      ClipboardManager clipboard=(ClipboardManager)
        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("ACME text", text));
      call.resolve();
    });
  }

  @PluginMethod
  public void pasteText(PluginCall call) {
    getActivity().runOnUiThread(()->{
      ClipboardManager clipboard=(ClipboardManager)
        getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      String text="";
      // Resolves with an empty string when there is no clip, no item or no text in the first item.
      if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip()!=null
          && clipboard.getPrimaryClip().getItemCount()>0) {
        CharSequence value=clipboard.getPrimaryClip().getItemAt(0).getText();
        if (value!=null) text=value.toString();
      }
      JSObject result=new JSObject(); result.put("text",text); call.resolve(result);
    });
  }

  @PluginMethod
  public void translateText(PluginCall call) {
    String text=call.getString("text","");
    if (text.trim().isEmpty()) { call.reject("Enter or transcribe text first"); return; }
    // Over 4,000 characters resolves with tooLong true rather than rejecting, leaving the page to
    // choose the fallback.
    if (text.length()>4000) {
      JSObject result=new JSObject(); result.put("opened",false);
      result.put("tooLong",true); call.resolve(result); return;
    }
    getActivity().runOnUiThread(()->{
      // The intent is bound to one fixed translation app package; if it is not installed the
      // launch throws and opened is reported as false.
      Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT,text)
        .setPackage("com.google.android.apps.translate");
      JSObject result=new JSObject();
      try { getActivity().startActivity(intent); result.put("opened",true); }
      catch (Exception error) { result.put("opened",false); }
      call.resolve(result);
    });
  }

  @PluginMethod
  public void shareText(PluginCall call) {
    String text=call.getString("text","");
    if (text.trim().isEmpty()) { call.reject("Enter text first"); return; }
    // Text over 20,000 characters is refused for sharing.
    if (text.length()>20_000) {
      call.reject("Save the complete text file, or select a shorter section to share");
      return;
    }
    getActivity().runOnUiThread(()->{
      try {
        Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT,text);
        getActivity().startActivity(Intent.createChooser(intent,"Share text"));
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("No app is available to share this text. Save it as a file instead.");
      }
    });
  }

  @PluginMethod
  public void openContact(PluginCall call) {
    getActivity().runOnUiThread(()->{
      try {
        // Opens the fixed contact page in a browser; with no browser the call rejects.
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://acme.example/kontakt/")));
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("No browser is available. Contact info@acme.example");
      }
    });
  }

  @PluginMethod
  public void draftFeedbackEmail(PluginCall call) {
    String subject=call.getString("subject","LYZ3R ROOM feedback");
    String body=call.getString("body","");
    // Bodies over 12,000 characters are refused for the mail handoff.
    if (body.length()>12_000) {
      call.reject("Feedback is too long for email handoff. Copy it or save a text file instead.");
      return;
    }
    getActivity().runOnUiThread(()->{
      try {
        // Subject and body are URI-encoded so spaces, "&" and "=" cannot break the mailto query;
        // without a subject the default one is used.
        Uri uri=Uri.parse("mailto:info@acme.example?subject="
          +Uri.encode(subject)+"&body="+Uri.encode(body));
        getActivity().startActivity(new Intent(Intent.ACTION_SENDTO,uri));
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("No email app is available. Copy your feedback and open the ACME contact page.");
      }
    });
  }
}
