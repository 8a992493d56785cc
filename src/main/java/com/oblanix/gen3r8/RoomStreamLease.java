/*
 * Process-wide lease for one token at a time: acquire succeeds only when unheld, and release
 * clears only the holder's token.
 */
package com.oblanix.gen3r8;

import java.util.concurrent.atomic.AtomicReference;

final class RoomStreamLease {
    private static final AtomicReference<String> owner = new AtomicReference<>();
    static boolean acquire(String token) { return owner.compareAndSet(null, token); }
    static void release(String token) { owner.compareAndSet(token, null); }
}
