/*
 * Stand-in for the store's billing service: a store that sells nothing here. It lists no
 * products, owns nothing, gives no buy intent and consumes nothing, so no purchase is ever paid.
 * The start binds it to the billing intent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle reply = response(RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return reply;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = response(RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return reply;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", code);
		return reply;
	}
}
