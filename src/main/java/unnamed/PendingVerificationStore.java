/*
 * Persists pending verifications as one JSON array string in preferences under
 * pending_verifications. Each operation reads the whole array, changes it and writes the full
 * array back. Adding appends a serialised PendingVerification; removing rebuilds the array without
 * matching entries.
 */
package unnamed;

import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingVerificationStore {

    static List<PendingVerification> getPendingVerifications() {
        List<PendingVerification> pendingVerifications = new ArrayList<>();
        JSONArray pendingVerificationsJson = readPendingVerifications();
        // Array elements that are not JSON objects are logged and skipped.
        for (int i = 0; i < pendingVerificationsJson.length(); i++) {
            try {
                pendingVerifications.add(new PendingVerification(pendingVerificationsJson.getJSONObject(i)));
            } catch (JSONException e) {
                Logger.verboseCaught(e);
            }
        }
        return pendingVerifications;
    }

    /**
     * Removes every stored entry equal to the given one by signed data, signature and nonce, so
     * duplicates go together. Elements that cannot be read as objects are dropped as well, because
     * the exception skips the put.
     */
    static void removePendingVerification(PendingVerification pendingVerification) {
        Logger.debug("Removing pending verification: " + pendingVerification.toString());
        JSONArray currentJson = readPendingVerifications();
        JSONArray newJson = new JSONArray();
        for (int i = 0; i < currentJson.length(); i++) {
            try {
                JSONObject pvJson = currentJson.getJSONObject(i);
                PendingVerification pv = null;
                if (pvJson != null) pv = new PendingVerification(pvJson);
                // The original JSON element is copied, not re-serialised from the parsed record.
                if (pv != null && !pv.equals(pendingVerification)) newJson.put(currentJson.get(i));
            } catch (JSONException e) {
                Logger.verboseCaught(e);
            }
        }
        savePendingVerifications(newJson);
    }

    static void addPendingVerification(Purchase purchase, final String productId, final long nonce) {
        Logger.debug("Adding pending verification: " + purchase.toString());
        JSONArray currentJson = readPendingVerifications();
        try {
            // No duplicate check is made, so the same purchase can be stored more than once.
            currentJson.put(new PendingVerification(purchase, productId, nonce).toJson());
            savePendingVerifications(currentJson);
        } catch (JSONException e) {
            Logger.debugCaught(e);
        }
    }

    private static void savePendingVerifications(JSONArray pendingVerifications) {
        // SharedPreferences apply updates the in-memory values at once and writes to disk in the
        // background, so a following read already sees the new array.
        SettingsManager.getInstance().getPreferences().edit().putString("pending_verifications", pendingVerifications.toString()).apply();
    }

    private static JSONArray readPendingVerifications() {
        String pendingVerificationsStr = SettingsManager.getInstance().getPreferences().getString("pending_verifications", null);
        JSONArray pendingVerifications;
        // A missing or unparsable string yields an empty array, so a corrupt value is replaced by
        // the next save.
        if (pendingVerificationsStr == null) {
            pendingVerifications = new JSONArray();
        } else {
            try {
                pendingVerifications = new JSONArray(pendingVerificationsStr);
            } catch (JSONException e) {
                e.printStackTrace();
                pendingVerifications = new JSONArray();
            }
        }
        return pendingVerifications;
    }
}
