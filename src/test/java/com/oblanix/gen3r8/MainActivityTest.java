package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startRegistersUngatedPluginsZoomsTextAndSendsBackToThePage() {
        Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        configuration.fontScale = 1.3f;
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("DeviceSave", "SleepAudio", "SlmCapture", "TakeEnvironment", "NotesDictation",
                "PhoneRecorder", "ProRecorderAccess"), List.copyOf(activity.getBridge().pluginNames()));
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.MEQBack && window.MEQBack()",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void smallFontScaleKeepsTheFloorOfOneHundred() {
        RuntimeEnvironment.setFontScale(0.85f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    }
}
