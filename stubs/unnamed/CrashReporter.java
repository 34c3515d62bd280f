/*
 * Stand-in for the crash-reporting service's start call (not served here): it only keeps the
 * kits it was started with.
 */
package unnamed;

import android.content.Context;

public final class CrashReporter {
    private static Object[] kits;

    private CrashReporter() {
    }

    public static void initialize(Context context, Object... startedKits) {
        kits = startedKits;
    }
}
