package com.tormevan.android.DoItTomorrow.interfaces;

import java.util.TreeSet;

/**
 * Common interface for in-app purchasing implementations.
 */
public interface IPurchase {

    /**
     * Sets the listener that receives purchase and UI updates.
     */
    public void setPurchaseChangeListener(IPurchaseListener listener);

    /**
     * Reports whether billing is available.
     */
    public boolean isBillingSupported();

    /**
     * Sends off a request to purchase the given item.
     *
     * @return whether the request was sent
     */
    public boolean purchaseItem(int widgetId, TreeSet<String> skus);


    /**
     * Restores the current user's purchases.
     */
    public void restoreDatabase();

    /**
     * Lifecycle hooks matching the host's start, destroy and stop.
     */
    public void onStart();

    public void onDestroy();


    public void onStop();
}
