/*
 * Holds a user id, token and account type, checks that all three are present, and writes them to a
 * JSON string. Two accounts are equal when type, id and token all match.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

 public class Account {

    public enum AccountType {
        Guest,
        User
    }

    private String userId;
    private String userToken;
    private AccountType type;

    public Account(String userId, String userToken, AccountType type) {
        this.userId = userId;
        this.userToken = userToken;
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public AccountType getType() {
        return type;
    }

    /**
     * True only when id and token are both non-empty and a type is set; PermanentJson and
     * LoginManager reject any account failing this.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(userToken) &&
                (type != null);
    }

    /**
     * The type is written as its enum ordinal, so Guest becomes 0 and User 1, and reordering the
     * enum changes the stored numbers. A null type throws NullPointerException at the ordinal
     * call.
     */
    String toJson() throws JSONException {
        return new JSONObject()
                .put("user_id", userId)
                .put("user_token", userToken)
                .put("account_type", type.ordinal())
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            Account a = (Account) o;
            // A null id or token equals only a null one.
            return (type == a.type) &&
                    TextUtils.equals(userId, a.userId) &&
                    TextUtils.equals(userToken, a.userToken);
        }
        return false;
    }
}
