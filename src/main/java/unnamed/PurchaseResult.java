package unnamed;

import java.util.List;

/**
 * Holder class for describing results of a purchase and verification on Google Play.
 * This intentionally also contains resolution states.
 */
public class PurchaseResult {

    /**
     * Progress and resolution states reported by a purchase flow; the Error states end a flow, the
     * others may be intermediate.
     */
    public enum PurchaseResultState {
        /**
         * Purchase was successful on Google Play
         */
        ProductBought,
        /**
         * Application has resumed verifying pending purchases
         */
        PendingProductsUnlocked,
        /**
         * Contacted Google Play to launch the purchase
         */
        ContactedGooglePlay,
        /**
         * About to verify the purchased product
         */
        AboutToVerifyProduct,
        /**
         * Generic error, does not need be more elaborated
         */
        ErrorUnknown,
        /**
         * Google Play resolution state, product is already owned
         */
        ErrorAlreadyOwned,
        /**
         * Error, such as when there is no connectivity, connection issues, etc.
         *
         * Should inform user, reset purchase manager
         */
        ErrorNetwork,
        /**
         * Shouldn't display a message, user should be aware they hit the back button much earlier on
         *
         * Should reset purchase manager
         */
        ErrorCanceled,
        /**
         * When orders fail the processing steps
         *
         * Should inform user, reset purchase manager
         */
        ErrorInvalidPurchase,
        /**
         * Application should inform user that a verification error has occurred.
         *
         * Should inform user, reset purchase manager
         */
        ErrorVerification,
        /**
         * Application wasn't able to communicate securely with Google Play
         *
         * Should inform user, reset purchase manager
         */
        ErrorSetup,
        /**
         * Application doesn't have connectivity to the verification endpoint
         *
         * Should inform user, reset purchase manager
         */
        ErrorInvalidNonce,
        /**
         * Rare
         *
         * Should inform user, reset purchase manager
         */
        ErrorGooglePlay
    }

    /**
     * Never null for either constructor; purchases is only set by the list constructor.
     */
    private final PurchaseResultState state;
    private final List<PendingVerification> purchases;

    /**
     * Single-state result; getPurchases returns null for results built this way.
     */
    public PurchaseResult(PurchaseResultState state) {
        this.state = state;
        this.purchases = null;
    }

    /**
     * Result for resumed verifications, so the state is always PendingProductsUnlocked and
     * purchases is the given list, possibly null or empty.
     */
    public PurchaseResult(List<PendingVerification> purchases) {
        this.state = PurchaseResultState.PendingProductsUnlocked;
        this.purchases = purchases;
    }

    /**
     * Retrieve state of the purchase
     *
     * @return State of the purchase
     */
    public PurchaseResultState getState() {
        return state;
    }

    public List<PendingVerification> getPurchases() {
        return purchases;
    }
}
