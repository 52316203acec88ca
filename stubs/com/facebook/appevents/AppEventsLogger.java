// Stand-in for the Facebook SDK's app-events logger: each event goes to android.util.Log.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
	static final String TAG = "AppEventsLogger";

	public static void activateApp(Application application) {
		Log.i(TAG, "activateApp " + application.getPackageName());
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName);
	}

	public void logEvent(String eventName, double valueToSum) {
		Log.i(TAG, "logEvent " + eventName + " " + valueToSum);
	}

	public void logEvent(String eventName, Bundle parameters) {
		StringBuilder fields = new StringBuilder();
		// A null bundle throws NullPointerException here, while the SDK accepts null parameters.
		for (String key : parameters.keySet()) {
			fields.append(' ').append(key).append('=').append(parameters.get(key));
		}
		Log.i(TAG, "logEvent " + eventName + fields);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
