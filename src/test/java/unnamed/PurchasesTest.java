/*
 * Drives purchase flows end to end and checks each outcome in three places: the PurchaseEvent
 * published to observers, the tile's Read and price buttons, and the server's own store reply.
 * `billingOwnsNothing` shows whether bought items were consumed, and the pending-verification
 * store shows receipts still to be verified. Setup resets billing, clears any leftover flow, opens
 * the activity and logs in a fresh guest before registering the recorder, so setup's events are
 * not recorded. `nextEvent` waits for an event after the ones already recorded when it is called,
 * so an event published before that call is skipped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.valnomex.whitelabel.HostTestCase;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.hifimusik.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import unnamed.PurchaseEvent.PurchaseEventState;

/**
 * Purchases as the user makes them on the store screen: a tap on a tile's price or on Subscribe,
 * the billing stand-in as Google Play and the server stand-in verifying receipts. Each test logs
 * in a new guest, so nothing is owned on the server at the start. The screen is tall enough for
 * both categories' tiles.
 */
@Config(qualifiers = "h640dp")
public class PurchasesTest extends HostTestCase {

    private ActivityController<MainActivity_> controller;
    private MainActivity_ activity;
    /**
     * A copy-on-write list lets the test thread read while the observer adds from another thread.
     */
    private final List<PurchaseEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Every notification must carry a PurchaseEvent, or the cast throws.
     */
    private final Observer recorder = (observable, data) -> events.add((PurchaseEvent) data);

    @Before
    public void openStoreAsNewGuest() throws Exception {
        BillingService.reset();
        // The manager outlives the Application; a flow left by another test would block this one.
        PurchaseManager.getInstance().currentFlow = null;
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();

        AtomicReference<JSONObject> guest = new AtomicReference<>();
        ApiCalls.createGuestAccount(guest::set);
        waitFor(() -> guest.get() != null);
        // The guest's uid and token come from the server's reply to the account request.
        LoginManager.getInstance().login(new Account(guest.get().optString("uid"), guest.get().optString("token"), Account.AccountType.Guest));
        // The login clears the store shown so far and fetches the guest's.
        waitFor(() -> StoreFetchManager.getInstance().getStore() != null
                && Stream.of("m1", "m2", "m3", "m4").allMatch(id -> tileButton(id, R.id.issue_purchase_button) != null));
        // Added only after the store is loaded, so events from setup are not recorded.
        PurchaseManager.getInstance().addObserver(recorder);
    }

    @After
    public void closeStore() {
        PurchaseManager.getInstance().deleteObserver(recorder);
        // Takes the activity down through pause, stop and destroy so the next test opens a new
        // one.
        controller.pause().stop().destroy();
    }

    private static String receipt(String sku, String token) throws Exception {
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.0001-" + sku)
                .put("packageName", "com.valnomex.wl.hifimusik")
                .put("productId", sku)
                .put("purchaseTime", 1700000000000L)
                .put("purchaseState", 0);
        // Leaving the token out, as two tests do, gives a purchase the billing service cannot
        // consume.
        if (token != null) json.put("purchaseToken", token);
        return json.toString();
    }

    private View tileButton(String magazineId, int buttonId) {
        // Matches only a view with the given id whose magazine tag is a Magazine with that id;
        // returns null while that tile is not bound.
        return find(activity.findViewById(R.id.store_list), view -> view.getId() == buttonId
                && view.getTag(R.id.magazine_object) instanceof Magazine
                && ((Magazine) view.getTag(R.id.magazine_object)).getId().equals(magazineId));
    }

    /**
     * Depth-first and parent before children, returning the first match or null.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tapPrice(String magazineId) {
        tileButton(magazineId, R.id.issue_purchase_button).performClick();
    }

    /** The tile offers Read and no price. */
    private boolean tileShowsOwned(String magazineId) {
        View read = tileButton(magazineId, R.id.issue_read_button);
        // Expects the tile's Read button to exist, checking its parent's visibility along with the
        // price button being gone.
        return ((View) read.getParent()).getVisibility() == View.VISIBLE
                && tileButton(magazineId, R.id.issue_purchase_button).getVisibility() == View.GONE;
    }

    /**
     * Asks the server directly, so the answer does not depend on the store the app has cached; an
     * unknown id fails the test.
     */
    private static boolean serverSaysOwned(String magazineId) throws Exception {
        AtomicReference<ApiResponse<StoreObject>> store = new AtomicReference<>();
        ApiCalls.fetchStore(store::set);
        waitFor(() -> store.get() != null);
        for (Category category : store.get().getResponse().getCategories()) {
            for (Magazine magazine : category.getMagazines()) {
                if (magazine.getId().equals(magazineId)) return magazine.isOwned();
            }
        }
        throw new AssertionError("no magazine " + magazineId);
    }

    private PurchaseEvent nextEvent() throws Exception {
        int seen = events.size();
        // Waits until the list grows past its size at the call, then returns that first new event.
        waitFor(() -> events.size() > seen);
        return events.get(seen);
    }

    private static boolean billingOwnsNothing() {
        // An empty purchase list means each item bought so far has been consumed.
        return BillingService.connect(null).getPurchases().getStringArrayList(BillingService.PURCHASE_DATA_LIST).isEmpty();
    }

