package unnamed;

import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.wl.hifimusik.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observable class to run purchases and resume pending purchase verifications.
 *
 * Posts {@link PurchaseEvent} when the results are available.
 */
public class PurchaseManager extends Observable {

    /**
     * Lazily created singleton; getInstance has no synchronization, so first use is expected from
     * one thread.
     */
    private static PurchaseManager instance = null;
    private static String TAG = "abj";

    /**
     * Returns the one and only instance.
     *
     * @return A reference to the instance.
     */
    public static PurchaseManager getInstance() {
        // Two threads racing here could each create an instance.
        if (PurchaseManager.instance == null) {
            PurchaseManager.instance = new PurchaseManager();
        }

        return PurchaseManager.instance;
    }

    /**
     * At most one flow runs at a time; every flow clears this in onFlowFinished, and the public
     * entry points return early while it is set.
     */
    FlowObserver currentFlow;

    private PurchaseManager() {
    }

    /**
     * Display progress message to the user
     *
     * @param messageId R.string to display.  Leave this null to remove.
     */
    private void showProgressMessage(Integer messageId) {
        // No current activity means no message is shown and the call is silently skipped.
        BaseActivity a = MainApplication.getCurrentActivity();
        if (a != null) {
            a.showMessage(null, messageId == null ? null : a.getString(messageId));
        }
    }

    private void showErrorMessage(Integer errorMessageId) {
        BaseActivity a = MainApplication.getCurrentActivity();
        if (a != null) a.showMessage(errorMessageId);
    }

    /**
     * Dismisses the dialog shown on the current activity, if there is one.
     */
    private void hideProgress() {
        BaseActivity a = MainApplication.getCurrentActivity();
        if (a != null) a.dismissDialog();
    }

    /**
     * Try to resume any pending purchase verifications
     *
     * @param activity The current active Activity.  Used to bind UI elements to the purchase flow.
     */
    public void resumePendingVerifications(BaseActivity activity) {
        // Check we don't already have a current flow
        if (currentFlow != null) return;

        // Init resume pending verifications flow
        currentFlow = new FlowObserver() {
            // Clearing currentFlow first lets an observer start a new flow from inside
            // notifyObservers.
            @Override
            void onFlowFinished(PurchaseEvent event) {
                currentFlow = null;
                // A null event means nothing to report, so observers are not notified.
                if (event != null) {
                    setChanged();
                    notifyObservers(event);
                }
            }
        };

        // Start flow
        if (activity == null) activity = MainApplication.getCurrentActivity();
        // Without an activity the flow is dropped so later calls are not blocked.
        if (activity != null) currentFlow.start(activity);
        else currentFlow = null;
    }

    /**
     * Purchase a {@link Magazine}
     *
     * @param magazine Magazine to purchase
     */
    public void purchaseMagazine(Magazine magazine) {
        // A second request while a flow is active is ignored, not queued.
        if (currentFlow != null) return; // Stop simultaneous purchase requests

        // Init purchase magazine flow
        currentFlow = new FlowObserver(magazine) {
            @Override
            void onFlowFinished(PurchaseEvent event) {
                currentFlow = null;
                if (event != null) {
                    setChanged();
                    notifyObservers(event);
                }
            }
        };

        // Start flow
        BaseActivity a = MainApplication.getCurrentActivity();
        // Without an activity the flow is dropped so the next purchase attempt is not blocked.
        if (a != null) currentFlow.start(a);
        else currentFlow = null;
    }

    /**
     * Purchase a {@link Subscription}
     *
     * @param subscription Subscription to purchase
     */
    public void purchaseSubscription(Subscription subscription) {
        // A second request while a flow is active is ignored, not queued.
        if (currentFlow != null) return; // Stop simultaneous purchase requests

        // Init purchase subscription flow
        currentFlow = new FlowObserver(subscription) {
            @Override
            void onFlowFinished(PurchaseEvent event) {
                currentFlow = null;
                if (event != null) {
                    setChanged();
                    notifyObservers(event);
                }
            }
        };

        // Start flow
        BaseActivity a = MainApplication.getCurrentActivity();
        // Without an activity the flow is dropped so the next purchase attempt is not blocked.
        if (a != null) currentFlow.start(a);
        else currentFlow = null;
    }

