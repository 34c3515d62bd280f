/*
 * Wraps a BillingService connection so callers can set it up, open a purchase screen, read owned
 * items and product details, and consume purchases, turning non-OK response codes into IabResult
 * values or IabException. startSetup must succeed before any other call: checkSetUp returns the
 * stored service or throws IllegalStateException, and after dispose it always throws.
 * launchPurchaseFlow stores a request code and listener that handleActivityResult later matches
 * and clears, so one purchase is tracked at a time. Each async method reads the service on the
 * calling thread, runs the matching blocking private method on a new thread, and posts the outcome
 * through mainHandler.
 */
package com.valnomex.whitelabel.managers.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The app's helper between PurchaseFlow and the store's billing service: setup, the purchase
 * screen, inventory queries and consumption. The async calls work on a background thread and
 * call their listener on the main thread. Receipts are not checked here; the server does that.
 */
public class IabHelper {

    /**
     * Codes placed in IabResult: OK is success, BAD_RESPONSE marks missing or malformed data from
     * the service or purchase screen, and USER_CANCELLED marks a purchase screen that ended
     * without RESULT_OK.
     */
    private static final int OK = 0;
    private static final int BAD_RESPONSE = -1002;
    private static final int USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Bound to the main looper, so async results reach the main thread whichever thread created
     * the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until startSetup gets OK from isBillingSupported, and is cleared again by
     * dispose; checkSetUp depends on this.
     */
    private BillingService service;
    private boolean disposed;

    /**
     * Only one purchase is pending at a time: a second launchPurchaseFlow overwrites both fields,
     * and the first listener is then never called.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context;
    }

    /**
     * Connects to the billing service; the listener is called before this returns.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) throw new IllegalStateException("IabHelper was disposed");

        BillingService connected = BillingService.connect(context);
        int response = connected.isBillingSupported();
        // On failure service stays null, so later calls throw "not set up" instead of using the
        // unsupported connection.
        if (response != OK) {
            listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported"));
            return;
        }
        service = connected;
        listener.onIabSetupFinished(new IabResult(OK, "Setup successful"));
    }

    /**
     * Opens the store's purchase screen for sku. Its answer comes back through
     * handleActivityResult with this request code, which calls the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
        // Checked before the fields are written, so a call that throws leaves any pending purchase
        // untouched.
        BillingService billing = checkSetUp();

        purchaseRequestCode = requestCode;
        purchaseListener = listener;

        // The answer reaches handleActivityResult through the activity's onActivityResult.
        billing.launchPurchase(activity, sku, requestCode);
    }

    /**
     * Returns true when the result belongs to the purchase screen this helper opened; the
     * purchase listener is then called once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving after the listener was used or disposed,
        // are left to the caller.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;

        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a second delivery of the same result returns false
        // instead of reporting twice.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "No data from the purchase screen"), null);
            return true;
        }

        // Checks run in order: missing intent, response code (OK when the extra is absent),
        // activity result, then purchase data. A non-OK response code wins even with RESULT_OK;
        // RESULT_CANCELED without a response code gives USER_CANCELLED.
        int response = data.getIntExtra(BillingService.RESPONSE_CODE, OK);
        if (response != OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "Purchase cancelled"), null);
            return true;
        }

        String json = data.getStringExtra(BillingService.PURCHASE_DATA);
        String signature = data.getStringExtra(BillingService.DATA_SIGNATURE);
        if (json == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Purchase data or signature missing"), null);
            return true;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(json, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "Purchase data is not valid JSON"), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(OK, "Purchase successful"), purchase);
        return true;
    }

    /**
     * Owned purchases, and with querySkuDetails the details of the owned SKUs and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return queryInventory(checkSetUp(), querySkuDetails, moreSkus);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Read here rather than in the worker, so checkSetUp's IllegalStateException reaches the
        // caller; a later dispose does not stop the worker, which keeps the captured service and
        // still posts to the listener.
        final BillingService billing = checkSetUp();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(OK, "Inventory refresh successful");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(billing, querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure inventory is null, so the listener has to check the result
                        // before reading inv.
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    public void consume(Purchase purchase) throws IabException {
        consume(checkSetUp(), purchase);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // As in queryInventoryAsync, the service is fixed before the thread starts and the
        // listener is called even after dispose.
        final BillingService billing = checkSetUp();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result when consume throws.
                IabResult result = new IabResult(OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(billing, purchase);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Drops the service connection; a waiting purchase listener is not called, and later calls
     * throw IllegalStateException.
     */
    public void dispose() {
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    private BillingService checkSetUp() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed");
        if (service == null) throw new IllegalStateException("IabHelper is not set up");
        return service;
    }

    private Inventory queryInventory(BillingService billing, boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Bundle owned = billing.getPurchases();
        // A missing response code counts as BAD_RESPONSE here, unlike handleActivityResult where
        // it defaults to OK.
        int response = owned.getInt(BillingService.RESPONSE_CODE, BAD_RESPONSE);
        if (response != OK) throw new IabException(response, "Querying owned items failed");

        ArrayList<String> data = owned.getStringArrayList(BillingService.PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(BillingService.SIGNATURE_LIST);
        // Purchase data and signatures are paired by index, so lists of different length cannot be
        // matched and are rejected.
        if (data == null || signatures == null || data.size() != signatures.size()) {
            throw new IabException(BAD_RESPONSE, "Owned items answer is incomplete");
        }

        Inventory inventory = new Inventory();
        ArrayList<String> skus = new ArrayList<>();
        try {
            // One malformed entry fails the whole query; no partial inventory is returned.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
        } catch (JSONException e) {
            throw new IabException(BAD_RESPONSE, "Owned item data is not valid JSON");
        }

        if (!querySkuDetails) return inventory;

        // skus already holds the owned SKUs; extra ones are added without duplicates. For example,
        // owned [a] with moreSkus [a, b] asks details for [a, b].
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // With nothing owned and no extra SKUs the service is not asked for details, and the
        // inventory has purchases only.
        if (skus.isEmpty()) return inventory;

        Bundle details = billing.getSkuDetails(skus);
        response = details.getInt(BillingService.RESPONSE_CODE, BAD_RESPONSE);
        if (response != OK) throw new IabException(response, "Querying product details failed");

        ArrayList<String> detailsList = details.getStringArrayList(BillingService.DETAILS_LIST);
        // A missing details list fails the query even though the response code was OK.
        if (detailsList == null) throw new IabException(BAD_RESPONSE, "Product details answer is incomplete");
        try {
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        } catch (JSONException e) {
            throw new IabException(BAD_RESPONSE, "Product details are not valid JSON");
        }
        return inventory;
    }

    private void consume(BillingService billing, Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // Without a token there is nothing to send, so the service is not contacted.
        if (token == null || token.isEmpty()) {
            throw new IabException(BAD_RESPONSE, "Purchase of sku " + purchase.getSku() + " has no token");
        }
        int response = billing.consumePurchase(token);
        if (response != OK) throw new IabException(response, "Error consuming sku " + purchase.getSku());
    }
}
