package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class ApiCallsTest extends HostTestCase {

    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Account newGuest() throws InterruptedException {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ApiCalls.call(reply::set);
        JSONObject guest = await(reply);
        assertEquals(100, guest.optInt("code"));
        return new Account(guest.optString("uid"), guest.optString("token"), Account.AccountType.Guest);
    }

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
    public void aFreeIssueUnlockedByOneAccountIsOwnedByThatAccountOnly() throws Exception {
        Account first = newGuest();
        Account second = newGuest();

        LoginManager.getInstance().login2(first);
        assertFalse(storeMagazine("m1").isOwned());
        AtomicReference<Boolean> unlocked = new AtomicReference<>();
        ApiCalls.unlockFreeIssue(unlocked::set, "p-m1");
        assertTrue(await(unlocked));
        assertTrue(storeMagazine("m1").isOwned());

        LoginManager.getInstance().login2(second);
        assertFalse(storeMagazine("m1").isOwned());

        LoginManager.getInstance().login2(new Account(first.getUserId(), "bad-token", Account.AccountType.Guest));
        assertFalse(storeMagazine("m1").isOwned());
    }

    @Test
    public void aPaidIssueIsNotUnlockedForFree() throws Exception {
        LoginManager.getInstance().login2(newGuest());
        AtomicReference<Boolean> unlocked = new AtomicReference<>();
        ApiCalls.unlockFreeIssue(unlocked::set, "p-m2");
        assertFalse(await(unlocked));
    }

    @Test
    public void aCategoryIsPagedThroughItsNextUrl() throws Exception {
        AtomicReference<ApiResponse<StoreObject>> store = new AtomicReference<>();
        ApiCalls.fetchStore(store::set);
        Category archive = null;
        for (Category category : await(store).getResponse().getCategories()) {
            if (category.getNextUrl() != null) archive = category;
        }
        assertNotNull(archive);

        AtomicReference<ApiResponse<Category>> next = new AtomicReference<>();
        ApiCalls.fetchCategory(archive.getNextUrl(), next::set);
        Category last = await(next).getResponse();
        assertFalse(last.getMagazines().isEmpty());
        assertNull(last.getNextUrl());

        AtomicReference<ApiResponse<Category>> first = new AtomicReference<>();
        ApiCalls.fetchCategory(archive.getFirstUrl(), first::set);
        assertEquals(archive.getMagazines().size(), await(first).getResponse().getMagazines().size());
    }

    @Test
    public void anIssueComesWithItsPagesAndAnUnknownOneFailsWithAMessage() throws Exception {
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
    public void searchFindsArticlesAndPages() throws Exception {
        AtomicReference<ApiResponse<SearchInMagazineModel>> reply = new AtomicReference<>();
        ApiCalls.searchInMagazine(reply::set, "m1", "turntable");
        SearchInMagazineModel hits = await(reply).getResponse();
        assertEquals("a1", hits.getTextModeArticles().get(0).getId());
        assertEquals(2, hits.getPages().size());
    }

    @Test
    public void aServerThatIsDownGivesAnEmptyMessageSoTheCacheIsUsed() throws Exception {
        String url = ApiClient.baseUrl;
        ApiClient.setBaseUrl("http://127.0.0.1:9/api/v12/");
        try {
            AtomicReference<ApiResponse<Issue>> reply = new AtomicReference<>();
            ApiCalls.fetchIssue(reply::set, "m1", true, true);
            assertFalse(await(reply).isSuccessful());
            assertEquals("", await(reply).getMessage());
        } finally {
            ApiClient.setBaseUrl(url);
        }
    }
}
