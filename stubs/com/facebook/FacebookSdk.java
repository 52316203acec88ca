// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): what it is handed goes to
// android.util.Log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
