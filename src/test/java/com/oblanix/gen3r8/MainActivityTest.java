package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startRegistersUngatedPluginsZoomsTextAndSendsBackToThePage() {
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("DeviceSave", "SleepAudio", "SlmCapture", "TakeEnvironment", "NotesDictation",
                "PhoneRecorder", "ProRecorderAccess"), List.copyOf(activity.getBridge().pluginNames()));
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.MEQBack && window.MEQBack()",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void openRecorderExtraAsksThePageToOpenTheRecorder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openRecorder", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("(()=>{if(window.MEQOpenRecorder){window.MEQOpenRecorder();return true;}return false;})()",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void smallFontScaleKeepsTheFloorOfOneHundred() {
        RuntimeEnvironment.setFontScale(0.85f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    }
}
