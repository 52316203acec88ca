// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt here). The login
// starts Facebook's login screen for result; its answer comes back through the activity's
// onActivityResult and the CallbackManager: RESULT_OK with an access token is a success,
// RESULT_CANCELED a cancel, anything else an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	static final String TAG = "LoginManager";
	public static final int REQUEST_CODE = 0xFB00;
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_ERROR = "error";
	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
				if (resultCode == Activity.RESULT_OK && token != null) {
					callback.onSuccess(new LoginResult(new AccessToken(token)));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
					callback.onError(new FacebookException(error == null ? "Login failed" : error));
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Log.i(TAG, "logInWithReadPermissions " + permissions);
		Intent login = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(login, REQUEST_CODE);
	}

	public void logOut() {
		Log.i(TAG, "logOut");
	}
}
