/*
 * Tracks one recording at a time through IDLE, STARTING, RECORDING and STOPPING. Each call is
 * checked against the session token handed out by reserve, so calls carrying an earlier session's
 * token change nothing.
 */
package com.oblanix.gen3r8;

/**
 * Thread-safe recording state machine. STOPPING is entered synchronously by a
 * valid stop request.
 */
final class RecorderLifecycle
{
    enum State { IDLE, STARTING, RECORDING, STOPPING }

    private State state = State.IDLE;
    private long sessionToken = 0L;

    synchronized long reserve()
    {
        // Returns 0 when busy; tokens start at 1, so 0 never names a session.
        if (state != State.IDLE) return 0L;
        state = State.STARTING;
        return ++sessionToken;
    }

    synchronized boolean started(long token)
    {
        if (token != sessionToken || state != State.STARTING) return false;
        state = State.RECORDING;
        return true;
    }

    synchronized boolean stop(long token)
    {
        if (token != sessionToken || state == State.IDLE) return false;
        state = State.STOPPING;
        return true;
    }

    synchronized void finished(long token)
    {
        if (token == sessionToken) state = State.IDLE;
    }

    synchronized State state()
    {
        return state;
    }
}
