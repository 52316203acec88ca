/*
 * Tests Payment's device details: the order info built once from telephony and Wi-Fi data and then
 * cached, the SIM operator reduced to one of four carrier codes or 0, and intToIp. Before each
 * test its cached statics are reset by reflection so that every test reads the device as a new
 * process would.
 */
package com.valtavik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreBillingService;
import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.Start;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	TelephonyManager telephony;

	@Before
	public void launchAsANewProcess() throws Exception {
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		setStatic("staticOrderInfo", null);
		// The test sets simOperator back to -1 before each lookup, and getSimOperator is expected
		// to read the SIM operator again after that.
		setStatic("simOperator", -1);
		telephony = (TelephonyManager) GameActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	static void setStatic(String name, Object value) throws Exception {
		// A renamed field makes getDeclaredField throw NoSuchFieldException, failing every test
		// here.
		Field field = Payment.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void orderInfoIsBuiltOnceFromTheDevice() throws Exception {
		// The permission is granted so that the phone number, IMSI and device ID set below can be
		// read into the order info.
		shadowOf(GameActivity.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(telephony).setSimOperator("46001");
		shadowOf(telephony).setLine1Number("5550100");
		shadowOf(telephony).setSubscriberId("460010123456789");
		shadowOf(telephony).setDeviceId("356938035643809");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
		shadowOf((WifiManager) GameActivity.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		String info = Payment.getStaticOrderInfo();
		assertTrue(info, info.startsWith("{\"kAppVersion\":\"1.0.0\",\"kAppVersionCode\":1,\"kCarrier\":\"ChinaUnicom\","));
		assertTrue(info, info.contains("\"kPhoneNumber\":\"5550100\",\"kImsi\":\"460010123456789\",\"kUDID\":\"356938035643809\","));
		assertTrue(info, info.endsWith("\"kMacAddr\":\"aabbccddeeff\",\"kIpAddr\":\"192168000001\","));
		shadowOf(telephony).setSimOperator("46000");
		// After the SIM changes the same String instance comes back, so the info is built only
		// once.
		assertSame(info, Payment.getStaticOrderInfo());
	}

	@Test
	public void simOperatorKeepsTheFourCarriersOnly() throws Exception {
		String[] codes = {"46000", "46002", "46001", "46003", "310260", "not a code"};
		// Only 46000 to 46003 are kept; any other code, or text that is not a number, gives 0.
		int[] expected = {46000, 46002, 46001, 46003, 0, 0};
		for (int i = 0; i < codes.length; i++) {
			setStatic("simOperator", -1);
			shadowOf(telephony).setSimOperator(codes[i]);
			assertEquals(codes[i], expected[i], Payment.getSimOperator());
		}
		Method intToIp = Payment.class.getDeclaredMethod("intToIp", int.class);
		intToIp.setAccessible(true);
		assertEquals("", intToIp.invoke(null, 0));
		// The bytes are read from the low one up, each padded to three digits: 0xFF00000A gives
		// 10, 0, 0, 255, that is "010000000255"; 0 gives "".
		assertEquals("010000000255", intToIp.invoke(null, 0xFF00000A));
	}
}
