package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Credentials pair plus type; valid only when id, token and type are all set.
  */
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

    public boolean isValid() {
        return !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(userToken) &&
                (type != null);
    }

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
            // String.valueOf turns a null field into "null", so a null id here never equals a null
            // id there.
            return (type == a.type) &&
                    String.valueOf(userId).equals(a.userId) &&
                    String.valueOf(userToken).equals(a.userToken);
        }
        return false;
    }
}
