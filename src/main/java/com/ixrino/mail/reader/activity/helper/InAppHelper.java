package com.ixrino.mail.reader.activity.helper;

import android.app.Activity;

import com.ixrino.inapp.Purchase;
import com.ixrino.mail.reader.util.ReaderUtils;

/**
 * Billing details for MainActivity: the store's public key and the developer payload that ties a
 * purchase to the user's first added account.
 */
public class InAppHelper {

	/**
	 * Placeholder: the real key comes from the store's developer console.
	 */
	private static final String PUBLIC_64_KEY = "PUBLIC_KEY_PLACEHOLDER";

	private final Activity activity;

	public InAppHelper(Activity activity) {
		this.activity = activity;
	}

	public String getPublic64Key() {
		return PUBLIC_64_KEY;
	}

	/**
	 * The first added account, or an empty string while none is set.
	 */
	public String getPayload() {
		String[] accounts = ReaderUtils.getAccounts(activity.getBaseContext());
		return (accounts != null && accounts.length > 0) ? accounts[0] : "";
	}

	public boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = getPayload();
		return !payload.isEmpty() && payload.equals(purchase.getDeveloperPayload());
	}
}
