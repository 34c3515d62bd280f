/*
 * A JSONObject that keeps user and guest credentials under separate keys, so one of each can be
 * stored side by side. loadAccount rebuilds an Account only when both values are present.
 * saveAccount ignores invalid accounts. saveAccount and clearAccount return this, so calls can be
 * chained before writing out.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

class PermanentJson extends JSONObject {
    PermanentJson() {
        super();
    }

    PermanentJson(String text) throws JSONException {
        super(text);
    }

    /**
     * Returns null when either value is missing or empty, or when type is null, because both
     * strings then stay null.
     */
    Account loadAccount(final Account.AccountType type) {
        String userId = null;
        String userToken = null;
        if (type == Account.AccountType.User) {
            userId = optString("userUid", null);
            userToken = optString("userToken", null);
        } else if (type == Account.AccountType.Guest) {
            userId = optString("guestUid", null);
            userToken = optString("guestToken", null);
        }

        Account account = null;
        if (!StringUtils.isEmptyOrNullString(userId) && !StringUtils.isEmptyOrNullString(userToken)) {
            account = new Account(
                    userId,
                    userToken,
                    type
            );
        }
        return account;
    }

    /**
     * The account must not be null; only JSONException is caught. Saving overwrites that type's
     * previous id and token, and leaves the other type's keys alone.
     */
    PermanentJson saveAccount(final Account account) {
        try {
            if (!account.isValid()){
                return this;
            }

            if (account.getType() == Account.AccountType.User) {
                put("userUid", account.getUserId());
                put("userToken", account.getUserToken());
            } else if (account.getType() == Account.AccountType.Guest) {
                put("guestUid", account.getUserId());
                put("guestToken", account.getUserToken());
            }
        } catch (JSONException e) {
            Logger.debugException("PermanentJSON", e);
        }
        return this;
    }

    /**
     * Clearing one type keeps the other type's keys, so logging out a user leaves a stored guest
     * in place.
     */
    PermanentJson clearAccount(final Account.AccountType type) {
        if (type == Account.AccountType.User) {
            remove("userUid");
            remove("userToken");
        } else if (type == Account.AccountType.Guest) {
            remove("guestUid");
            remove("guestToken");
        }
        return this;
    }
}
