package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Moves the old examplepub library into the issue cache (library version 2): every stored
 * magazine not cached yet is stored as an issue, then the old database is deleted. The database
 * work runs on a background thread and the answer is posted to the main thread.
 */
public final class LibraryUpdaterImpl implements LibraryUpdater {
    private static final String LEGACY_DATABASE = "examplepub.db";

    private Context context;
    /**
     * Who gets the answer of the running migration; an update call made meanwhile (by the
     * activity recreated after a rotation) replaces it instead of starting a second migration.
     */
    private ResultCallback<Result> pendingCallback;

    private LibraryUpdaterImpl(Context context) {
        this.context = context;
    }

    public static LibraryUpdaterImpl create(Context context) {
        return new LibraryUpdaterImpl(context);
    }

    /**
     * Rebinds the retained updater to the activity recreated after a configuration change.
     */
    public void attach(Activity activity) {
        this.context = activity;
    }

    @Override
    public void update(int libVersion, SharedPreferences prefs, ResultCallback<Result> callback) {
        // Already migrated: answers at once, on the caller's thread.
        if (libVersion >= 2) {
            callback.onResult(Result.Success);
            return;
        }

        // Read before replacing the callback: a non-null one means a migration is already running.
        boolean running = pendingCallback != null;
        pendingCallback = callback;

        if (running) {
            return;
        }

        // Only the application context goes to the background thread, so a destroyed activity is
        // not held.
        final Context appContext = context.getApplicationContext();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final Result result = migrate(appContext);
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // Read at delivery, so the callback registered last gets the result.
                        ResultCallback<Result> callback = pendingCallback;
                        // Cleared before the call, so an update from inside the callback starts
                        // afresh.
                        pendingCallback = null;
                        callback.onResult(result);
                    }
                }, 0L);
            }
        });
    }

    /**
     * Any failure leaves the old database in place and answers Failure, so the migration runs
     * again on the next start; issues stored before the failure are skipped then.
     */
    private static Result migrate(Context context) {
        // No old database means nothing to move, which counts as done.
        if (!context.getDatabasePath(LEGACY_DATABASE).exists()) {
            return Result.Success;
        }

        try {
            IssueCache cache = IssueCache.getInstance();

            for (IssueData data : new MagazineRepository(context).loadMagazines().values()) {
                // Already cached issues are skipped, so a rerun after a failure does not store
                // them twice.
                if (cache.getIssue(data.remoteId) == null) {
                    cache.storeLegacyIssue(data);
                }
            }

            // A database that cannot be deleted answers Failure, so the migration runs again.
            return context.deleteDatabase(LEGACY_DATABASE) ? Result.Success : Result.Failure;
        } catch (Exception e) {
            Logger.debugCaught(e);
            return Result.Failure;
        }
    }
}