    /**
     * Handle purchase dialog
     * @see {@link com.valnomex.whitelabel.BaseActivity#onActivityResult(int, int, Intent)}
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true only if the active flow's verifier consumed the result; false when no flow
        // is running.
        return currentFlow != null && currentFlow.handleActivityResult(requestCode, resultCode, data);
    }


    public void reset() {

    }

    /**
     * Observer for a {@link PurchaseFlow} for Google Play
     */
    abstract class FlowObserver implements Observer {
        /**
         * Exactly one of magazine and subscription is set for a purchase flow; both null means
         * resume-only.
         */
        private final boolean isSubscription;
        private final Magazine magazine;
        private final Subscription subscription;
        private PurchaseFlow verifier;

        FlowObserver() {
            magazine = null;
            subscription = null;
            isSubscription = false;
        }

        /**
         * Purchase {@link Magazine}
         * @param magazine {@link Magazine} to purchase
         */
        private FlowObserver(Magazine magazine) {
            this.magazine = magazine;
            subscription = null;
            isSubscription = false;
        }

        /**
         * Purchase {@link Subscription}
         * @param subscription {@link Subscription} to purchase
         */
        private FlowObserver(Subscription subscription) {
            magazine = null;
            this.subscription = subscription;
            isSubscription = true;
        }

        /**
         * Stop listening for updates on this observer
         */
        private void cancelVerifier() {
            if (verifier != null) {
                verifier.deleteObserver(this);
                verifier = null;
            }
        }

        /**
         * Every exit path calls onFlowFinished or leaves a launched verifier, so currentFlow is
         * always eventually released.
         */
        private void start(BaseActivity activity) {
            if (verifier != null) {
                // A purchase is already in progress
                onFlowFinished(null);
                return;
            }

            if (activity == null) {
                onFlowFinished(null);
                return;
            }

            // Owned and free magazines finish without Google Play; only paid, unowned ones reach a
            // PurchaseFlow.
            if (magazine != null) {
                if (magazine.isOwned()) {
                    // The Magazine is already unlocked
                    onFlowFinished(new PurchaseEvent(PurchaseEvent.PurchaseEventState.IssueAlreadyUnlocked, magazine));
                    return;
                } else if (magazine.isFree()) {
                    // The Magazine is free
                    unlockFreeMagazine(magazine);
                    return;
                }

                // Check if there's pending verifications before trying to purchase
                List<PendingVerification> pendingVerifications = PendingVerificationStore.getPendingVerifications();
                // Pending verifications are resumed instead of the requested purchase, so the user
                // must request the purchase again afterwards.
                if (pendingVerifications != null && !pendingVerifications.isEmpty()) {
                    verifier = new PurchaseFlow(pendingVerifications);
                    verifier.addObserver(this);
                    if (verifier.launch(activity)) {
                        activity.showMessage(null, activity.getString(R.string.unlocking_pending_verifications_message));
                    } else {
                        onFlowFinished(null);
                    }
                    return;
                }

                verifier = new PurchaseFlow(magazine);
                verifier.addObserver(this);
                if (verifier.launch(activity)) {
                    activity.showMessage(null, activity.getString(R.string.preparing_purchase));
                    return;
                }
            } else if (subscription == null) {
                // Resume-only flow: with nothing pending it finishes at once with no event.
                List<PendingVerification> pendingVerifications = PendingVerificationStore.getPendingVerifications();
                if (pendingVerifications == null || pendingVerifications.isEmpty()) {
                    onFlowFinished(null);
                    return;
                }
                verifier = new PurchaseFlow(pendingVerifications);
                verifier.addObserver(this);
                // On launch failure this falls through to the final onFlowFinished(null).
                if (verifier.launch(activity)) return;
            } else {
                // Check if there's pending verifications before trying to purchase
                List<PendingVerification> pendingVerifications = PendingVerificationStore.getPendingVerifications();
                if (pendingVerifications != null && !pendingVerifications.isEmpty()) {
                    verifier = new PurchaseFlow(pendingVerifications);
                    verifier.addObserver(this);
                    if (verifier.launch(activity)) {
                        activity.showMessage(null, activity.getString(R.string.unlocking_pending_verifications_message));
                    } else {
                        onFlowFinished(null);
                    }
                    return;
                }
                verifier = new PurchaseFlow(subscription);
                verifier.addObserver(this);
                if (verifier.launch(activity)) {
                    activity.showMessage(null, activity.getString(R.string.preparing_purchase));
                    return;
                }
            }

            // Reached only when a PurchaseFlow failed to launch.
            onFlowFinished(null);
        }

