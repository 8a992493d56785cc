/* Stand-in for Capacitor's bridge (the real one runs plugins from a web page's JavaScript). */
package com.getcapacitor;

public enum PermissionState {
    GRANTED, DENIED, PROMPT
}
