/*
 * Purchase outcomes; valueOf(int) maps an ordinal back to a constant, and any out-of-range index,
 * such as -1 or 3, yields CANCELED.
 */
package com.tormevan.android.DoItTomorrow.purchase.common;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseState valueOf(int ordinal) {
        PurchaseState[] values = PurchaseState.values();
        return ordinal >= 0 && ordinal < values.length
                ? values[ordinal]
                : CANCELED;
    }
}
