/*
 * Defines three purchase states and a lookup from an int index that falls back to CANCELED.
 */
package com.valnomex.whitelabel.managers.inappbilling.util;

public class Constants {
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // An index outside 0 to 2, such as -1 or 3, gives CANCELED instead of throwing.
            return ((index >= 0) && (index < values.length)) ? values[index] : CANCELED;
        }
    }
}
