/*
 * Forwards each broadcast it receives, with its context and intent unchanged, to a new Kochava
 * ReferralCapture so the SDK reads referral data.
 */
package com.valtavik.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kochava.android.tracker.ReferralCapture;

public class MasterReferrerReceiver extends BroadcastReceiver 
{
	@Override 
	public void onReceive(Context context, Intent intent) 
	{
		//ReferralCapture为Kochava SDK内自带的类
 		new ReferralCapture().onReceive(context, intent);
	}
}
