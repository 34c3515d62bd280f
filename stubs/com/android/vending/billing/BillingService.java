// Stand-in for Google Play's in-app billing service, which cannot be had here. It answers as for
// a user who pays for nothing: no purchases owned, no product details, and every purchase screen
// ends unpaid (response 1, user cancelled). Only a test's own call to payNextPurchase makes the
// next purchase end paid, with the purchase data and signature the test gives; that purchase is
// then owned until consumed. No app code calls payNextPurchase or reset.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService {

    // Keys of the answers, as Google Play names them.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final BillingService instance = new BillingService();

    private static class Owned {
        final String json;
        final String signature;
        final String sku;
        final String token;

        Owned(String json, String signature) throws JSONException {
            JSONObject data = new JSONObject(json);
            this.json = json;
            this.signature = signature;
            this.sku = data.getString("productId");
            this.token = data.optString("purchaseToken", "");
        }
    }

    private final List<Owned> owned = new ArrayList<>();
    private String nextPurchaseJson;
    private String nextPurchaseSignature;

    private BillingService() {
    }

    /**
     * The service as bound from the app; one for the whole process, so what is owned outlives a
     * helper.
     */
    public static BillingService connect(Context context) {
        return instance;
    }

    /**
     * For tests only: the next purchase screen ends paid with this purchase data and signature.
     */
    public static void payNextPurchase(String purchaseJson, String signature) {
        synchronized (instance) {
            instance.nextPurchaseJson = purchaseJson;
            instance.nextPurchaseSignature = signature;
        }
    }

    /**
     * For tests only: back to owning nothing, with no paid purchase waiting.
     */
    public static void reset() {
        synchronized (instance) {
            instance.owned.clear();
            instance.nextPurchaseJson = null;
            instance.nextPurchaseSignature = null;
        }
    }

    /**
     * Always OK here. Google Play answers 3 (billing unavailable) where in-app billing is not
     * supported.
     */
    public synchronized int isBillingSupported() {
        return OK;
    }

    /**
     * Owned purchases: RESPONSE_CODE, PURCHASE_DATA_LIST and SIGNATURE_LIST.
     */
    public synchronized Bundle getPurchases() {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned purchase : owned) {
            data.add(purchase.json);
            signatures.add(purchase.signature);
        }
        // Google Play's answer also carries INAPP_PURCHASE_ITEM_LIST with the owned skus; this one
        // does not.
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, OK);
        answer.putStringArrayList(PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(SIGNATURE_LIST, signatures);
        return answer;
    }

    /**
     * Product details: RESPONSE_CODE and DETAILS_LIST. The stand-in knows no products, so the
     * list is empty.
     */
    public synchronized Bundle getSkuDetails(ArrayList<String> skus) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, OK);
        answer.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
        return answer;
    }

    /**
     * Runs the purchase screen for sku and returns the data it hands back: RESPONSE_CODE, and on
     * payment PURCHASE_DATA and DATA_SIGNATURE.
     */
    public synchronized Intent purchase(String sku) {
        Intent answer = new Intent();
        for (Owned purchase : owned) {
            if (purchase.sku.equals(sku)) {
                answer.putExtra(RESPONSE_CODE, ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        if (nextPurchaseJson == null) {
            answer.putExtra(RESPONSE_CODE, USER_CANCELED);
            return answer;
        }
        String json = nextPurchaseJson;
        String signature = nextPurchaseSignature;
        nextPurchaseJson = null;
        nextPurchaseSignature = null;
        try {
            owned.add(new Owned(json, signature));
        } catch (JSONException e) {
            // Purchase data without a productId is handed back as it is but cannot be owned.
        }
        answer.putExtra(RESPONSE_CODE, OK);
        answer.putExtra(PURCHASE_DATA, json);
        answer.putExtra(DATA_SIGNATURE, signature);
        return answer;
    }

    /**
     * Shows the purchase screen over the activity; its answer comes back to the activity's
     * onActivityResult on the main thread, as the system delivers it.
     */
    public void launchPurchase(final Activity activity, String sku, final int requestCode) {
        final Intent data = purchase(sku);
        final int resultCode = data.getIntExtra(RESPONSE_CODE, OK) == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public synchronized int consumePurchase(String purchaseToken) {
        Iterator<Owned> it = owned.iterator();
        while (it.hasNext()) {
            if (it.next().token.equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
