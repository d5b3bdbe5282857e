/*
 * Response codes passed to PurchaseObserver's purchase and restore callbacks.
 */
package com.tormevan.android.DoItTomorrow.purchase.google;

/**
 * Answers of the store to a billing request.
 */
public enum ResponseCode {
	RESULT_OK
}
