/*
 * Drives StatisticalData's report methods with JSON strings and checks which calls reach each
 * analytics library by reading its Robolectric log tag: TDGAAccount, TDGAVirtualCurrency,
 * AppEventsLogger and Feature. Each test launches GameActivity afresh and runs initSDK with the
 * static loggers cleared. The entries logged during launch come first, which is why the checks
 * read fixed positions such as index 2.
 */
package com.valtavik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.Start;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Before
	public void launchAndInit() {
		// Clears static loggers left by an earlier test in the same process before the launch
		// runs.
		StatisticalData.logger = null;
		StatisticalData.activateLogger = null;
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		StatisticalData.initSDK("");
	}

	static List<String> account() {
		return Start.logs("TDGAAccount");
	}

	/**
	 * Builds a login report; type and snsid choose the logged account type, and sex chooses the
	 * gender, as the cases below check.
	 */
	static String login(String type, String snsid, int sex) {
		return "{\"account_id\":\"371\",\"login_type\":\"" + type + "\",\"account_name\":\"Player\",\"snsid\":\"" + snsid
				+ "\",\"level\":3,\"sex\":" + sex + "}";
	}

	@Test
	public void accountLoginReachesTalkingDataFacebookAndKochava() {
		assertTrue(Start.logs("AppEventsLogger").contains("logEvent fb_mobile_activate_app"));
		StatisticalData.reportAccountLogin(login("sns_login", "facebook", 1));
		// Index 0 was logged before the login. The login then logs these five calls in order, with
		// this sns_login case mapped to TYPE1 and sex 1 mapped to FEMALE.
		assertEquals(Arrays.asList("setAccount 371", "371 setAccountName Player", "371 setAccountType TYPE1",
				"371 setLevel 3", "371 setGender FEMALE"), account().subList(1, 6));
		// Index 2 holds the login's event; its parameters are checked by containment, so their
		// order in the line does not matter.
		String event = Start.logs("AppEventsLogger").get(2);
		assertTrue(event, event.startsWith("logEvent fb_mobile_level_achieved "));
		for (String field : new String[] {"account_id=371", "login_type=sns_login", "account_name=Player", "snsid=facebook", "level=3", "sex=1"}) {
			assertTrue(event, event.contains(" " + field));
		}
		assertEquals(Arrays.asList("linkIdentity {name=Player, id=371}"), Start.logs("Feature").subList(2, 3));
	}

	@Test
	public void loginTypesSexesAndMissingFields() {
		// Each row gives the login type, snsid, sex, expected account type and expected gender.
		// Here the other SNS id, the quick login and the unknown type give ANONYMOUS, and sex
		// values 2 and -1 give UNKNOW.
		String[][] cases = {{"quick_login", "", "0", "ANONYMOUS", "MALE"}, {"account_login", "", "2", "REGISTERED", "UNKNOW"},
				{"sns_login", "google", "-1", "ANONYMOUS", "UNKNOW"}, {"other_login", "", "1", "ANONYMOUS", "FEMALE"}};
		for (String[] c : cases) {
			StatisticalData.reportAccountLogin(login(c[0], c[1], Integer.parseInt(c[2])));
			List<String> account = account();
			// A login logs five calls, so size-3 is the newest setAccountType and size-1 the
			// newest setGender.
			assertEquals(c[0], "371 setAccountType " + c[3], account.get(account.size() - 3));
			assertEquals(c[0], "371 setGender " + c[4], account.get(account.size() - 1));
		}
		// A report without snsid and a string that isn't JSON must both add no account calls.
		int calls = account().size();
		StatisticalData.reportAccountLogin("{\"account_id\":\"371\",\"login_type\":\"quick_login\",\"account_name\":\"Player\",\"level\":3}");
		StatisticalData.reportAccountLogin("not json");
		assertEquals(calls, account().size());
	}

	@Test
	public void purchaseReportsReachTalkingDataFacebookAndKochava() {
		StatisticalData.reportPurchaseEvent("{\"account_id\":\"371\",\"event_name\":\"gems\",\"price\":0.99,\"unit\":\"CNY\",\"amount\":100,\"type\":\"gp\"}");
		StatisticalData.reportPurchaseEventSuccess("{\"account_id\":\"371\"}");
		// The price and unit pass through as given, and the amount is logged as a double: 100
		// becomes 100.0.
		assertEquals(Arrays.asList("onChargeRequest 371 gems 0.99 CNY 100.0 gp", "onChargeSuccess 371"), Start.logs("TDGAVirtualCurrency"));
		// AppEventsLogger logs the price in USD even though the report's unit is CNY.
		assertTrue(Start.logs("AppEventsLogger").contains("logPurchase 0.99 USD"));
		String receipt = Start.logs("Feature").get(2);
		// The receipt JSON starts with the device id as customer_id, followed by the account id.
		assertTrue(receipt, receipt.startsWith("eventWithReceipt gems {\"customer_id\":\"" + Kochava.getKochavaDeviceId() + "\",\"account_id\":\"371\""));
	}

	@Test
	public void missionAndTutorialEventsNeedNoPurchase() {
		StatisticalData.reportMissonComplete("{\"misson_id\":4}");
		StatisticalData.reportCustomEvent("{\"event_id\":\"完成教学关卡\"}");
		StatisticalData.reportCustomEvent("{\"event_id\":\"other\"}");
		// Mission id 4 is logged as the value 4.0, and the first custom event id gives the
		// tutorial-completion event.
		assertEquals(Arrays.asList("logEvent fb_mobile_activate_app", "logEvent fb_mobile_level_achieved",
				"logEvent FB_GAME_MISSONCOMPLETE 4.0", "logEvent fb_mobile_tutorial_completion"), Start.logs("AppEventsLogger").subList(1, 5));
	}

	@Test
	public void kochavaStartsAtLaunchAndReportsTheDeepLink() {
		List<String> kochava = Start.logs("Feature");
		// At launch the Feature tag has exactly two entries, the second being the configuration
		// map.
		assertEquals("Feature {kochava_app_id=kochava-app-id, request_attribution=true, currency=USD}", kochava.get(1));
		assertTrue(Kochava.getKochavaDeviceId().startsWith("KA"));
		assertEquals(2, kochava.size());

		// A second launch with a VIEW intent logs that intent's data URI as a deep-link event.
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?from=ad")));
		assertTrue(Start.logs("Feature").contains("deepLinkEvent game://open?from=ad"));
	}

	@Test
	public void installReferrerReachesReferralCapture() {
		// The broadcast is delivered only when the main looper runs, so the log is read after
		// idling it.
		GameActivity.context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(GameActivity.context.getPackageName()).putExtra("referrer", "utm_source=ad"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onReceive com.android.vending.INSTALL_REFERRER utm_source=ad"), Start.logs("ReferralCapture"));
	}
}
