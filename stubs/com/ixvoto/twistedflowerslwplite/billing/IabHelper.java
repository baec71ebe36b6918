/*
 * Stand-in for Google Play's in-app billing helper. Google Play's billing service is not rebuilt
 * here: setup succeeds, and the user owns only what is in OWNED, which is empty (nothing outside
 * the tests fills it). So the inventory holds no purchase and a purchase flow finishes with a
 * failure and no Purchase, as for an unpaid user. Results arrive later on the main thread, as
 * they do from the real service.
 */
package com.ixvoto.twistedflowerslwplite.billing;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public static final Set<String> OWNED = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		final Inventory inventory = new Inventory(new HashSet<String>(OWNED));
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
		post(new Runnable() {
			public void run() {
				if (OWNED.contains(sku)) {
					listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku, extraData));
				} else {
					listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "Not paid"), null);
				}
			}
		});
	}

	/** The purchase flow here opens no screen, so no activity result is ever its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void disposeWhenFinished() {
		disposed = true;
	}

	private void post(final Runnable result) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) result.run();
			}
		});
	}
}
