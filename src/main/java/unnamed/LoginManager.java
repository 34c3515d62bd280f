/*
 * A process-wide singleton that holds the current Account and reports each login outcome to
 * java.util.Observable observers as a LoginEvent. init prefers a stored user account, then a
 * stored guest, then a new guest created through ApiCalls. refresh, logout and resetToGuest reuse
 * the same paths. Every accepted account passes through attemptLogin, which replaces the field
 * before notifying. A failure notifies state 3 with whatever account is current.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends Observable {

    private static LoginManager instance = null;
    /**
     * Null until the first successful login. The only assignment is in attemptLogin, with an
     * account that passed isValid, so once set it is never null again.
     */
    private Account account;

    private LoginManager() {

    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    // Login states sent to observers: 1 replaced an account, 2 first login, 3 failed
    private void attemptLogin(Account account, boolean saveSetting) {
        // Any exception, including one thrown by an observer or by storing credentials, is logged
        // to Crashlytics and not rethrown. A null account throws at isValid and ends here without
        // any notification.
        try {
            // An invalid account is reported as state 3 only while nothing is logged in. If an
            // account already exists, the invalid one is dropped silently and the old one stays.
            if (!account.isValid()) {
                Logger.logDebug("LoginManager", "login() - invalid\n" + " shouldSaveAccount: " + saveSetting);
                if (this.account == null) {
                    this.setChanged();
                    this.notifyObservers(new LoginEvent(3, this.account));
                }
                return;
            }

            Logger.logDebug("LoginManager", "login() - " + account.getType() + " " + account.getUserId() + "\n" + " shouldSaveAccount: " + saveSetting);
            // For example, the first valid login after start gives 2, and a later switch from a
            // guest to a user gives 1.
            int state = (this.account == null) ? 2 : 1;
            // The field is set before notifying, so observers that call getAccount() see the new
            // account.
            this.account = account;
            this.setChanged();
            this.notifyObservers(new LoginEvent(state, this.account));

            // Credentials are stored only after observers have run.
            if (saveSetting) {
                SettingsManager.getInstance().storeCredentials(account);
            }
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * A valid stored guest is reused without a network call, and is not stored again. Only when
     * none exists is a new guest requested from the server.
     */
    private void fetchGuestAccount() {
        Logger.logDebug("LoginManager", "checkGuest()");
        Account guest = SettingsManager.getInstance().getStoredAccount(Account.AccountType.Guest);
        if (guest != null && guest.isValid()) {
            attemptLogin(guest, false);
            return;
        }

        Logger.logDebug("LoginManager", "No guest stored, making guestRequest to Folioworks.");
        // A null result, a code other than 100, a missing uid or token (getString throws), or
        // empty values all end in a state 3 event.
        ApiCalls.createGuestAccount(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null) {
                    setChanged();
                    notifyObservers(new LoginEvent(3, account));
                    return;
                }
                int code = result.optInt("code", -1);
                switch (code) {
                    case 100: {
                        try {
                            String uid = result.getString("uid");
                            String token = result.getString("token");

                            if (!StringUtils.isEmptyOrNullString(uid) && !StringUtils.isEmptyOrNullString(token)) {
                                Account guest = new Account(
                                        uid,
                                        token,
                                        Account.AccountType.Guest
                                );
                                // Passing true makes attemptLogin store the new guest, so the next
                                // fetch finds it locally.
                                attemptLogin(guest, true);
                                return;
                            }
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        // Reached when uid or token was empty or the JSON could not be read.
                        setChanged();
                        notifyObservers(new LoginEvent(3, account));
                        break;
                    }

                    default:
                        Logger.logError("LoginManager", "Error fetching guestAccount code: " + code);
                        setChanged();
                        notifyObservers(new LoginEvent(3, account));
                        break;
                }
            }
        });
    }

    /**
     * Unlike the restore paths, an explicit login always stores the account's credentials.
     */
    public void login(Account newAccount) {
        attemptLogin(newAccount, true);
    }

    /**
     * The early return makes repeated calls harmless once any account is active.
     */
    public void init() {
        if (account != null) {
            return;
        }
        Logger.logDebug("LoginManager", "init()!");
        Account user = SettingsManager.getInstance().getStoredAccount(Account.AccountType.User);
        if (user != null) {
            if (user.isValid()) {
                attemptLogin(user, false);
                return;
            } else {
                // A stored user with an empty id or token is removed, so later starts do not read
                // it again.
                SettingsManager.getInstance().clearStoredAccount(Account.AccountType.User);
            }
        }

        fetchGuestAccount();
    }

    /**
     * Switches to the stored user only when it differs by type, id or token from the current
     * account. For example, if a guest is active and a valid user is stored, attemptLogin runs and
     * sends state 1. A guest fetch happens only when there is no usable current account.
     */
    public void refresh() {
        Account user = SettingsManager.getInstance().getStoredAccount(Account.AccountType.User);
        if (user != null && user.isValid() && !user.equals(account)) {
            attemptLogin(user, false);
        } else if (account == null || !account.isValid()) {
            fetchGuestAccount();
        }
    }

    public Account getAccount() {
        return account;
    }

    public boolean isUserLoggedIn() {
        return account != null && account.getType() == Account.AccountType.User;
    }

    /**
     * The current user stays in the field until a guest login succeeds. If the guest fetch fails,
     * observers get state 3 with the old user account, and isUserLoggedIn still returns true.
     */
    public void logout() {
        Logger.debug("logoutUser()");
        SettingsManager.getInstance().clearStoredAccount(Account.AccountType.User);
        fetchGuestAccount();
    }

    // Similar to fetchGuestAccount but doesn't check the existing account
    public void resetToGuest() {
        SettingsManager.getInstance().clearStoredAccount(Account.AccountType.User);

        // Any stored guest is skipped; a new one is always requested, then stored on success
        // through attemptLogin.
        ApiCalls.createGuestAccount(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null) {
                    setChanged();
                    notifyObservers(new LoginEvent(3, account));
                    return;
                }
                int code = result.optInt("code", -1);
                switch (code) {
                    case 100: {
                        try {
                            String uid = result.getString("uid");
                            String token = result.getString("token");

                            if (!StringUtils.isEmptyOrNullString(uid) && !StringUtils.isEmptyOrNullString(token)) {
                                Account guest = new Account(
                                        uid,
                                        token,
                                        Account.AccountType.Guest
                                );
                                attemptLogin(guest, true);
                                return;
                            }
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }

                        setChanged();
                        notifyObservers(new LoginEvent(3, account));
                        break;
                    }

                    default:
                        Logger.logError("LoginManager", "Error fetching guestAccount code: " + code);
                        setChanged();
                        notifyObservers(new LoginEvent(3, account));
                        break;
                }
            }
        });
    }
}
