/*
 * Keeps Issue objects in a map keyed by id, backed by an SQLite table named issue that init loads
 * at startup. init must run first, since it creates the database helper and the map that the other
 * methods read. mergeIssue is the entry point for new data: it folds network or legacy issues into
 * the map and writes them through saveIssue. The two order-driven lookup methods answer on a new
 * thread, combining map lookups, network fetches through loadIssue and template creation in a
 * sequence chosen by an integer. One lock object guards database access, the map rebuild, template
 * puts and the bulk clearing loops.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.hifimusik.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class IssueCache {

	private static IssueCache instance;
	private IssueCache() {}
	private IssueDatabaseHelper dbHelper;
	/**
	 * Map from issue id to Issue; null until loadIssuesFromDatabase runs, and replaced by a fresh
	 * map on every load.
	 */
	private HashMap<String, Issue> issues;
	/**
	 * Held by database reads and writes, the map rebuild, createIssue puts and the clearing loops
	 * on background threads.
	 */
	private final Object lock = new Object();

	/**
	 * Created on the first call and reused afterwards; it is unusable until init has run.
	 */
	public static IssueCache getInstance() {
		if (instance == null) {
			instance = new IssueCache();
		}
		return instance;
	}

	/**
	 * Puts into the map without saving, so an issue made here reaches the database only through a
	 * later save. The put takes the lock that the clearing and saving loops hold.
	 */
	private Issue createIssue(Magazine magazine) {
		Issue newIssue = new Issue(magazine);
		synchronized (lock) {
			issues.put(newIssue.getId(), newIssue);
		}
		return newIssue;
	}

	/**
	 * On success the fetched issue is merged into the map and saved before it reaches the
	 * listener, so the listener gets the merged instance. On failure only the optional callback
	 * hears about it, with the response message, and the listener is never called.
	 */
	private void loadIssue(final String id, final IssueListener listener, final ResultCallback<String> callback) {
		ResultCallback<ApiResponse<Issue>> networkCallback = new ResultCallback<ApiResponse<Issue>>() {
			@Override
			public void onResult(ApiResponse<Issue> result) {
				if (result.isSuccessful()) {
					Issue issue = result.getResponse();
					Issue mergedIssue = mergeIssue(issue);
					listener.onIssueReady(mergedIssue);
				} else {
					if (callback != null) {
						callback.onResult(result.getMessage());
					}
				}
			}
		};
		ApiCalls.fetchIssue(networkCallback, id, true, true);
	}

	/**
	 * Rebuilds the map from every row of the issue table, reading columns by position, so the
	 * table's column order must match indexes 0 to 17 used here and the names written by
	 * saveIssue.
	 */
	private void loadIssuesFromDatabase() {
		synchronized (lock) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor = database.rawQuery("SELECT  * FROM issue", null);
			issues = new HashMap<>();

			if (cursor.moveToFirst()) {
				do {
					// After a successful moveToFirst the count is at least 1, so in practice only
					// a null id skips the row. A continue inside a do-while still evaluates
					// moveToNext.
					if (cursor.getCount() == 0 || cursor.isNull(0)) {
						continue;
					}
					String id = cursor.getString(0);
					if (TextUtils.isEmpty(id)) {
						continue;
					}
					Issue issue = new Issue();
					issue.setId(id);
					issue.setName(cursor.getString(1));
					issue.setEndPage(cursor.getInt(2));
					// Booleans come back as integers, so any nonzero value reads as true.
					issue.setXFormCapable(cursor.getInt(3) != 0);
					issue.setPublishDate(cursor.getString(4));
					issue.setPageWidth(cursor.getInt(5));
					issue.setPageHeight(cursor.getInt(6));
					// PageNumber parses the stored bookmark JSON, and text it cannot parse gives
					// page 1.
					issue.setBookmark(new PageNumber(cursor.getString(7)));
					issue.setDownloadPagesJson(cursor.getString(8));
					issue.setProgress(cursor.getInt(9));
					issue.setDownloading(cursor.getInt(10) != 0);
					// Stored as text by the save methods; a non-numeric value throws
					// NumberFormatException out of the load.
					issue.setLastTimeRead(Long.parseLong(cursor.getString(11)));
					issue.setShareUrl(cursor.getString(12));
					issue.setDynamicContentJson(cursor.getString(13));
					issue.setXFormHotspotsJson(cursor.getString(14));
					issue.setXFormArticlesJson(cursor.getString(15));
					issue.setXFormCategoriesJson(cursor.getString(16));
					issue.setAssetVersion(cursor.getInt(17));
					issues.put(issue.getId(), issue);
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}
	}

	/**
	 * Calls removeIssue on every issue last read more than a week ago, on a background thread so
	 * init returns without waiting. It works on a copy of the map, so puts and clears on the live
	 * map don't disturb the loop.
	 */
	private void clearOldIssues() {
		if (issues != null && !issues.isEmpty()) {
			// Timestamps are in seconds. For example, an issue last read 700000 seconds ago
			// exceeds the 604800-second week and gets removeIssue, while one read 600000 seconds
			// ago is kept.
			final long now = System.currentTimeMillis() / 1000;
			final HashMap<String, Issue> issuesCopy = new HashMap<>(issues);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					for (Issue issue : issuesCopy.values()) {
						final long lastAccess = now - issue.getLastTimeRead();
						final long oneWeek = 60 * 60 * 24 * 7;
						if (lastAccess > oneWeek) {
							issue.removeIssue();
						}
					}
				}
			});
		}
	}

	//Call this instead of issues.put directly
	public Issue mergeIssue(Issue issue) {
		Issue existing = issues.get(issue.getId());
		if (existing != null) {
			issue = existing.copyFrom(issue);
		} else {
			issues.put(issue.getId(), issue);
		}
		saveIssue(issue);
		return issue;
	}

	/**
	 * Returns null both before init and for an unknown id.
	 */
	public Issue getIssue(String issueId) {
		return issues == null ? null : issues.get(issueId);
	}

	/**
	 * Creates the helper, replaces the map with the stored rows, then starts the week-old cleanup
	 * on that snapshot. Calling it again reloads from the database and drops unsaved in-memory
	 * issues, such as templates from createIssue.
	 */
	public void init(Context context) {
		dbHelper = new IssueDatabaseHelper(context);
		loadIssuesFromDatabase();
		clearOldIssues();
	}

	/**
	 * Shows a progress dialog, then on a background thread under the lock calls removeIssue on
	 * each issue with nonzero progress. When the map is empty or the activity is null nothing
	 * happens and no dialog appears.
	 */
	public void clearDownloadingIssues(final BaseActivity baseActivity) {
		if (issues != null && !issues.isEmpty() && baseActivity != null) {
			baseActivity.showMessage(baseActivity.getString(R.string.clear_local_data_progress_title), null);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						try {
							// Selection finishes before any removal, so the total in the progress
							// text is known up front.
							ArrayList<Issue> downloadingIssues = new ArrayList<>();
							for (Issue issue : issues.values()) {
								if (issue.getProgress() != 0) {
									downloadingIssues.add(issue);
								}
							}
							int counter = 0;
							int total = downloadingIssues.size();
							for (Issue issue : downloadingIssues) {
								++counter;
								if (issue == null) {
									continue;
								}
								// The description gets the 1-based counter and the total, e.g. 2
								// and 5 for the second of five issues; Locale.UK fixes the number
								// formatting.
								String progressDesc = String.format(Locale.UK, baseActivity.getString(R.string.clear_local_data_progress_description), counter, total);
								baseActivity.showMessage(null, progressDesc);
								issue.removeIssue();
								// Each iteration deletes the whole private storage directory and
								// recreates it empty, not only the files of this issue.
								File storage = baseActivity.getDir("storage", Context.MODE_PRIVATE);
								StringUtils.deleteRecursive(storage);
								//noinspection ResultOfMethodCallIgnored
								storage.mkdirs();
							}
							baseActivity.showMessage((String)null, (String)null);
						} catch (Exception e) {
							// Reported to the user; the dialog is dismissed in any case
							baseActivity.showMessage(R.string.alert_unexpected_error);
						} finally {
							// Runs after success or failure, while the lock is still held.
							baseActivity.dismissDialog();
						}
					}
				}
			});
		}
	}

	//Delivers a new or existing issue for the magazine to the listener, following the given order.
	public void getIssueByOrder(final Magazine magazine, final int order, final IssueListener listener, final ResultCallback<String> callback) {
		if (listener == null) {
			return;
		}
		// magazine must be non-null, because its id is read before the thread starts.
		final String id = magazine.getId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (order) {
					case 0: {
						// A miss builds a template Issue from the magazine, put into the map but
						// not saved, so the listener is reached either way.
						Issue issue = issues.get(id);
						issue = issue == null ? createIssue(magazine) : issue;
						listener.onIssueReady(issue);
						break;
					}
					case 1: {
						Issue issue = issues.get(id);
						if (issue != null) {
							listener.onIssueReady(issue);
						} else if (callback != null) {
							// Passes null rather than a message, since no network request was
							// made.
							callback.onResult(null);
						}
						break;
					}
					case 2: {
						Issue issue = issues.get(id);
						if (issue != null) {
							listener.onIssueReady(issue);
						} else {
							loadIssue(id, listener, callback);
						}
						break;
					}
					case 3: {
						Issue issue = issues.get(id);
						if (issue != null) {
							listener.onIssueReady(issue);
						} else {
							// The network error is ignored and a template is delivered instead, so
							// the caller's callback goes unused in this order.
							loadIssue(id, listener, new ResultCallback<String>() {
								@Override
								public void onResult(String error) {
									listener.onIssueReady(createIssue(magazine));
								}
							});
						}
						break;
					}
					case 4: {
						loadIssue(id, listener, new ResultCallback<String>() {
							@Override
							public void onResult(String error) {
								// After a failed fetch a cached copy still wins; only when none
								// exists does the callback get the network message.
								Issue issue = issues.get(id);
								if (issue != null) {
									listener.onIssueReady(issue);
								} else {
									if (callback != null) {
										callback.onResult(error);
									}
								}
							}
						});
						break;
					}
					case 5: {
						// Like order 4, but a template replaces the error, so on failure the
						// listener gets either the cached issue or a new template.
						loadIssue(id, listener, new ResultCallback<String>() {
							@Override
							public void onResult(String error) {
								Issue issue = issues.get(id);
								if (issue != null) {
									listener.onIssueReady(issue);
								} else {
									listener.onIssueReady(createIssue(magazine));
								}
							}
						});
						break;
					}
					case 6: {
						loadIssue(id, listener, callback);
						break;
					}
					case 7: {
						loadIssue(id, listener, new ResultCallback<String>() {
							@Override
							public void onResult(String error) {
								// A null or empty error means failure without a message; only then
								// is the cache consulted, while a real message goes straight to
								// the callback.
								if (TextUtils.isEmpty(error)) {
									Issue issue = issues.get(id);
									if (issue != null) {
										listener.onIssueReady(issue);
										return;
									}
								}
								if (callback != null) {
									callback.onResult(error);
								}
							}
						});
						break;
					}
					// Unknown orders reach neither listener nor callback, so the caller gets no
					// answer.
					default: {
						Logger.error("Faulty IssueGetOrder! (" + order + ")");
						Crashlytics.logException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", order)));
					}
				}
			}
		}).start();
	}

	//Return a new/existing issue based on only the id.
	//Orders 0, 3 and 5 need a magazine and are changed to 1, 2 and 4.
	public void getIssueByIdOrder(final String id, int requestedOrder, final IssueListener listener, final ResultCallback<String> callback) {
		// Nothing starts when id or listener is null. After the remap, a miss that getIssueByOrder
		// would turn into a template reaches the callback instead; for example requested order 3
		// runs as 2, so a failed fetch hands the callback the network message. Orders 0 and 1 end
		// up identical.
		if (id != null && listener != null) {
			final int order;
			if (requestedOrder == 0) {
				order = 1;
				Logger.warn("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheError");
			} else if (requestedOrder == 3) {
				order = 2;
				Logger.warn("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheFetchError");
			} else if (requestedOrder == 5) {
				order = 4;
				Logger.warn("Can't make a template with only an id. Send a magazine as the first parameter instead. Order changed to FetchCacheError");
			} else {
				order = requestedOrder;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The cases repeat the matching ones in getIssueByOrder; any order outside 1,
					// 2, 4, 6 and 7, such as 8, is only logged.
					switch (order) {
						case 1: {
							Issue issue = issues.get(id);
							if (issue != null) {
								listener.onIssueReady(issue);
							} else if (callback != null) {
								callback.onResult(null);
							}
							break;
						}
						case 2: {
							Issue issue = issues.get(id);
							if (issue != null) {
								listener.onIssueReady(issue);
							} else {
								loadIssue(id, listener, callback);
							}
							break;
						}
						case 4: {
							loadIssue(id, listener, new ResultCallback<String>() {
								@Override
								public void onResult(String error) {
									Issue issue = issues.get(id);
									if (issue != null) {
										listener.onIssueReady(issue);
									} else {
										if (callback != null) {
											callback.onResult(error);
										}
									}
								}
							});
							break;
						}
						case 6: {
							loadIssue(id, listener, callback);
							break;
						}
						case 7: {
							loadIssue(id, listener, new ResultCallback<String>() {
								@Override
								public void onResult(String error) {
									if (TextUtils.isEmpty(error)) {
										Issue issue = issues.get(id);
										if (issue != null) {
											listener.onIssueReady(issue);
											return;
										}
									}
									if (callback != null) {
										callback.onResult(error);
									}
								}
							});
							break;
						}
						default: {
							Logger.error("Faulty IssueGetOrder! (" + order + ")");
							Crashlytics.logException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", order)));
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Null input is ignored; otherwise the converted issue goes through mergeIssue, so a cached
	 * issue with the same id absorbs it and the result is saved.
	 */
	public void storeLegacyIssue(IssueData issueData) {
		if (issueData == null) {
			return;
		}
		Logger.debug("storeLegacyIssue called for legacyIssue with ID: " + issueData.remoteId);
		Issue issue = new Issue(issueData);
		mergeIssue(issue);
	}

	/**
	 * Issues with a null or empty id are returned without touching the database. CONFLICT_REPLACE
	 * deletes any row that clashes on a unique constraint before inserting, so saving an issue
	 * again replaces its row when the table's key covers id.
	 */
	public Issue saveIssue(Issue issue) {
		if (issue == null || TextUtils.isEmpty(issue.getId())) {
			return issue;
		}
		synchronized (lock) {
			Logger.info("Attempting to add/update rows with issue id '" + issue.getId() + "' in the IssueDatabase");
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("id", issue.getId());
			values.put("name", issue.getName());
			values.put("end_page", issue.getEndPage());
			values.put("xform_capable", issue.isXFormCapable());
			values.put("publish_date", issue.getPublishDate());
			values.put("page_width", issue.getPageWidth());
			values.put("page_height", issue.getPageHeight());
			values.put("bookmark", StringUtils.toJson(issue.getBookmark()));
			values.put("download_pages", issue.getDownloadPagesJson());
			values.put("progress", issue.getProgress());
			values.put("is_downloading", issue.isDownloading());
			// Stored as text; loadIssuesFromDatabase parses it back with Long.parseLong.
			values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
			values.put("share_url", issue.getShareUrl());
			values.put("dynamic_content", issue.getDynamicContentJson());
			values.put("xform_hotspots", issue.getXFormHotspotsJson());
			values.put("xform_texts", issue.getXFormArticlesJson());
			values.put("xform_categories", issue.getXFormCategoriesJson());
			values.put("asset_version", issue.getAssetVersion());
			// insertWithOnConflict returns -1 when the insert fails; here the value is only
			// logged.
			long rowId = database.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			Logger.info("Updated/added row with id '" + rowId + "' in the IssueDatabase.");
			// Every save closes the database, and the next access reopens it through dbHelper.
			database.close();
			return issue;
		}
	}

	/**
	 * Returns a new list of the cached issues, so callers can keep it while the map changes; null
	 * before init.
	 */
	public ArrayList<Issue> getAllIssues() {
		if (issues == null) {
			return null;
		}
		return new ArrayList<>(issues.values());
	}

	/**
	 * On a background thread under the lock, calls removeIssue on every cached issue, wipes the
	 * storage directory, empties the map and resets the database, reporting progress in a dialog.
	 * Unlike clearDownloadingIssues it needs a non-null activity, and it resets the database even
	 * when the map is empty.
	 */
	public void clearLocalData(final BaseActivity baseActivity) {
		synchronized (lock) {
			// The outer lock covers only showing the dialog and scheduling; the work takes the
			// lock again on the background thread.
			baseActivity.showMessage(baseActivity.getString(R.string.clear_local_data_progress_title), null);
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						try {
							if (issues != null && !issues.isEmpty()) {
								int counter = 0;
								int total = issues.size();
								for (Issue issue : issues.values()) {
									++counter;
									if (issue == null) {
										continue;
									}
									String progressDesc = String.format(Locale.UK, baseActivity.getString(R.string.clear_local_data_progress_description), counter, total);
									baseActivity.showMessage(null, progressDesc);
									issue.removeIssue();
									File storage = baseActivity.getDir("storage", Context.MODE_PRIVATE);
									StringUtils.deleteRecursive(storage);
									//noinspection ResultOfMethodCallIgnored
									storage.mkdirs();
								}
								baseActivity.showMessage((String)null, (String)null);
								// The map is emptied only after the loop has finished iterating
								// its values.
								issues.clear();
							}
							// Runs even when the map was null or empty, so the stored rows are
							// dropped regardless.
							dbHelper.resetDatabase();
						} catch (Exception e) {
							// Reported to the user; the dialog is dismissed in any case
							baseActivity.showMessage(R.string.alert_unexpected_error);
						} finally {
							baseActivity.dismissDialog();
						}
					}
				}
			});
		}
	}

	/**
	 * Writes every cached issue through one open database, using the same column mapping as
	 * saveIssue, and closes it once at the end. Unlike saveIssue it does not skip issues with an
	 * empty id, and it needs init to have created the map.
	 */
	public void saveAllIssues() {
		synchronized (lock) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			for (Issue issue : issues.values()) {
				ContentValues values = new ContentValues();
				values.put("id", issue.getId());
				values.put("name", issue.getName());
				values.put("end_page", issue.getEndPage());
				values.put("xform_capable", issue.isXFormCapable());
				values.put("publish_date", issue.getPublishDate());
				values.put("page_width", issue.getPageWidth());
				values.put("page_height", issue.getPageHeight());
				values.put("bookmark", StringUtils.toJson(issue.getBookmark()));
				values.put("download_pages", issue.getDownloadPagesJson());
				values.put("progress", issue.getProgress());
				values.put("is_downloading", issue.isDownloading());
				values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
				values.put("share_url", issue.getShareUrl());
				values.put("dynamic_content", issue.getDynamicContentJson());
				values.put("xform_hotspots", issue.getXFormHotspotsJson());
				values.put("xform_texts", issue.getXFormArticlesJson());
				values.put("xform_categories", issue.getXFormCategoriesJson());
				values.put("asset_version", issue.getAssetVersion());
				// Rows are written one at a time without a transaction, so rows already written
				// stay if a later insert throws.
				long rowId = database.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				Logger.info("Updated/added row with id '" + rowId + "' in the IssueDatabase.");
			}
			database.close();
		}
	}
}
