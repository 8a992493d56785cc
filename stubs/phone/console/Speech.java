/*
 * The stand-in phone's speech recognizer. Robolectric's SpeechRecognizer shadow is the recognizer
 * the app creates and listens with; here the person speaks to it: say(...) hands it what was said,
 * and it returns that as its result, as the phone's on-device model returns what it heard. Words
 * it cannot make out (an empty text) come back as a result with no text. fail(...) is the
 * recognizer ending with one of SpeechRecognizer's error codes instead.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public final class Speech {
    private Speech() {}

    /** The person says text to the listening recognizer. */
    public static void say(Phone phone, String text) {
        SpeechRecognizer recognizer = listening(phone);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(text.isEmpty() ? List.of() : List.of(text)));
        shadowOf(recognizer).triggerOnEndOfSpeech();
        shadowOf(recognizer).triggerOnResults(results);
        phone.settle();
    }

    /** The listening recognizer ends with error (a SpeechRecognizer.ERROR_* code). */
    public static void fail(Phone phone, int error) {
        shadowOf(listening(phone)).triggerOnError(error);
        phone.settle();
    }

    /** The recognizer the app listens with, once it listens (5 s at most). */
    public static SpeechRecognizer listening(Phone phone) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; phone.pause()) {
            SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (recognizer != null && !shadowOf(recognizer).isDestroyed()
                    && shadowOf(recognizer).getLastRecognizerIntent() != null) {
                phone.settle();
                return recognizer;
            }
        }
        throw new IllegalStateException("No recognizer is listening");
    }
}
