/*
 * Pure decision rules for the recorder: background continuation, matching service intents to the
 * current session, and stopping on lifecycle events.
 */
package com.oblanix.gen3r8;

final class RecorderBackgroundPolicy
{
    static final long MAX_DURATION_MS = 5L * 60_000L;

    static boolean mayContinue(boolean continueWithAppOff)
    {
        return continueWithAppOff;
    }

    static boolean appliesToSession(long intentSession, long currentSession)
    {
        // A token of 0 never applies.
        return intentSession > 0 && intentSession == currentSession;
    }

    static boolean stopForLifecycle(boolean continueBackground,
                                    boolean forceStop)
    {
        return forceStop || !continueBackground;
    }
}
