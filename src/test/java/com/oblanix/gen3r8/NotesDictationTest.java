/*
 * Drives the NotesDictation plugin through a page bridge on a freshly set-up MainActivity, with a
 * fake Phone answering permission prompts and producing speech. Calls that may prompt for the
 * microphone are sent first and awaited later, so the test can answer the prompt in between. Quick
 * calls use call directly. Each test covers one stretch of the listening lifecycle: a recognised
 * result, refusal while another listen is open, the error and lifecycle messages that end a
 * pending start, and refusal when no on-device recognizer exists.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import console.Page;
import console.Phone;
import console.Speech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class NotesDictationTest {
    private final Phone phone = new Phone();
    private ActivityController<MainActivity> controller;
    private Page page;

    /**
     * Runs before each test, so every test gets its own activity and page; the controller is kept
     * so tests can drive pause, stop and destroy.
     */
    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get().getBridge(), phone, null);
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private Page.Answer call(String method) {
        return page.call("NotesDictation", method, null);
    }

    private String start() {
        return page.send("NotesDictation", "start", null);
    }

    /**
     * Waits up to 5000 ms for the pending start and folds both outcomes into one string: the
     * recognised text when it resolved, otherwise the rejection message, so one assertEquals
     * covers either.
     */
    private String ended(String id) {
        Page.Answer answer = page.await(id, 5000);
        return answer.resolved() ? answer.data().getString("text") : answer.message();
    }

    @Test public void startResolvesWhatWasSaid() throws Exception {
        assertTrue(call("capabilities").data().getBoolean("onDevice"));
        String id = start();
        phone.answerPermissions(controller.get(), true);
        Speech.say(phone, "buy oat milk");
        assertEquals("buy oat milk", ended(id));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer has been destroyed once its result was delivered.
        assertTrue(shadowOf(recognizer).isDestroyed());
        Intent intent = shadowOf(recognizer).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // The default passed is true, so this only passes when the intent sets the extra to false
        // explicitly.
        assertFalse(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    @Test public void deniedPermissionOneListenerAtATimeAndStopLetsTheResultCome() {
        String denied = start();
        phone.answerPermissions(controller.get(), false);
        assertEquals("Microphone permission denied", ended(denied));

        grantMicrophone();
        String first = start();
        Speech.listening(phone);
        // While the first start is still listening, a second one is refused at once rather than
        // queued.
        assertEquals("Dictation is already listening", call("start").message());
        assertTrue(call("stop").resolved());
        // Stop resolves at once, but the first start stays pending until the recognizer delivers;
        // an empty utterance resolves it with an empty string.
        Speech.say(phone, "");
        assertEquals("", ended(first));
    }

    @Test public void errorsCancelPauseAndDestroyEndTheListeningCall() {
        grantMicrophone();
        String id = start();
        Speech.fail(phone, SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("No speech recognized. Try again or type your notes.", ended(id));
        id = start();
        Speech.fail(phone, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertEquals("Offline dictation could not finish. Check that the phone's speech language is available, or type your notes.", ended(id));

        id = start();
        // Cancel resolves itself and also ends the pending start with a rejection saying existing
        // notes were kept.
        assertTrue(call("cancel").resolved());
        assertEquals("Dictation cancelled. Existing notes kept.", ended(id));
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());

        id = start();
        Speech.listening(phone);
        // Leaving the foreground ends a listening start with a different message from destroying
        // the activity below.
        controller.pause();
        assertEquals("Dictation stopped. Existing notes kept.", ended(id));
        id = start();
        Speech.listening(phone);
        controller.stop().destroy();
        assertEquals("Dictation stopped.", ended(id));
    }

    @Test public void withoutAnOnDeviceRecognizerDictationIsRefused() throws Exception {
        grantMicrophone();
        // The microphone is already granted, so the refusal below comes from the missing on-device
        // recognizer and arrives directly, without a prompt.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertFalse(call("capabilities").data().getBoolean("onDevice"));
        assertEquals("Offline dictation is unavailable on this device. You can type your notes.", call("start").message());
    }
}
