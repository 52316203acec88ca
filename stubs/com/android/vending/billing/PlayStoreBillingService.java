// Stand-in for the Play Store's in-app billing service: the binder that a bind to
// com.android.vending.billing.InAppBillingService.BIND gets. It answers unpaid: billing is
// supported, its catalogue gives the SKU details of six gem packs, nothing is owned, a buy is not
// paid and a consume answers OK. What it is handed goes to android.util.Log.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	static final String TAG = PlayStoreBillingService.class.getSimpleName();
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final String SKU_PREFIX = "com.valtavik.gp.gdlotus.gempack";
	static final String[] PRICES = {"0.99", "1.99", "4.99", "9.99", "19.99", "49.99"};
	static final int[] GEMS = {100, 220, 600, 1300, 2800, 7500};

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		Log.i(TAG, "getSkuDetails " + skus);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String json = catalogue(sku);
			if (json != null) {
				details.add(json);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** The SKU details of a gem pack, or null for a SKU that is not in the catalogue. */
	static String catalogue(String sku) {
		if (!sku.startsWith(SKU_PREFIX)) {
			return null;
		}
		int pack;
		try {
			pack = Integer.parseInt(sku.substring(SKU_PREFIX.length()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (pack < 1 || pack > PRICES.length) {
			return null;
		}
		try {
			return new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price", "$" + PRICES[pack - 1]).put("price_currency_code", "USD")
					.put("title", GEMS[pack - 1] + " Gems")
					.put("description", "A pack of " + GEMS[pack - 1] + " gems").toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent " + sku + " payload " + developerPayload + ": not paid");
		return response(catalogue(sku) == null ? RESULT_ITEM_UNAVAILABLE : RESULT_USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Log.i(TAG, "getPurchases " + type);
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Log.i(TAG, "consumePurchase " + purchaseToken);
		return RESULT_OK;
	}

	protected static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
