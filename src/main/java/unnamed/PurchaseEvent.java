package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;

/**
 * Event posted to PurchaseManager observers; state is null for error outcomes, and magazine is set
 * only for issue-related states.
 */
public class PurchaseEvent {

    /**
     * Outcome kinds reported to the UI; Pending states come from resumed verifications, not the
     * current request.
     */
    public enum PurchaseEventState {
        /**
         * Payed product is successfully unlocked
         * This means that a payed magazine was bought
         */
        PayedIssueUnlocked,
        /**
         * A free product was successfully unlocked
         */
        FreeIssueUnlocked,
        /**
         * The pending product was successfully unlocked
         */
        PendingIssueUnlocked,
        /**
         * The product is already unlocked
         */
        IssueAlreadyUnlocked,
        /**
         * Subscription up to date
         */
        PayedSubscriptionUnlocked,
        /**
         * The pending Subscription was unlocked
         */
        PendingSubscriptionUnlocked,
        /**
         * Pending products have been unlocked
         */
        PendingProductsUnlocked
    }

    private PurchaseEventState state;
    private Magazine magazine;

    public PurchaseEvent(PurchaseEventState state) {
        this.state = state;
        magazine = null;
    }

    public PurchaseEvent(PurchaseEventState state, Magazine magazine) {
        this.state = state;
        this.magazine = magazine;
    }

    public PurchaseEventState getState() {
        return state;
    }

    public Magazine getMagazine() {
        return magazine;
    }
}
