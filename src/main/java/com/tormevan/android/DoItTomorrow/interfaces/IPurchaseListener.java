package com.tormevan.android.DoItTomorrow.interfaces;

import java.util.List;
import java.util.Map;

/**
 * A listener for purchase state and UI updates.
 *
 */
public interface IPurchaseListener {
    /**
     * Updates the UI to reflect the purchased packs.
     */
    public void reloadUI(List<String> packIds);


    /**
     * Switches the purchase button on or off.
     */
    public void toggleButton(boolean on);

    /**
     * Ids of the dialogs.
     */
    static final int DIALOG_CANNOT_CONNECT_ID = 1;
    /**
     * Dialog ids must stay distinct from each other.
     */
    static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * Receives a map from widget id to price string.
     */
    void updatePrices(Map<String, String> map);
}
