/*
 * The stand-in phone's clock: Robolectric's paused SystemClock, except that SystemClock.sleep
 * also blocks the calling thread for that long, as on a phone. Robolectric's only moves the fake
 * clock forward, so a thread that polls with it (SlmCapture's start waits for the microphone's
 * first block) would give up long before a real-time device had answered.
 */
package console;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Ends the sleep early and keeps the flag set.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(ms);
    }

    @Resetter
    public static synchronized void reset() {
        ShadowPausedSystemClock.reset();
    }
}
