/*
 * Wraps a Context so that cache, files, external and database storage all resolve inside a
 * subdirectory of the normal locations, and shared-preference names gain a prefix. Several
 * components can therefore share one base context without colliding on file or preference names.
 * The database open methods route through getDatabasePath, so databases also land in the
 * subdirectory.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;

class NamespacedContext extends ContextWrapper
{
    private final String prefix;
    private final String subDirectory;

    public NamespacedContext(Context context, String prefix, String subDirectory)
    {
        super(context);
        this.prefix = prefix;
        this.subDirectory = subDirectory;
    }

    @Override
    public File getCacheDir()
    {
        // Unlike getDatabasePath, this does not create the subdirectory.
        return new File(super.getCacheDir(), subDirectory);
    }

    @Override
    public File getDatabasePath(String name)
    {
        File file = new File(super.getDatabasePath(name).getParentFile(), subDirectory);
        // Created here so that SQLite can make the file inside it; the boolean result is ignored.
        file.mkdirs();
        return new File(file, name);
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public File getExternalCacheDir()
    {
        // Null when external storage is unavailable, as the wrapped context answers.
        File dir = super.getExternalCacheDir();
        return dir == null ? null : new File(dir, subDirectory);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public File getExternalFilesDir(String type)
    {
        File dir = super.getExternalFilesDir(type);
        // Like the cache directory, this passes through null when external storage is unavailable.
        return dir == null ? null : new File(dir, subDirectory);
    }

    @Override
    public File getFilesDir()
    {
        return new File(super.getFilesDir(), subDirectory);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode)
    {
        // With prefix "a" and name "settings", the wrapped context sees the name "a:settings".
        return super.getSharedPreferences(prefix + ":" + name, mode);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory)
    {
        // The mode is not passed on; only the path and factory reach SQLite.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler)
    {
        // The error handler is passed on, but the mode is again not used.
        return SQLiteDatabase
                .openOrCreateDatabase(getDatabasePath(name).getPath(), factory, handler);
    }

}