    private static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any MessageDialog still showing counts as a progress dialog left open.
            if (dialog instanceof MessageDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void anUnpaidPurchaseEndsWithTheIssueStillLocked() throws Exception {
        tapPrice("m2");

        // No payment was prepared, so the flow ends with a null state and nothing unlocked.
        assertNull(nextEvent().getState());
        assertFalse(tileShowsOwned("m2"));
        assertFalse(serverSaysOwned("m2"));
        assertNull(PurchaseManager.getInstance().currentFlow);
    }

    @Test
    public void aPaidIssueIsVerifiedConsumedAndShownOwned() throws Exception {
        // Set before the tap so the next purchase screen returns paid with this receipt.
        BillingService.payNextPurchase(receipt("sound.m2", "token-m2"), "signature");
        tapPrice("m2");

        PurchaseEvent event = nextEvent();
        assertEquals(PurchaseEventState.PayedIssueUnlocked, event.getState());
        assertEquals("m2", event.getMagazine().getId());
        assertTrue(tileShowsOwned("m2"));
        // Unlocking m2 leaves m3 locked.
        assertFalse(tileShowsOwned("m3"));
        assertTrue(serverSaysOwned("m2"));
        // After the server verified the receipt, the item was consumed from billing.
        assertTrue(billingOwnsNothing());
        assertFalse(progressShown());
    }

    @Test
    public void aFreeIssueIsUnlockedByTheServerWithoutGooglePlay() throws Exception {
        // No payment is prepared, so this unlock cannot come from billing.
        tapPrice("m1");

        assertEquals(PurchaseEventState.FreeIssueUnlocked, nextEvent().getState());
        assertTrue(tileShowsOwned("m1"));
        assertTrue(serverSaysOwned("m1"));
        assertFalse(progressShown());
    }

    @Test
    public void aSubscriptionUnlocksEveryIssue() throws Exception {
        BillingService.payNextPurchase(receipt("sound.sub12", "token-sub"), "signature");
        // The Subscribe button is found by its text, as it carries no magazine tag.
        find(activity.findViewById(R.id.store_list),
                view -> view instanceof TextView && "Subscribe".contentEquals(((TextView) view).getText())).performClick();

        assertEquals(PurchaseEventState.PayedSubscriptionUnlocked, nextEvent().getState());
        // The store screen fetches the store again, where the server shows every issue owned.
        waitFor(() -> tileButton("m4", R.id.issue_read_button) != null && tileShowsOwned("m4"));
        assertTrue(tileShowsOwned("m2"));
        assertTrue(billingOwnsNothing());
    }

    @Test
    public void aReceiptTheServerCouldNotVerifyIsKeptAndVerifiedLater() throws Exception {
        BillingService.payNextPurchase(receipt("sound.m2", "token-m2"), "signature");
        tapPrice("m2");
        // Google Play's answer is on its way to the flow; the server goes out of reach before the
        // receipt is sent to it.
        long end = System.currentTimeMillis() + 20000;
        // Pumps main-looper tasks one at a time until billing holds the purchase, sleeping 5 ms
        // when idle so background threads progress, and fails after 20 seconds.
        while (billingOwnsNothing()) {
            assertTrue("no purchase screen", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        String url = ApiClient.baseUrl;
        // Points API calls at a local address so the verification request fails.
        ApiClient.setBaseUrl("http://127.0.0.1:9/api/v12/");
        try {
            assertNull(nextEvent().getState());
        } finally {
            // Restored in finally so a failed assertion does not leave later calls unreachable.
            ApiClient.setBaseUrl(url);
        }
        // The unverified receipt is kept as exactly one pending verification.
        assertEquals(1, PendingVerificationStore.getPendingVerifications().size());
        assertFalse(serverSaysOwned("m2"));

        PurchaseManager.getInstance().resumePendingVerifications(activity);

        // Resuming verifies the kept receipt, empties the pending store and consumes the item.
        assertEquals(PurchaseEventState.PendingProductsUnlocked, nextEvent().getState());
        assertTrue(PendingVerificationStore.getPendingVerifications().isEmpty());
        assertTrue(billingOwnsNothing());
        assertTrue(serverSaysOwned("m2"));
        waitFor(() -> tileButton("m2", R.id.issue_read_button) != null && tileShowsOwned("m2"));
    }

    @Test
    public void aVerifiedPurchaseThatCannotBeConsumedEndsTheFlowAndUnlocksTheIssueOnTheNextTap() throws Exception {
        // Without a purchase token Google Play cannot consume the item.
        BillingService.payNextPurchase(receipt("sound.m2", null), "signature");
        tapPrice("m2");

        assertNull(nextEvent().getState());
        assertNull(PurchaseManager.getInstance().currentFlow);
        // The verified purchase is kept as pending under the magazine's id.
        assertEquals("m2", PendingVerificationStore.getPendingVerifications().get(0).getProductId());

        // The second tap unlocks from the pending entry; no payment is prepared for it.
        tapPrice("m2");

        PurchaseEvent event = nextEvent();
        assertEquals(PurchaseEventState.PendingIssueUnlocked, event.getState());
        assertEquals("m2", event.getMagazine().getId());
        assertTrue(PendingVerificationStore.getPendingVerifications().isEmpty());
        assertTrue(tileShowsOwned("m2"));
    }

    @Test
    public void anOwnedItemThatCannotBeConsumedIsNotBoughtAgain() throws Exception {
        // Google Play holds an earlier purchase of m3 that has no token.
        BillingService.payNextPurchase(receipt("sound.m3", null), "signature");
        // Buying directly through billing leaves m3 owned before the tap.
        BillingService.connect(null).purchase("sound.m3");
        tapPrice("m3");

        assertNull(nextEvent().getState());
        // Had the flow gone on to buy, it would now be paid and the server would unlock m3.
        BillingService.reset();
        BillingService.payNextPurchase(receipt("sound.m3", "token-m3"), "signature");
        long end = System.currentTimeMillis() + 3000;
        // Used as a three-second pause to give such a flow time to reach the server.
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(serverSaysOwned("m3"));
        assertFalse(tileShowsOwned("m3"));
    }
}
