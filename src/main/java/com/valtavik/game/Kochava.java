/*
 * Wraps the Kochava tracker SDK. initSDK builds the single Feature tracker from the app ID in
 * manifest metadata, sets a handler that logs attribution data, and caches the Kochava device ID
 * as customer_id. The report methods send purchase events, identity links and deep links through
 * that tracker. Each catches every exception, logs it and returns null, so a call made before
 * initSDK has created the tracker only logs an error.
 */
package com.valtavik.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valtavik.gp.gdlotus.GameActivity;
import com.kochava.android.tracker.Feature;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Kochava {

	private static String TAG = Kochava.class.getSimpleName();

	/**
	 * Stays null until initSDK reaches the tracker construction without an exception.
	 */
	private static Feature kTracker = null;
	/**
	 * Kochava device ID saved by initSDK and sent as customer_id in each purchase payload.
	 */
	private static String   customer_id = null;

	public static void initSDK(Context context)
	{
		Log.e(TAG,"Kochava initSDK");
		if(context == null)
		{
			Log.e(TAG,"Kochava initSDK context is null !");
			return;
		}
		try
		{
			// Attribution arrives as a message whose data bundle holds the "attributionData"
			// string, which is only logged.
			Handler callback = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					String attributionDataString = msg.getData().getString("attributionData");
					//得到数据
					Log.e(TAG,"Kochava attributionDataString:"+ attributionDataString.toString());
				}
			};
			//callback 的实现方式
			Feature.setAttributionHandler(callback);


			//获取AppID
			ApplicationInfo ai = GameActivity.context.getPackageManager().getApplicationInfo(GameActivity.context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing metadata bundle or KOCHAVA_APP_ID key throws before the tracker is built;
			// the catch below logs it and kTracker stays null.
			String KochavaAppID = ai.metaData.getString("KOCHAVA_APP_ID");
			Log.i(TAG, "KochavaAppID："+KochavaAppID);

			HashMap<String,Object> datamap = new HashMap<String,Object>();
			datamap.put("kochava_app_id",KochavaAppID.toString());
			// Every purchase is tracked with USD as the tracker's currency setting, separate from
			// the currency field in each payload.
			datamap.put("currency","USD");

			datamap.put("request_attribution", true);

			//创建kTracker
			kTracker =  new Feature (context, datamap);

			// Read after the tracker is built, so customer_id is set only when initialisation got
			// this far.
			String deviceID = getKochavaDeviceId();
			customer_id = deviceID;

			Log.e(TAG,"Kochava getKochavaDeviceId:"+ deviceID);

		}catch (Exception e)
		{
			Log.e(TAG,"Kochava initSDK data get error !");
		}

	}

	//获取平台生成的唯一ID deviceId
	public static String getKochavaDeviceId()
	{
		String deviceID = null;
		try
		{
			deviceID = Feature.getKochavaDeviceId();
			// A null ID from the SDK throws here; the catch logs it and null is returned.
			deviceID = deviceID.toString();
		}catch (Exception e)
		{
			Log.e(TAG,"Kochava getKochavaDeviceId data error !");
		}
		return deviceID;
	}


	/**************            事件                   ****************/
	public static String reportPurchaseEvent(String account_id,String eventName, double price, String unit, float amount, String type, Currency currency)
	{
		Log.e(TAG,"Kochava reportPurchaseEvent ");


		try
		{
			JSONObject valuePayload = new JSONObject();

			// Each toString call throws on a null argument, so any null field skips the whole
			// event.
			valuePayload.put("customer_id",customer_id.toString());

			valuePayload.put("account_id",account_id.toString());

			String eventname =  eventName.toString();
			valuePayload.put("eventname",eventname);

			valuePayload.put("price",price);

			valuePayload.put("unit",unit.toString());

			valuePayload.put("amount",amount);

			valuePayload.put("type",type.toString());

			valuePayload.put("currency",currency.toString());

			String payload = valuePayload.toString();

			//placeholder receipt values
			HashMap<String,String> receiptObject   = new HashMap<String,String>();
			receiptObject.put("purchaseData","1");
			receiptObject.put("dataSignature","2");

			// 事件报告
			kTracker.eventWithReceipt(eventname,payload,receiptObject);
		}catch (Exception e)
		{
			Log.e(TAG,"Kochava reportPurchaseEvent error !");
		}
		return null;
	}


	//用户登录
	public static String reportAccountLogin(String account_id,String account_name)
	{
		Log.e(TAG,"Kochava reportAccountLogin ");

		try
		{
			Map<String, String> data = new HashMap<String, String>();
			//账户ID
			data.put("id",account_id);
			//账户name
			data.put("name",account_name);
			// Links the game account id and name to this device in the tracker.
			kTracker.linkIdentity(data);
		}catch (Exception e)
		{
			Log.e(TAG,"Kochava reportAccountLogin error !");
		}

		return null;
	}


	/****************    统计deeplink                    ****************/
    public static String reportDeepLinking(Uri data)
    {
        Log.e(TAG,"Kochava reportDeepLinking ");

        try
        {
			//上传统计deeplink
			kTracker.deepLinkEvent(data.toString());
        }catch (Exception e)
        {
            Log.e(TAG,"Kochava reportDeepLinking error !");
        }

        return null;
    }





	protected static void callBackToLua(final JSONObject params)
	{

		GameActivity.activity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}


}
