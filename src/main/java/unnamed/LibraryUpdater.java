package unnamed;

import android.content.SharedPreferences;

/**
 * Brings the stored library up to the current version (2) once; SplashActivity records the
 * version only after a Success.
 */
public interface LibraryUpdater {

    /**
     * Answers on the main thread.
     */
    void update(int libVersion, SharedPreferences prefs, ResultCallback<Result> callback);

    /**
     * Failure leaves the version unrecorded, so the update runs again on the next start.
     */
    enum Result {
        Success,
        Failure
    }
}
