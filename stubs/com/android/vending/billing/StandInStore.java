/*
 * Stand-in for the store's billing service, for the start and the tests: it supports in-app billing
 * and answers unpaid. It owns only what a test's own call to own() marks owned, and lists it with no
 * signature, as it holds no store key. Consume removes an owned purchase by its token.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

	/** The calls received, in order: "buy SKU PAYLOAD", "getPurchases", "consume TOKEN". */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** Purchase data of the owned products, by purchase token. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	/** Marks the product owned, with the purchase token "token-SKU". */
	public synchronized void own(String sku) throws JSONException {
		owned.put("token-" + sku, new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		calls.add("buy " + sku + " " + developerPayload);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", USER_CANCELED);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		calls.add("getPurchases");
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "")));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		calls.add("consume " + purchaseToken);
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}
