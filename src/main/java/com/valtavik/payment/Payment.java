/*
 * Bridges the game's purchase flow to a per-channel payment implementation and to Google Play, and
 * reports results as game events or Lua callbacks. Static init picks a subclass through
 * CreatePayment and stores it. pay, onDestroy and the Google Play entry points post their work
 * onto the activity's handler, while googlePlayCallback answers on the GL thread. Subclasses
 * implement init and pay and report back through onPurchaseSuccess, onPurchaseCancel and
 * onPurchaseFailed. The class also builds a cached JSON-style description of the device and app
 * for orders.
 */
package com.valtavik.payment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valtavik.game.GameEvent;
import com.valtavik.gp.gdlotus.GameActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public abstract class Payment {

	/**
	 * Records the channel before loading anything, so pay later compares against it even when
	 * loading fails; any failure to resolve or instantiate the class is caught and yields null.
	 */
	public static Payment CreatePayment(int channel) {
		Payment payment = null;
		purchaseChannel = channel;
		String className = "";
		try {
			switch (purchaseChannel) {
			default: {
				Log.e(TAG, "unknown channel!");
				break;
			}
			}
			Class<?> paymentClass = Class.forName(className);
			payment = (Payment) paymentClass.newInstance();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "com.valtavik.payment.IAppPayment");
		}
		return payment;
	}

	/**
	 * Must run before pay: a null result leaves payment null, so later pay calls only send the
	 * failure event and onDestroy does nothing.
	 */
	public static void init(int channel) {
		Log.e(TAG, "payment init, channel is:" +channel);
		payment = CreatePayment(channel);
		if (payment != null) {
			GameActivity.activity.getHandler().post(new Runnable() {
				public void run() {
					payment.init();
				}
			});
		}
	}

	public static void onDestroy() {
		if (payment != null) {
			GameActivity.activity.getHandler().post(new Runnable() {
				public void run() {
					payment.destroy();
				}
			});
		}
	}

	/**
	 * Rejects calls whose channel differs from the one passed to init, sending the same event
	 * number (15) as onPurchaseFailed; otherwise orderID, productInfo and extra go unchanged to
	 * the subclass on the handler.
	 */
	public static void pay(int channel, final String orderID,
			final String productInfo, final String extra) {
		Log.i(TAG, "pay  " + channel + " " + orderID + "\n"
				+ productInfo + extra);
		if (purchaseChannel != channel) { // 渠道不匹配
			Log.e(TAG, "purchaseChannel missmatch");
			GameEvent.send(15);
			return;
		}
		if (payment == null) {
			Log.e(TAG, "payment is null");
			GameEvent.send(15);
		} else {
			GameActivity.activity.getHandler().post(new Runnable() {
				public void run() {
					payment.pay(orderID, productInfo, extra);
				}
			});
		}
	}

	/**
	 * Stores callBackId in the single shared gpCallbackFuncId, so googlePlayCallback answers the
	 * most recent payFromGooglePlay or consumeGooglePlaySku call; starting another before the
	 * answer replaces the earlier id.
	 */
	public static void payFromGooglePlay(final String itemName,final int callBackId,final String payload) {
		Log.e(TAG, "payFromGooglePlay: " + itemName);
		gpCallbackFuncId = callBackId;
		GameActivity.activity.getHandler().post(new Runnable() {
			public void run() {
				GameActivity.purchaseSku(itemName, payload);
			}
		});
	}
	
	public static void googlePlayCallback(final boolean isSuccess) {
		Log.e(TAG, "googlePlayCallback: " + isSuccess);
		// Lua functions are called on the GL thread; the id is released right after the call, so
		// it serves a single answer.
		GameActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				String suc = "false";
				if (isSuccess) {
					suc = "true";
				}
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(gpCallbackFuncId,suc);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(gpCallbackFuncId);
			}
		});
		
	}
	
	public static void consumeGooglePlaySku(int callBackId) {
		Log.e(TAG, "consumeGooglePlaySku");
		gpCallbackFuncId = callBackId;
		GameActivity.activity.getHandler().post(new Runnable() {
			public void run() {
				GameActivity.consumeSku();
			}
		});
	}

	void destroy() {
	}

	abstract void init();

	abstract void pay(String orderID, String productInfo, String extra);

	private static String lastPaymentRepcipt;
	private static String extraPaymentData; // 额外的购买数据
	/**
	 * Set only by init; null until then or when loading the channel class failed.
	 */
	private static Payment payment = null;
	/**
	 * -1 marks the carrier as not yet read; getSimOperator then caches 0 or one of the four
	 * recognised codes.
	 */
	private static int simOperator = -1;
	private static String staticOrderInfo = null;
    /**
     * Lua function id shared by the Google Play purchase and consume paths.
     */
    private static int gpCallbackFuncId = 0;

	private static final int PurchaseChannelNone = 0;

	private static int purchaseChannel = PurchaseChannelNone;

	private static final String TAG = "payment";

	public static void setLastPaymentRepcipt(String paymentReceipt) {
		lastPaymentRepcipt = paymentReceipt;
	}

	public static String getLastPaymentRepcipt() {
		return lastPaymentRepcipt;
	}

	public static void setExtraPaymentData(String extraData) {
		extraPaymentData = extraData;
	}

	public static String getExtraPaymentData() {
		return extraPaymentData;
	}

	/**
	 * Stores the receipt before sending event 14, so it can already be read through
	 * getLastPaymentRepcipt when the event is sent.
	 */
	protected void onPurchaseSuccess(String paymentReceipt) {
		Log.i(TAG, "onPurchaseSuccess");
		lastPaymentRepcipt = paymentReceipt;
		GameEvent.send(14);
	}

	protected void onPurchaseCancel() {
		Log.e(TAG, "onPurchaseCancel");
		GameEvent.send(16);
	}

	protected void onPurchaseFailed() {
		Log.e(TAG, "onPurchaseFailed");
		GameEvent.send(15);
	}

	/** 获取运营商信息 46000/46002——移动，46001——联通，46003——电信，其他——返回0 */
	protected static int getSimOperator() {
		// Computed once: a null or non-numeric MCC+MNC string, or any code outside the four
		// listed, becomes 0 and is cached like the others; e.g. "46001" stays 46001, "310260"
		// becomes 0.
		if (simOperator < 0) {
			TelephonyManager telManager = (TelephonyManager) GameActivity.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获取SIM卡运营商代码（MCC+MNC）
			String operatorCode = telManager.getSimOperator();
			if (operatorCode == null) {
				simOperator = 0;
			} else {
				try {
					simOperator = Integer.parseInt(operatorCode);
				} catch (Exception e) {
					simOperator = 0;
				}
			}
			if (simOperator != 46000 && simOperator != 46002
					&& simOperator != 46001 && simOperator != 46003) {
				simOperator = 0;
			}
		}
		return simOperator;
	}

	public static String getStaticOrderInfo() {
		// Built once and reused, so later changes to network, SIM or app version are not reflected
		// in the returned string.
		if (staticOrderInfo == null) {
			// Defaults used when the package lookup fails.
			String kAppVersion = "0.0.0";
			int kAppVersionCode = 1;
			try { // 当前应用的版本名称
				PackageInfo info = GameActivity.context.getPackageManager()
						.getPackageInfo(GameActivity.context.getPackageName(),
								0);
				kAppVersion = info.versionName;
				kAppVersionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String kCarrier = "";
			switch (getSimOperator()) {
			case 46000:
			case 46002:
				kCarrier = "ChinaMobile";
				break;
			case 46001:
				kCarrier = "ChinaUnicom";
				break;
			case 46003:
				kCarrier = "ChinaTelecom";
				break;
			default:
				kCarrier = "Unkown";
				break;
			}
			String kDeviceId = Settings.Secure.getString(
					GameActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			TelephonyManager telManager = (TelephonyManager) GameActivity.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String kPhoneNumber = telManager.getLine1Number();
			if (kPhoneNumber == null) {
				kPhoneNumber = "";
			}
			String kImsi = telManager.getSubscriberId();
			if (kImsi == null) {
				kImsi = "";
			}
			String kUDID = telManager.getDeviceId();
			if (kUDID == null) {
				kUDID = "";
			}

			WifiManager wifi = (WifiManager) GameActivity.activity
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String macAddr = info.getMacAddress();
			if (macAddr == null) {
				macAddr = "";
			} else {
				// Colons are stripped, so "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff".
				macAddr = macAddr.replace(":", "");
			}
			
			// A zero WifiInfo address falls back to the first non-loopback IPv4 address of any
			// interface; both forms keep the first octet in the lowest byte.
			int ipAddress = info.getIpAddress();
			if (ipAddress == 0){
				ipAddress = getLocalIpAddress();
			}
			String ipAddr = intToIp(ipAddress);
			staticOrderInfo = //
			new StringBuilder()//
			.append("{\"kAppVersion\":\"" + kAppVersion + "\",")//
					.append("\"kAppVersionCode\":" + kAppVersionCode + ",") //
					.append("\"kCarrier\":\"" + kCarrier + "\",")//
					.append("\"kDeviceId\":\"" + kDeviceId + "\",")//
					.append("\"kDeviceModel\":\"" + Build.MODEL + "\",") // 设备型号
					.append("\"kOsVersion\":\"" + Build.VERSION.RELEASE + "\",")// 系统版本
					.append("\"kPhoneNumber\":\"" + kPhoneNumber + "\",") // 手机号码
					.append("\"kImsi\":\"" + kImsi + "\",") // 用户识别码
					.append("\"kUDID\":\"" + kUDID + "\",") // 设备唯一id，
					.append("\"kMacAddr\":\"" + macAddr + "\",") // MAC地址
					.append("\"kIpAddr\":\"" + ipAddr + "\",") // ip地址（wifi时为手机丢给路由器的，就是局域网的）
					.toString();
		}
		return staticOrderInfo;
	}

	private static String intToIp(int ipInt) {
		if (ipInt == 0){
			return "";
		}else {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%03d", ipInt & 0xFF)).append(
					String.format("%03d", (ipInt >> 8) & 0xFF)).append(
					String.format("%03d", (ipInt >> 16) & 0xFF)).append(
					String.format("%03d", (ipInt >> 24) & 0xFF));
			return sb.toString();
		}
	}
	
	private static int getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipStr = inetAddress.getHostAddress();
						if (ipStr == null){
							continue;
						}else{
							String[] s = ipStr.split("\\.");
							if (s.length == 4){
								int ipNum = 0;
								for(int i=0;i<s.length;i++){
									// A last octet of 128 or more makes ipNum negative, but
									// intToIp masks each byte, so the printed text is unaffected.
									ipNum += (Integer.parseInt(s[i])<<(i*8));
								}
								return ipNum;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return 0;
	}
}
