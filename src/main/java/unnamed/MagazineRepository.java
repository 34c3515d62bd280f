/*
 * Reads every row of the legacy magazine table into IssueData objects keyed by remote id.
 * loadMagazines opens the database through LegacyDbHelper and maps each column by position. It
 * decodes the pages-left list with parseIntList, then closes the cursor and the database before
 * returning.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class MagazineRepository {
	private LegacyDbHelper dbHelper;

	public MagazineRepository(Context context) {
		dbHelper = new LegacyDbHelper(context);
	}

	/**
	 * Returns all stored magazines keyed by their remote id.
	 */
	public HashMap<String, IssueData> loadMagazines() {
		HashMap<String, IssueData> issues = new HashMap<String, IssueData>();

		// Locking on the instance keeps two calls on the same repository from reading and closing
		// the helper's database at once.
		synchronized (this) {
			if (dbHelper != null) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				if (db != null) {
					Cursor cursor = db.rawQuery("SELECT  * FROM magazine", null);

					// looping through all rows and adding to list
					if (cursor != null && cursor.moveToFirst()) {
						do {
							// A failure in a row, including a null pages_left_to_dl value reaching
							// parseIntList, skips only that row.
							try {
								IssueData data = new IssueData();
								data.remoteId = cursor.getString(1);
								data.title = cursor.getString(2);
								data.lastPage = cursor.getInt(3);
								data.tocPage = cursor.getInt(4);
								data.readingPage = cursor.getInt(5);
								String unparsedLeftToDl = cursor.getString(6);
								data.pagesLeftToDl = parseIntList(unparsedLeftToDl);
								data.pageWidth = cursor.getInt(7);
								data.pageHeight = cursor.getInt(8);
								data.setDynamicContentJson(cursor.getString(9));
								// A later row with the same remote id replaces the earlier one in
								// the map.
								issues.put(data.remoteId, data);
							} catch (Exception e) {
								// Skip rows that cannot be read.
							}
						} while (cursor.moveToNext());
					}

					if (cursor != null) {
						cursor.close();
					}
					db.close();
				}
			}
		}

		return issues;
	}

	private ArrayList<Integer> parseIntList(String pages) {
		ArrayList<Integer> pagesLeftToDl = new ArrayList<Integer>();

		if (pages.equals("NONE")) {
			return pagesLeftToDl; // Return empty ArrayList.
		} else {
			String extracted = "";
			// Each number must end with a comma: "3,7,12," gives [3, 7, 12], while "3,7" gives [3]
			// because text after the last comma is never added.
			for (char c : pages.toCharArray()) {
				if (c == ',') {
					// Save extracted number.
					try {
						pagesLeftToDl.add(Integer.parseInt(extracted));
					} catch (NumberFormatException e) {
						// The string doesn't contain a valid integer.
						Logger.verboseCaught(e);
					}
					extracted = "";
				} else {
					extracted += c;
				}
			}
		}
		return pagesLeftToDl;
	}
}
