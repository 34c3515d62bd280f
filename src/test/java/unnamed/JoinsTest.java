/*
 * Checks how two singletons rebuild their state from stored preferences: start-up login choosing
 * between a stored user and a stored guest, and the store manager reading a store cached under an
 * older key and format. `forget` nulls a private field by reflection, so the next `init` or
 * `getInstance` has to work from storage instead of from memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.managers.store.model.Category;

import org.junit.Test;

import java.lang.reflect.Field;

/** Rules the joined names rest on. */
public class JoinsTest extends HostTestCase {

    private static void forget(Class<?> type, String field, Object owner) throws Exception {
        // Only fields declared on that class itself are found; a wrong name throws
        // NoSuchFieldException, and a null owner is used for static fields.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }

    @Test
    public void startUpLoginTakesTheStoredUserElseTheStoredGuest() throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        settings.storeCredentials(new Account("g1", "guest-token", Account.AccountType.Guest));
        // Both kinds are stored at once, and the first check shows the user account wins.
        settings.storeCredentials(new Account("u1", "user-token", Account.AccountType.User));

        // Without clearing the account held in memory, init could keep it and never read storage.
        forget(LoginManager.class, "account", LoginManager.getInstance());
        LoginManager.getInstance().init();
        assertTrue(LoginManager.getInstance().isUserLoggedIn());
        assertEquals("u1", LoginManager.getInstance().getAccount().getUserId());

        settings.clearStoredAccount(Account.AccountType.User);
        forget(LoginManager.class, "account", LoginManager.getInstance());
        LoginManager.getInstance().init();
        // With the user removed, the guest stored earlier is what init falls back to.
        assertEquals(Account.AccountType.Guest, LoginManager.getInstance().getAccount().getType());
        assertEquals("g1", LoginManager.getInstance().getAccount().getUserId());
    }

    @Test
    public void theStoreCachedAsTheServersEnvelopeIsReadThroughTheAppsGson() throws Exception {
        // What an older version kept: the server's whole reply, and nothing under the new key.
        SharedPreferences prefs = SettingsManager.getInstance().getPreferences();
        // The old value is the whole reply, with status_code and message around the response
        // holding the categories.
        prefs.edit().remove("previous_successful_store_call_2.1").putString("previous_successful_store_call", "{\"status_code\":100,\"message\":\"\",\"response\":"
            + "{\"categories\":[{\"id\":\"latest\",\"name\":\"Latest issues\",\"magazines\":[{\"id\":\"m1\",\"name\":\"Sound Monthly 1/2024\"}]}]}}").apply();
        // Nulling the static instance makes getInstance build a new manager, which reads the
        // preferences afresh.
        forget(StoreFetchManager.class, "instance", null);
        try {
            Category latest = StoreFetchManager.getInstance().getCategory("latest");
            assertEquals("Latest issues", latest.getName());
            assertEquals("m1", latest.getMagazines().get(0).getId());
            // Reading the old value moves it: the old key is removed and the new key holds the
            // store's content.
            assertFalse(prefs.contains("previous_successful_store_call"));
            assertTrue(prefs.getString("previous_successful_store_call_2.1", "").contains("Sound Monthly 1/2024"));
        } finally {
            // The next user of the store loads its own.
            forget(StoreFetchManager.class, "instance", null);
        }
    }
}
