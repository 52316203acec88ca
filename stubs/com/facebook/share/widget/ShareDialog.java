// Stand-in for the Facebook SDK's share dialog (not rebuilt here). show() starts Facebook's share
// screen for result; its answer comes back through the activity's onActivityResult and the
// CallbackManager: RESULT_OK is a success, RESULT_CANCELED a cancel, anything else an error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	static final String TAG = "ShareDialog";
	public static final int REQUEST_CODE = 0xFB01;
	public static final String ACTION_SHARE = "com.facebook.share.SHARE";
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return ShareLinkContent.class.equals(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result());
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("Share failed"));
				}
			}
		});
	}

	public void show(ShareLinkContent content) {
		Log.i(TAG, "show " + content.getContentTitle() + " " + content.getContentUrl() + " " + content.getContentDescription());
		Intent share = new Intent(ACTION_SHARE)
				.putExtra(Intent.EXTRA_TITLE, content.getContentTitle())
				.putExtra(Intent.EXTRA_TEXT, content.getContentDescription())
				.setData(content.getContentUrl());
		activity.startActivityForResult(share, REQUEST_CODE);
	}
}