        /**
         * Unlocks a free magazine
         *
         * @param magazine Magazine which is free
         */
        private void unlockFreeMagazine(final Magazine magazine) {

            // Show message
            showProgressMessage(R.string.unlocking_issue);

            // Tell the server that the user is unlocking a free issue
            ApiCalls.unlockFreeIssue(new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        hideProgress();
                        PurchaseEvent event = null;
                        // Unboxing: a null result from the API call would throw here.
                        if (result) {

                            // Send analytics
                            GoogleAnalyticsManager.getInstance().sendHitToAllTrackers(new HitBuilders.EventBuilder("Unlocked Magazine", "Free")
                                    .setLabel(magazine.getName())
                                    .build());

                            event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.FreeIssueUnlocked, magazine);
                        } else {
                            showErrorMessage(R.string.alert_purchase_failed_to_unlock_product);
                        }
                        // Runs on both success and failure, so the flow is always released; a null
                        // event posts nothing.
                        onFlowFinished(event);
                    }
                }, magazine.getProductId());
        }

        /**
         * False when no verifier exists, letting the activity handle the result itself.
         */
        private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return verifier != null && verifier.handleActivityResult(requestCode, resultCode, data);
        }

        /**
         * Called when the flow has finished
         *
         * @param event Resulting event, or null when nothing is to be posted
         */
        abstract void onFlowFinished(PurchaseEvent event);

        @Override
        public void update(Observable observable, Object data) {
            // Other notification payloads are ignored and keep the flow open.
            if (data instanceof PurchaseResult) {
                PurchaseResult result = (PurchaseResult) data;
                Logger.logDebug(TAG, "Update message received: " + result.getState().name());
                PurchaseEvent event = null;

                // Intermediate states return without finishing; every other state ends the flow
                // below.
                switch (result.getState()) {
                    case ContactedGooglePlay:
                    case AboutToVerifyProduct:
                        // Still processing purchase
                        showProgressMessage(null);
                        return;
                    case PendingProductsUnlocked:
                        // Previous transaction was just unlocked
                        hideProgress();
                        if (isSubscription) {
                            event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.PendingSubscriptionUnlocked);
                        } else {
                            // A pending purchase counts as this magazine only when its stored id
                            // equals the magazine's id; otherwise a generic pending event
                            // is posted.
                            List<PendingVerification> purchases = result.getPurchases();
                            boolean purchaseMagazine = false;
                            if (purchases != null && !purchases.isEmpty() && magazine != null && magazine.getId() != null) {
                                for (PendingVerification purchase : purchases) {
                                    if (purchase != null && magazine.getId().equals(purchase.getProductId())) {
                                        purchaseMagazine = true;
                                        break;
                                    }
                                }
                            }

                            if (purchaseMagazine) event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.PendingIssueUnlocked, magazine);
                            else event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.PendingProductsUnlocked);
                        }
                        break;
                    case ProductBought:
                        showProgressMessage(null);
                        if (isSubscription) {
                            hideProgress();
                            event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.PayedSubscriptionUnlocked);
                        } else {
                            hideProgress();
                            event = new PurchaseEvent(PurchaseEvent.PurchaseEventState.PayedIssueUnlocked, magazine);
                        }
                        break;
                    case ErrorAlreadyOwned:
                        hideProgress();
                        showErrorMessage(R.string.alert_already_subscribed);
                        // Error outcomes post an event with a null state rather than null, so
                        // observers are still notified.
                        event = new PurchaseEvent(null);
                        break;
                    case ErrorCanceled:
                        hideProgress();
                        event = new PurchaseEvent(null);
                        break;
                    case ErrorInvalidNonce:
                    case ErrorNetwork:
                        hideProgress();
                        showErrorMessage(R.string.alert_purchase_no_internet_connection);
                        event = new PurchaseEvent(null);
                        break;
                    case ErrorSetup:
                    case ErrorGooglePlay:
                        hideProgress();
                        showErrorMessage(R.string.alert_purchase_failed_by_google_play);
                        event = new PurchaseEvent(null);
                        break;
                    case ErrorVerification:
                        hideProgress();
                        showErrorMessage(R.string.alert_purchase_failed_to_unlock_product);
                        event = new PurchaseEvent(null);
                        break;
                    case ErrorInvalidPurchase:
                    // Falls through into default, so these also get a null-state event.
                    case ErrorUnknown:
                        hideProgress();
                        showErrorMessage(R.string.alert_unexpected_error);
                    default:
                        event = new PurchaseEvent(null);
                        break;
                }

                // Propagate event which will handle post purchase UI
                onFlowFinished(event);
                cancelVerifier();
            }
        }
    }
}
