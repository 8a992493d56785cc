package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import console.DocumentsFolder;
import console.Page;
import console.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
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
    RecorderEngine engine;

    @Before public void start() throws Exception {
        PhoneRecorderTest.freshEngine();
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

    /** 8 kHz 16-bit PCM. */
    static byte[] wav(int frames, int channels) {
        byte[] wav = Arrays.copyOf(PcmWav.header(frames * 2L * channels, 8000, channels), 44 + frames * 2 * channels);
        for (int i = 44; i < wav.length; i++) wav[i] = (byte) i;
        return wav;
    }

    /** A finished take as the recorder leaves it (the engine outlives a test: @After drops it). */
    void recorderTake(int frames, int channels) throws Exception {
        engine = RecorderService.engine(activity);
        Files.write(engine.take.toPath(), wav(frames, channels));
        Files.write(engine.leftTake.toPath(), wav(frames, 1));
        Files.write(engine.rightTake.toPath(), wav(frames, 1));
        engine.channels = channels;
        engine.samples = frames;
    }

    @After public void dropTheRecorder() {
        PhoneRecorderTest.freshEngine();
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
        recorderTake(100, 2);
        JSObject status = page.call("PhoneRecorder", "status", null).data();

        JSObject saved = call("saveBatch", options("packageName", "Take 1", "files", array(
                options("data", b64("notes"), "name", "notes.txt", "type", "text/plain"),
                options("token", token, "kind", "wav", "name", "camera.wav", "type", "audio/wav"),
                options("recorderChannel", "left", "recorderSamples", status.getLong("samples"),
                        "recorderModifiedAtMs", status.getLong("modifiedAtMs"), "name", "left.wav", "type", "audio/wav")))).data();
        assertTrue(saved.getBoolean("saved"));
        assertEquals("primary:Documents / Take_1", saved.getString("folder"));
        assertEquals(3, saved.getJSONArray("files").length());
        assertEquals("notes", read("Documents/Take_1/notes.txt"));
        assertEquals(1644, new File(storage, "Documents/Take_1/camera.wav").length());
        assertTrue(Arrays.equals(wav(100, 1), Files.readAllBytes(new File(storage, "Documents/Take_1/left.wav").toPath())));
        assertEquals(0, staged().length);
    }

    @Test public void listAndPreviewPackages() throws Exception {
        chooseFolder();
        call("saveBatch", options("packageName", "Take", "files", array(
                options("data", b64(wav(8000, 1)), "name", "a.wav", "type", "audio/wav"))));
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

    // The rules and error paths the jobs rest on.

    @Test public void saveIsRefusedWhileOpenCancelledOrOverSixtyFourMiB() throws Exception {
        String first = page.send("DeviceSave", "save", options("data", b64("one")));
        assertEquals("A save is already open", call("save", options("data", b64("two"))).message());
        assertTrue(GatedActivity.until(phone, () -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        assertEquals(1, staged().length);
        phone.answerPicker(activity, null);
        assertFalse(page.await(first, 5000).data().getBoolean("saved"));
        assertEquals(0, staged().length);

        // "AAAA" is three zero bytes: this decodes to 64 MiB and two bytes.
        assertEquals("Unable to prepare export", call("save", options("data", "A".repeat(89_478_488))).message());
        assertEquals(0, staged().length);

        // With a chosen folder no picker opens: the file goes straight in.
        chooseFolder();
        JSObject saved = call("save", options("data", b64("two"), "name", "b.txt", "type", "text/plain")).data();
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Documents/b.txt").toString(), saved.getString("uri"));
        assertEquals("two", read("Documents/b.txt"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, staged().length);
    }

    @Test public void folderJobsNeedALiveGrantAndOpenInTheFilesApp() throws Exception {
        assertEquals("Choose a recording folder first", call("openSaveFolder", null).message());
        assertFalse(pick("chooseSaveFolder", null, null).data().getBoolean("configured"));
        assertEquals("Cannot read recording library", call("listPackages", null).message());
        assertEquals("Save failed; original take remains in the app: Choose a package folder in Settings first",
                call("saveBatch", options("files", array(options("data", b64("x"))))).message());

        chooseFolder();
        assertTrue(call("openSaveFolder", null).resolved());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Documents"), view.getData());
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, view.getType());
        activity.getContentResolver().releasePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        JSObject folder = call("getSaveFolder", null).data();
        assertFalse(folder.getBoolean("configured"));
        assertEquals("", folder.getString("folder"));
    }

    @Test public void journalKeepsHeaderLatestPointerAndCaps() throws Exception {
        String first = call("beginTake", options("module", "cam")).data().getString("token");
        File take = new File(activity.getNoBackupFilesDir(), "camera-takes/" + first), audio = new File(take, "audio.wav");
        File latest = new File(take.getParentFile(), "latest");
        for (int block = 1; block <= 2; block++) {
            call("appendTake", options("token", first, "kind", "audio", "data", b64(new byte[4800])));
            assertEquals(block * 0.05, WaveHeader.duration(Files.readAllBytes(audio.toPath())), 1e-9);
        }
        assertEquals(first, Files.readString(latest.toPath()));
        String second = call("beginTake", null).data().getString("token");
        call("appendTake", options("token", second, "kind", "audio", "data", b64(new byte[2])));
        assertEquals(second, Files.readString(latest.toPath()));
        assertEquals(first, call("getTakeInfo", options("module", "cam")).data().getString("token"));

        // 64 MiB a file at most: the block that would pass it is refused and nothing is written.
        try (RandomAccessFile file = new RandomAccessFile(audio, "rw")) {
            file.setLength(64L * 1024 * 1024 - 2);
        }
        assertEquals("Cannot retain recording block",
                call("appendTake", options("token", first, "kind", "audio", "data", b64(new byte[4]))).message());
        assertEquals(64L * 1024 * 1024 - 2, audio.length());
        assertEquals("Capture block too large",
                call("appendTake", options("token", first, "kind", "audio", "data", "A".repeat(3_000_004))).message());
        assertEquals("Cannot retain recording block",
                call("appendTake", options("token", first, "kind", "photo", "data", b64("x"))).message());
        assertEquals("Cannot retain recording block",
                call("appendTake", options("token", "../" + first.substring(3), "kind", "audio", "data", b64("x"))).message());
        assertEquals("Cannot finalize retained take", call("finishTake", options("token", "nope")).message());
    }

    @Test public void batchIsRefusedOrUndoneWhole() throws Exception {
        chooseFolder();
        assertEquals("Select one to eight files", call("saveBatch", options("files", array())).message());
        JSArray nine = array();
        for (int i = 0; i < 9; i++) nine.put(options("data", b64("x")));
        assertEquals("Select one to eight files", call("saveBatch", options("files", nine)).message());

        recorderTake(10, 1);
        JSObject changed = options("recorderChannel", "source", "recorderSamples", 9,
                "recorderModifiedAtMs", engine.take.lastModified());
        assertEquals("Save failed; original take remains in the app: Recorder take changed before saving; reopen Save",
                call("saveBatch", options("files", array(options("data", b64("x"), "name", "x.txt"), changed))).message());
        // Robolectric's extractor knows no tracks of a file it was not told about.
        assertEquals("Save failed; original take remains in the app: Video has no playable tracks",
                call("saveBatch", options("files", array(options("data", b64("x"), "name", "x.txt"),
                        options("data", b64("not a video"), "type", "video/mp4")))).message());
        assertEquals(0, new File(storage, "Documents").list().length);
        assertEquals(0, staged().length);
    }

    @Test public void mp4IsRemuxedTrackBySample() throws Exception {
        File source = temp.newFile("clip.bin");
        byte[] frames = {1, 2, 3, 4, 5};
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), frames);
        File remuxed = Mp4Files.normalize(source);
        assertTrue(Arrays.equals(frames, Files.readAllBytes(remuxed.toPath())));
    }

    @Test public void libraryListsPackageFoldersAndReadsNothingOutside() throws Exception {
        chooseFolder();
        Files.writeString(new File(storage, "Documents/loose.txt").toPath(), "x");
        new File(storage, "Download/Take").mkdirs();
        new File(storage, "Documents/Take/inner").mkdirs();
        assertEquals(1, call("listPackages", null).data().getJSONArray("takes").length());
        // A package is a folder directly in the chosen one.
        for (String id : new String[] {"primary:Download/Take", "primary:Documents/../Download/Take",
                "primary:Documents/loose.txt", "primary:Documents/Take/inner"}) {
            assertEquals("Cannot preview this take", call("packagePreview", options("id", id)).message());
        }
    }

    @Test public void onlyMediaAndDocumentUrisAreViewedOrShared() throws Exception {
        String refused = "Cannot preview this saved file. It is still in your recording folder.";
        for (String uri : new String[] {"file:///sdcard/a.wav", "content://com.oblanix.gen3r8.fileprovider/a.wav"}) {
            JSArray files = array(options("uri", uri, "type", "audio/wav"));
            assertEquals(refused, call("viewSaved", options("files", files)).message());
            assertEquals("Cannot open sharing", call("shareSaved", options("files", files)).message());
        }
        assertEquals(refused, call("viewSaved", options("files", array())).message());
        assertEquals("No saved files selected", call("shareSaved", null).message());
        assertTrue(call("shareSaved", options("files", array(options("uri", "content://media/external/audio/media/7", "type", "audio/wav")))).resolved());
    }

    @Test public void textJobsRefuseEmptyOrLongTextAndMissingApps() throws Exception {
        assertEquals("Enter or transcribe text first", call("translateText", options("text", " ")).message());
        JSObject tooLong = call("translateText", options("text", "x".repeat(4001))).data();
        assertFalse(tooLong.getBoolean("opened"));
        assertTrue(tooLong.getBoolean("tooLong"));
        assertEquals("Enter text first", call("shareText", options("text", "")).message());
        assertEquals("Save the complete text file, or select a shorter section to share",
                call("shareText", options("text", "x".repeat(20_001))).message());
        assertEquals("Text is too long for clipboard handoff. Save it as a text file instead.",
                call("copyText", options("text", "x".repeat(200_001))).message());
        assertEquals("Feedback is too long for email handoff. Copy it or save a text file instead.",
                call("draftFeedbackEmail", options("body", "x".repeat(12_001))).message());

        // A phone without a translator, browser or email app.
        shadowOf(activity.getApplication()).checkActivities(true);
        JSObject translated = call("translateText", options("text", "Hallo")).data();
        assertFalse(translated.getBoolean("opened"));
        assertEquals("No browser is available. Contact info@acme.example", call("openContact", null).message());
        assertEquals("No email app is available. Copy your feedback and open the ACME contact page.",
                call("draftFeedbackEmail", null).message());
    }
}
