/*
 * Exercises ApiCalls against the server at ApiClient's base URL. Each call reports through a
 * callback, which the test captures in an AtomicReference and polls with waitFor. Tests log in a
 * new guest or a named user. They check that a magazine becomes owned after its free issue is
 * unlocked, that a known issue loads while an unknown one fails with a message, and what a failed
 * request reports once the base URL is changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class ApiCallsTest extends HostTestCase {

    /**
     * Polls until the callback has stored a non-null value. A callback that passes null never ends
     * the wait.
     */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Requires reply code 100 before building the guest Account from its uid and token.
     */
    private static Account newGuest() throws InterruptedException {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ApiCalls.createGuestAccount(reply::set);
        JSONObject guest = await(reply);
        assertEquals(100, guest.optInt("code"));
        return new Account(guest.optString("uid"), guest.optString("token"), Account.AccountType.Guest);
    }

    /**
     * Fetches the whole store and scans every category in order, so a magazine listed twice
     * returns its first entry. An id that is not found throws AssertionError.
     */
    private static Magazine storeMagazine(String id) throws InterruptedException {
        AtomicReference<ApiResponse<StoreObject>> reply = new AtomicReference<>();
        ApiCalls.fetchStore(reply::set);
        ApiResponse<StoreObject> store = await(reply);
        assertTrue(store.isSuccessful());
        for (Category category : store.getResponse().getCategories()) {
            for (Magazine magazine : category.getMagazines()) {
                if (magazine.getId().equals(id)) return magazine;
            }
        }
        throw new AssertionError("no magazine " + id);
    }

    @Test
    public void aFreeIssueUnlockedByAnAccountIsOwnedInItsStore() throws Exception {
        LoginManager.getInstance().login(newGuest());
        assertFalse(storeMagazine("m1").isOwned());
        AtomicReference<Boolean> unlocked = new AtomicReference<>();
        // The unlock call takes the id "p-m1", while ownership is read back on magazine "m1" from
        // a fresh store fetch.
        ApiCalls.unlockFreeIssue(unlocked::set, "p-m1");
        assertTrue(await(unlocked));
        assertTrue(storeMagazine("m1").isOwned());
    }

    @Test
    public void anIssueComesWithItsPagesAndAnUnknownOneFailsWithAMessage() throws Exception {
        logIn("subscriber@example.com", "secret3");
        AtomicReference<ApiResponse<Issue>> known = new AtomicReference<>();
        ApiCalls.fetchIssue(known::set, "m1", true, true);
        Issue issue = await(known).getResponse();
        assertEquals("Sound Monthly 1/2024", issue.getName());
        assertEquals(2, issue.getEndPage());

        AtomicReference<ApiResponse<Issue>> unknown = new AtomicReference<>();
        ApiCalls.fetchIssue(unknown::set, "nope", true, true);
        assertFalse(await(unknown).isSuccessful());
        assertFalse(await(unknown).getMessage().isEmpty());
    }

    @Test
    public void aServerThatIsDownGivesAnEmptyMessageSoTheCacheIsUsed() throws Exception {
        // ApiClient's base URL is a static setting shared by every test, so it is saved here and
        // restored in finally, even when an assertion fails.
        String url = ApiClient.baseUrl;
        ApiClient.setBaseUrl("http://127.0.0.1:9/api/v12/");
        try {
            AtomicReference<ApiResponse<Issue>> reply = new AtomicReference<>();
            ApiCalls.fetchIssue(reply::set, "m1", true, true);
            assertFalse(await(reply).isSuccessful());
            // The failed request gives an empty message, unlike the non-empty message the unknown
            // issue gets in the test above.
            assertEquals("", await(reply).getMessage());
        } finally {
            ApiClient.setBaseUrl(url);
        }
    }
}
