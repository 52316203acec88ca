// Stand-in for the Kochava tracker SDK: what it is handed goes to android.util.Log. The device id
// is made when the first tracker is created.
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Feature {
	static final String TAG = "Feature";
	private static String deviceId;

	public Feature(Context context, HashMap<String, Object> datamap) {
		if (deviceId == null) {
			deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
		}
		Log.i(TAG, "Feature " + datamap);
	}

	public static void setAttributionHandler(Handler handler) {
		Log.i(TAG, "setAttributionHandler");
	}

	public static String getKochavaDeviceId() {
		return deviceId;
	}

	public void eventWithReceipt(String eventName, String payload, Map<String, String> receipt) {
		Log.i(TAG, "eventWithReceipt " + eventName + " " + payload + " " + receipt);
	}

	public void linkIdentity(Map<String, String> identity) {
		Log.i(TAG, "linkIdentity " + identity);
	}

	public void deepLinkEvent(String uri) {
		Log.i(TAG, "deepLinkEvent " + uri);
	}
}
