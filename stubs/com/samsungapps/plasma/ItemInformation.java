/*
 * Holds an item's id, price and currency details exactly as the constructor got them.
 */
package com.samsungapps.plasma;

/**
 * Stand-in for Samsung's description of an item on sale (see Plasma).
 */
public class ItemInformation {
	private final String mItemId;
	private final double mItemPrice;
	private final String mCurrencyUnit;
	private final boolean mCurrencyUnitPrecedes;
	private final boolean mCurrencyUnitHasPenny;

	public ItemInformation(String itemId, double itemPrice, String currencyUnit,
			boolean currencyUnitPrecedes, boolean currencyUnitHasPenny) {
		mItemId = itemId;
		mItemPrice = itemPrice;
		mCurrencyUnit = currencyUnit;
		mCurrencyUnitPrecedes = currencyUnitPrecedes;
		mCurrencyUnitHasPenny = currencyUnitHasPenny;
	}

	public String getItemId() {
		return mItemId;
	}

	public double getItemPrice() {
		return mItemPrice;
	}

	public String getCurrencyUnit() {
		return mCurrencyUnit;
	}

	public boolean getCurrencyUnitPrecedes() {
		return mCurrencyUnitPrecedes;
	}

	public boolean getCurrencyUnitHasPenny() {
		return mCurrencyUnitHasPenny;
	}
}
