/*
 * Manages the SQLite file "CollectedIssues.db" at schema version 2, holding a single issue table
 * of per-issue metadata and reading state. onCreate builds the full table. An upgrade adds the
 * asset_version column. A downgrade or resetDatabase drops and rebuilds the table, losing every
 * row.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IssueDatabaseHelper extends SQLiteOpenHelper {

    public IssueDatabaseHelper(Context context) {
        super(context, "CollectedIssues.db", null, 2);
    }

    /**
     * Dropping and recreating run in one transaction, so either both take effect or the old table
     * stays. getWritableDatabase returns the helper's shared instance, so the final close ends it
     * for all callers until they reopen it.
     */
    public void resetDatabase() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS issue");
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE issue (id TEXT PRIMARY KEY,name TEXT,end_page INTEGER,xform_capable INTEGER,publish_date TEXT,page_width INTEGER,page_height INTEGER,bookmark INTEGER,download_pages TEXT,progress INTEGER,is_downloading INTEGER,last_time_read TEXT,share_url TEXT,dynamic_content TEXT,xform_hotspots TEXT,xform_texts TEXT,xform_categories TEXT,asset_version INTEGER )");
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // A newer version's table already has the columns the upgrade would add, so it is
        // recreated in this version's layout instead.
        db.execSQL("DROP TABLE IF EXISTS issue");
        onCreate(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The case is chosen by newVersion, not oldVersion. With version 2 passed to the
        // constructor, an upgrade from 1 lands on case 2 and adds asset_version to the existing
        // rows, keeping their data.
        switch (newVersion) {
            case 1: {
                db.execSQL("DROP TABLE IF EXISTS issue");
                onCreate(db);
            }                                   //DO NOT ADD BREAK HERE!!!
            case 2: {
                db.execSQL("ALTER TABLE issue ADD COLUMN asset_version INTEGER");
                break;
            }
            default:
                break;
        }
    }

}
