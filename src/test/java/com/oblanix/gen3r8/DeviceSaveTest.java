package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import console.DocumentsFolder;
import console.Page;
import console.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** DeviceSave's jobs through the bridge, on a phone whose shared storage is a real folder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSaveTest {
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(DocumentsFolder.AUTHORITY, "primary:Documents");
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    MainActivity activity;
    Phone phone = new Phone();
    Page page;
    File storage;

    @Before public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge(), phone, null);
        storage = temp.newFolder("storage");
        DocumentsFolder.install(storage);
    }

    Page.Answer call(String method, JSObject options) {
        return page.call("DeviceSave", method, options);
    }

    /** The person picks answer (null cancels) in the picker that method opens. */
    Page.Answer pick(String method, JSObject options, Uri answer) {
        String id = page.send("DeviceSave", method, options);
        phone.answerPicker(activity, answer);
        return page.await(id, 5000);
    }

    Page.Answer chooseFolder() {
        return pick("chooseSaveFolder", null, TREE);
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] wav(int frames, int rate, int channels) {
        byte[] wav = Arrays.copyOf(PcmWav.header(frames * 2L * channels, rate, channels), 44 + frames * 2 * channels);
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) i;
        return wav;
    }

    String read(String path) throws Exception {
        return Files.readString(new File(storage, path).toPath());
    }

    File[] staged() {
        File[] files = new File(activity.getNoBackupFilesDir(), "file-exports").listFiles();
        return files == null ? new File[0] : files;
    }

    static JSObject options(Object... pairs) {
        JSObject options = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    static JSArray array(Object... items) {
        JSArray array = new JSArray();
        for (Object item : items) array.put(item);
        return array;
    }

    @Test public void saveWritesThePickedDocument() throws Exception {
        String id = page.send("DeviceSave", "save", options("data", b64("hello"), "name", "a.txt", "type", "text/plain"));
        // The picker makes the document the person names, and hands it back.
        Uri chosen = DocumentsContract.createDocument(activity.getContentResolver(),
                DocumentsContract.buildDocumentUri(DocumentsFolder.AUTHORITY, "primary:Documents"), "text/plain", "a.txt");
        Intent picker = phone.answerPicker(activity, chosen);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(page.await(id, 5000).data().getBoolean("saved"));
        assertEquals("hello", read("Documents/a.txt"));
        assertEquals(0, staged().length);
    }

    @Test public void chooseGetAndOpenTheSaveFolder() throws Exception {
        Page.Answer chosen = chooseFolder();
        assertTrue(chosen.data().getBoolean("configured"));
        assertEquals("primary:Documents", chosen.data().getString("folder"));
        assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(chosen.data().toString(), call("getSaveFolder", null).data().toString());

        // A files app that views folders.
        ComponentName files = new ComponentName("com.android.documentsui", "FilesActivity");
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType(DocumentsContract.Document.MIME_TYPE_DIR);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(files, folders);
        assertTrue(call("openSaveFolder", null).resolved());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Documents"), view.getData());
    }

    @Test public void takeIsJournalledAndDescribed() throws Exception {
        String token = call("beginTake", options("rate", 48000, "type", "video/mp4", "module", "cam")).data().getString("token");
        byte[] pcm = new byte[9600];
        assertTrue(call("appendTake", options("token", token, "kind", "audio", "data", b64(pcm))).resolved());
        assertTrue(call("appendTake", options("token", token, "kind", "source", "data", b64("frames"))).resolved());
        assertTrue(call("finishTake", options("token", token, "metadata", options("lens", "wide"))).resolved());

        JSObject info = call("getTakeInfo", options("module", "cam")).data();
        assertEquals(token, info.getString("token"));
        assertEquals("video/mp4", info.getString("type"));
        assertTrue(info.getBoolean("complete"));
        assertEquals("wide", info.getJSONObject("metadata").getString("lens"));
        File audio = new File(Uri.parse(info.getString("audioPath")).getPath());
        assertEquals(0.1, WaveHeader.duration(Files.readAllBytes(audio.toPath())), 1e-9);
        assertEquals("frames", Files.readString(new File(Uri.parse(info.getString("sourcePath")).getPath()).toPath()));
        assertEquals("", info.getString("videoPath"));
    }

    @Test public void saveBatchWritesAPackage() throws Exception {
        chooseFolder();
        String token = call("beginTake", options("rate", 8000)).data().getString("token");
        call("appendTake", options("token", token, "kind", "audio", "data", b64(new byte[1600])));
        // A finished stereo take as the recorder leaves it, as its status tells the page.
        RecorderEngine engine = RecorderService.engine(activity);
        Files.write(engine.take.toPath(), wav(100, 8000, 2));
        Files.write(engine.leftTake.toPath(), wav(100, 8000, 1));
        Files.write(engine.rightTake.toPath(), wav(100, 8000, 1));
        engine.channels = 2;
        engine.samples = 100;
        JSObject status = page.call("PhoneRecorder", "status", null).data();

        JSObject saved = call("saveBatch", options("packageName", "Take 1", "files", array(
                options("data", b64("notes"), "name", "notes.txt", "type", "text/plain"),
                options("token", token, "kind", "wav", "name", "camera.wav", "type", "audio/wav"),
                options("recorderChannel", "left", "recorderSamples", status.getLong("samples"),
                        "recorderModifiedAtMs", status.getLong("modifiedAtMs"), "name", "left.wav", "type", "audio/wav")))).data();
        assertTrue(saved.getBoolean("saved"));
        assertEquals("primary:Documents / Take 1", saved.getString("folder"));
        assertEquals(3, saved.getJSONArray("files").length());
        assertEquals("notes", read("Documents/Take_1/notes.txt"));
        assertEquals(1644, new File(storage, "Documents/Take_1/camera.wav").length());
        assertTrue(Arrays.equals(wav(100, 8000, 1), Files.readAllBytes(new File(storage, "Documents/Take_1/left.wav").toPath())));
        assertEquals(0, staged().length);
    }

    @Test public void listAndPreviewPackages() throws Exception {
        chooseFolder();
        call("saveBatch", options("packageName", "Take", "files", array(
                options("data", b64(wav(8000, 8000, 1)), "name", "a.wav", "type", "audio/wav"))));
        JSObject listed = call("listPackages", null).data();
        assertEquals("primary:Documents", listed.getString("folder"));
        JSONObject take = listed.getJSONArray("takes").getJSONObject(0);
        assertEquals("primary:Documents/Take", take.getString("id"));
        assertEquals("Take", take.getString("name"));
        assertEquals(1, take.getInt("fileCount"));
        assertEquals(new File(storage, "Documents/Take").lastModified(), take.getLong("modified"));

        JSONObject file = call("packagePreview", options("id", take.getString("id"))).data().getJSONArray("files").getJSONObject(0);
        assertEquals("a.wav", file.getString("name"));
        assertEquals(16044, file.getLong("bytes"));
        assertEquals(1.0, file.getDouble("duration"), 1e-9);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Documents/Take/a.wav").toString(), file.getString("uri"));
    }

    @Test public void viewAndShareSavedFiles() throws Exception {
        chooseFolder();
        JSONObject saved = call("saveBatch", options("files", array(
                options("data", b64("x"), "name", "a.txt", "type", "text/plain"),
                options("data", b64("y"), "name", "b.txt", "type", "text/plain")))).data();
        JSArray files = new JSArray(saved.getJSONArray("files").toString());
        assertTrue(call("viewSaved", options("files", files)).resolved());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(files.getJSONObject(0).getString("uri"), view.getData().toString());

        assertTrue(call("shareSaved", options("files", files)).resolved());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test public void textGoesToTheClipboardTranslatorAndShareSheet() throws Exception {
        assertTrue(call("copyText", options("text", "Hallo")).resolved());
        assertEquals("Hallo", call("pasteText", null).data().getString("text"));

        assertTrue(call("translateText", options("text", "Hallo")).data().getBoolean("opened"));
        Intent translate = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.translate", translate.getPackage());
        assertEquals("Hallo", translate.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(call("shareText", options("text", "Hallo")).resolved());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Hallo", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void contactPageAndFeedbackEmail() throws Exception {
        assertTrue(call("openContact", null).resolved());
        assertEquals(Uri.parse("https://acme.example/kontakt/"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(call("draftFeedbackEmail", options("subject", "Hi there", "body", "a&b")).resolved());
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@acme.example?subject=Hi%20there&body=a%26b", email.getDataString());
    }
}
