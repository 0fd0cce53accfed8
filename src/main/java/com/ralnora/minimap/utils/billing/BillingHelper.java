/*
 * Wraps BillingStore's static calls behind listener-based methods. Each public method first fails
 * with IllegalStateException once dispose has run, then calls the store and invokes its listener
 * before returning, including the ones named Async. Outcomes are BillingResult objects built from
 * the four codes below, with 0 as success.
 */
package com.ralnora.minimap.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingStore;

/**
 * The app's client of the store's billing service. Listeners are called on the calling thread.
 */
public class BillingHelper {
	/**
	 * Only these response codes are produced; BillingResult counts only 0 as success.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final String base64PublicKey;
	private boolean disposed;

	public interface OnSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface OnInventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	public BillingHelper(Context context, String base64PublicKey) {
		this.base64PublicKey = base64PublicKey;
	}

	public void startSetup(OnSetupFinishedListener listener) {
		checkNotDisposed();
		if (BillingStore.isBillingSupported()) {
			listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful"));
		} else {
			listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable"));
		}
	}

	public void queryInventoryAsync(OnInventoryListener listener) {
		checkNotDisposed();
		// Always reported as OK; the Inventory is built from the store's owned map of sku to
		// payload.
		listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refreshed"), new Inventory(BillingStore.getOwned()));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener, String developerPayload) {
		checkNotDisposed();
		// A refused buy is reported as a user cancel with a null Purchase, so listeners must check
		// the result before using the Purchase.
		if (BillingStore.buy(sku, developerPayload)) {
			listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Purchase successful"), new Purchase(sku, developerPayload));
		} else {
			listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "User canceled"), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		// A failed consume is reported as item not owned; the purchase is passed back either way.
		if (BillingStore.consume(purchase.getSku())) {
			listener.onConsumeFinished(purchase, new BillingResult(RESULT_OK, "Consumed " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new BillingResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
		}
	}

	/** Ends the helper; later calls fail with IllegalStateException. */
	public void dispose() {
		// One-way: nothing clears the flag.
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("BillingHelper was disposed");
	}
}
