/*
 * Builds MainActivity under Robolectric and checks what it sets up on start. This covers the
 * registered plugin names in order and the web view text zoom derived from the font scale. It also
 * covers back presses forwarded as JavaScript, the openRecorder extra turned into a single page
 * call, and window insets applied as padding to the content view. Assertions read the JavaScript
 * that the shadow web view last evaluated rather than running a page.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startRegistersUngatedPluginsZoomsTextAndSendsBackToThePage() {
        // A font scale of 1.3 is expected to become a text zoom of 130 percent.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exact names and order are checked; the capture and GPS plugins that GatedActivity
        // registers are not among them.
        assertEquals(List.of("DeviceSave", "SleepAudio", "SlmCapture", "TakeEnvironment", "NotesDictation",
                "PhoneRecorder", "ProRecorderAccess"), List.copyOf(activity.getBridge().pluginNames()));
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());

        // The back press becomes a guarded call that does nothing when the page has not defined
        // MEQBack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.MEQBack && window.MEQBack()",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void openRecorderExtraAsksThePageToOpenTheRecorder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openRecorder", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The page is asked only once the main looper has run the tasks due within the next 250
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("(()=>{if(window.MEQOpenRecorder){window.MEQOpenRecorder();return true;}return false;})()",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test public void aNewIntentAndTheResumeAfterItAskThePageOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openRecorder", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The extra reaches the activity twice, at start and through the new intent, with a resume
        // in between, yet only one request may reach the page.
        controller.pause().newIntent(new Intent(intent)).resume();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        Set<ValueCallback<String>> asked = new HashSet<>();
        // Runs scheduled main-looper tasks one at a time until none remain, collecting each
        // distinct evaluation callback; exactly one callback means exactly one request.
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.getNextScheduledTaskTime().isZero(); ) {
            looper.runOneTask();
            if (webView.getLastEvaluatedJavascriptCallback() != null) asked.add(webView.getLastEvaluatedJavascriptCallback());
        }
        assertEquals(1, asked.size());
    }

    @Test public void contentIsPaddedOutOfTheBarsAndCutoutAndTheWebViewGetsNoneOfThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        WindowInsetsCompat[] passed = new WindowInsetsCompat[1];
        ViewCompat.setOnApplyWindowInsetsListener(activity.getBridge().getWebView(), (view, insets) -> passed[0] = insets);
        int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        // Status bar 63 at the top, navigation bar 42 at the bottom and a cutout of 80 on the
        // left.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 42))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(80, 0, 0, 0)).build());
        // Each side takes the padding of its inset, giving left 80, top 63, right 0 and bottom 42.
        assertEquals(List.of(80, 63, 0, 42), List.of(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
        // The insets passed on to the web view have the bars and cutout consumed, so it sees none
        // of them.
        assertEquals(Insets.NONE, passed[0].getInsets(bars));
    }

    @Test public void smallFontScaleKeepsTheFloorOfOneHundred() {
        // A scale of 0.85 would give 85, but the zoom is expected to stay at 100.
        RuntimeEnvironment.setFontScale(0.85f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    }
}
