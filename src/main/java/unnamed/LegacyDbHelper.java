/*
 * Opens the old magazine SQLite database, creates its single magazine table on first use and
 * brings older schemas up to version 6 when the database is opened; MagazineRepository reads its
 * rows through this helper.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for the old magazine database.
 */
public class LegacyDbHelper extends SQLiteOpenHelper {


    /**
     * Version 6 is the schema onCreate builds; a database stored with a lower number makes
     * SQLiteOpenHelper call onUpgrade before the first read.
     */
    public LegacyDbHelper(Context context) {
		    super(context, "examplepub.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order is relied on: MagazineRepository reads rows by position, from 1 for
        // remote_id to 9 for dynamic_content.
        db.execSQL("CREATE TABLE magazine (_id INTEGER PRIMARY KEY,"
                   + "remote_id TEXT,"
                   + "title TEXT,"
                   + "last_page INTEGER,"
                   + "toc_page INTEGER,"
                   + "reading_page INTEGER,"
                   + "pages_left_to_dl TEXT,"
                   + "page_width INTEGER,"
                   + "page_height INTEGER,"
                   + "dynamic_content TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logVerbose("OldExamplepubDatabaseHelper", "Upgrading old examplepub database from version " + oldVersion + " to " + newVersion + ".");
        // Only version 5 is migrated in place, with the three new columns appended in the same
        // order onCreate uses. Any other old version drops the tables and rebuilds them, so its
        // stored magazines are lost.
        switch(oldVersion){
            case 5: // 5 -> 6: add page size and dynamic content columns.
                db.execSQL("ALTER TABLE magazine ADD COLUMN page_width INTEGER");
                db.execSQL("ALTER TABLE magazine ADD COLUMN page_height INTEGER");
                db.execSQL("ALTER TABLE magazine ADD COLUMN dynamic_content TEXT");
                break;
            default:
                Logger.logWarn("ExpDbHelper", "Version is older 2011! That or something went really wrong. Need to drop and recreate table.");
                db.execSQL("DROP TABLE IF EXISTS magazine");
                db.execSQL("DROP TABLE IF EXISTS settings");

                onCreate(db);

                break;
        }
    }
}
