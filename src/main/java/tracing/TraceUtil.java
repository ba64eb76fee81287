/*
 * Exposes whether Android system tracing is currently enabled.
 */
package tracing;

import android.os.Trace;

abstract class TraceUtil {
    public static boolean isTraceEnabled() {
        return Trace.isEnabled();
    }
}
