/*
 * Keeps the app settings and the stored login credentials in one shared instance. initialize must
 * run first: it sets the preferences and the credentials directory that the other methods use. It
 * also moves credentials out of the public storage and restores the last fetched settings.
 * refreshSettings fetches new settings, caches them, reports them to observers and acts on their
 * one-shot flags; login events trigger such refreshes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.json.JSONObject;

public class SettingsManager extends Observable implements Observer {
	private static SettingsManager instance = null;
	private AppSettings currentSettings,
	                    guestSettings;
	private SharedPreferences preferences;
	private File settingsDir;
	private Call pendingCall = null;
	
	private SettingsManager() {
	}
	
	public static SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}
	
	/**
	 * Writes the JSON text as one Java-serialised String. A null argument or a directory that
	 * can't be made writes nothing; write errors are only logged.
	 */
	private void saveCredentials(PermanentJson json) {
		if (json == null) {
			return;
		}
		// mkdirs returns false when the directory already exists, so the exists check tells that
		// case apart from a real failure.
		if (!settingsDir.mkdirs() && !settingsDir.exists()) {
			return;
		}
		FileOutputStream outputStream = null;
		ObjectOutputStream stream = null;
		try {
			File file = new File(settingsDir, "credentials");
			outputStream = new FileOutputStream(file);
			stream = new ObjectOutputStream(outputStream);
			stream.writeObject(json.toString());
		} catch (Exception e) {
			Logger.logError("SettingsManager", "Error saving permanentJSON.");
			Logger.debugException("SettingsManager", e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				Logger.logWarn("SettingsManager", "Failed to close output file.");
				Logger.verboseException("SettingsManager", e);
			}
		}
	}
	
	/**
	 * A missing, unreadable or malformed file yields an empty PermanentJson, so callers never get
	 * null.
	 */
	private PermanentJson loadCredentials() {
		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		PermanentJson result = null;
		File file = new File(settingsDir, "credentials");
		if (file.exists()) {
			try {
				inputStream = new FileInputStream(file);
				stream = new ObjectInputStream(inputStream);
				String settingsSrc = (String) stream.readObject();
				result = new PermanentJson(settingsSrc);
			} catch (Exception e) {
				Logger.logError("SettingsManager", "Error loading permanentJSON.");
				Logger.debugException("SettingsManager", e);
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					Logger.logWarn("SettingsManager", "Failed to close input file.");
					Logger.verboseException("SettingsManager", e);
				}
			}
		}
		if (result == null) {
			result = new PermanentJson();
		}
		return result;
	}
	
	public Account getStoredAccount(Account.AccountType type) {
		return loadCredentials().loadAccount(type);
	}
	
	/**
	 * With allowGuest, callers get a default AppSettings until real settings exist; without it
	 * they get null in that case.
	 */
	public AppSettings getSettings(boolean allowGuest) {
		if (allowGuest && currentSettings == null) {
			if (guestSettings == null) {
				guestSettings = new AppSettings();
			}
			return guestSettings;
		}
		return currentSettings;
	}
	
	public void storeCredentials(Account account) {
		if (account == null || !account.isValid()) {
			return;
		}
		PermanentJson json = loadCredentials();
		json = json.saveAccount(account);
		saveCredentials(json);
	}
	
	public void initialize(Context context) {
		LoginManager.getInstance().addObserver(this);
		preferences = context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE);
		// store credentials in the app's own storage; those an earlier version kept on the public
		// external storage move there
		File publicDir = Environment.getExternalStoragePublicDirectory(".Publisher" + File.separatorChar + context.getPackageName());
		// loadCredentials reads from settingsDir, so settingsDir points at the public directory
		// only for this one read.
		settingsDir = publicDir;
		PermanentJson previous = loadCredentials();
		settingsDir = context.getFilesDir();
		// Copies only when the old file held data and app storage has no file yet, so newer
		// credentials are never overwritten.
		if (previous.length() > 0 && !new File(settingsDir, "credentials").exists()) {
			saveCredentials(previous);
		}
		// Deletes the public copy only once a private file exists, so a failed copy keeps the old
		// credentials.
		if (new File(settingsDir, "credentials").exists()) {
			new File(publicDir, "credentials").delete();
		}
		try {
			// Malformed cached JSON is logged and leaves currentSettings null.
			currentSettings = StringUtils.fromJson(preferences.getString("previous_successful_settings", new JSONObject().toString()), AppSettings.class);
		} catch (JsonSyntaxException e) {
			Logger.verboseCaught(e);
		}
		if (currentSettings != null) {
			setChanged();
			// 2: settings restored from the last successful refresh
			notifyObservers(new SettingsEvent(2, currentSettings));
		}
	}
	
	public void refreshSettings(final Runnable callback) {
		try {
			// Cancels a running fetch before pendingCall is replaced; errors while cancelling are
			// ignored.
			if (pendingCall != null && !pendingCall.isCanceled()) {
				pendingCall.cancel();
			}
		} catch (Exception e) {
			// do nothing
		}
		pendingCall = ApiCalls.fetchSettings(new ResultCallback<ApiResponse<AppSettings>>() {
			@Override
			public void onResult(ApiResponse<AppSettings> appSettingsResultResponse) {
				// Cleared first, so isRefreshing reports false from here on, whatever the outcome.
				pendingCall = null;
				if (appSettingsResultResponse == null || !appSettingsResultResponse.isSuccessful()) {
					// On failure, the cache is loaded only if no settings are in memory; the
					// callback does not run on this path.
					if (currentSettings == null) {
						currentSettings = StringUtils.fromJson(preferences.getString("previous_successful_settings", null), AppSettings.class);
						setChanged();
						notifyObservers(new SettingsEvent(2, currentSettings));
					}
				} else {
					currentSettings = appSettingsResultResponse.getResult();
					guestSettings = null;
					setChanged();
					// 1: settings freshly loaded from the server
					notifyObservers(new SettingsEvent(1, currentSettings));
					// Saved before the one-shot flags are cleared below, so the cached JSON keeps
					// them as the server sent them.
					preferences.edit().putString("previous_successful_settings", StringUtils.toJson(currentSettings)).apply();
					// Recreating guest credentials takes precedence and skips the force-logout and
					// redirect handling.
					if (currentSettings.isRecreateGuestCredentials()) {
						currentSettings.setRecreateGuestCredentials(false);
						if (LoginManager.getInstance().isUserLoggedIn()) {
							LoginManager.getInstance().logout();
						}
						LoginManager.getInstance().resetToGuest();
					} else {
						if (currentSettings.isForceLogout()) {
							currentSettings.setForceLogout(false);
							if (LoginManager.getInstance().isUserLoggedIn()) {
								LoginManager.getInstance().logout();
								String msg = currentSettings.getForceLogoutMessage();
								if (msg != null) {
									BaseActivity activity = MainApplication.getCurrentActivity();
									if (activity != null) {
										// An alert the user closes: the progress dialog of showMessage is
										// taken over and closed by the guest's store loading.
										activity.showAlert(null, msg);
									}
								}
							}
						}
						// Opens the URL only while the current activity is active, then finishes
						// that activity. The finally block clears the URL even after an exception
						// or a skip, so each fetched settings object redirects at most once.
						String url = currentSettings.getAndroidRedirectToUrl();
						if (!TextUtils.isEmpty(url)
							&& !url.toLowerCase().equals("null")) {
							try {
								BaseActivity activity = MainApplication.getCurrentActivity();
								if (activity != null && activity.isActive()) {
									Uri data = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, data);
									activity.startActivity(intent);
									activity.finish();
								}
							} catch (Exception e) {
								Logger.debugCaught(e);
							} finally {
								currentSettings.setAndroidRedirectToUrl(null);
							}
						}
					}
					if (callback != null) {
						callback.run();
					}
				}
			}
		});
	}
	
	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	public void clearStoredAccount(Account.AccountType type) {
		PermanentJson json = loadCredentials();
		json = json.clearAccount(type);
		saveCredentials(json);
	}
	
	/**
	 * True only if the file existed and was deleted; the settings cached in preferences stay as
	 * they are.
	 */
	public boolean deleteCredentials() {
		if (!settingsDir.exists()) {
			return false;
		}
		File file = new File(settingsDir, "credentials");
		return file.exists() && file.delete();
	}
	
	public boolean isRefreshing() {
		return pendingCall != null;
	}
	
	public void refresh() {
		refreshSettings(null);
	}
	
	/**
	 * Clears the settings in memory and in the cache but notifies no observers.
	 */
	public void resetSettings() {
		guestSettings = new AppSettings();
		currentSettings = null;
		preferences.edit().remove("previous_successful_settings").apply();
	}
	
	/**
	 * Every LoginEvent except state 3 starts a refresh; any other data is ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof LoginEvent
			&& ((LoginEvent) data).getState() != 3) {
			refresh();
		}
	}
}
