// Stand-in for the Kochava SDK's install-referrer receiver: what it is handed goes to
// android.util.Log.
package com.kochava.android.tracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralCapture {
	public void onReceive(Context context, Intent intent) {
		Log.i("ReferralCapture", "onReceive " + intent.getAction() + " " + intent.getStringExtra("referrer"));
	}
}
