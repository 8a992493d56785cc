package com.oblanix.gen3r8;

/**
 * Small ownership barrier for headphone-monitor requests. A pending request may apply
 * only while the app remains foreground and only for the current token.
 */
final class MonitorRequests {
  private boolean foreground=true;
  private long generation=0;

  synchronized long enableRequest() {
    if(!foreground) throw new IllegalStateException("Return to REC0R to monitor");
    // Every enable gets a fresh token, so at most one request can still be applied.
    return ++generation;
  }

  synchronized boolean apply(long token,Runnable enable) {
    // cancel and pause bump the generation, so an older token is refused; resume does not restore
    // it.
    if(!foreground || token!=generation) return false;
    enable.run();
    return true;
  }

  synchronized void cancel(Runnable disable) {
    generation++;
    disable.run();
  }

  synchronized void pause(Runnable disable) {
    foreground=false;
    generation++;
    disable.run();
  }

  synchronized void resume() {
    foreground=true;
  }
}
