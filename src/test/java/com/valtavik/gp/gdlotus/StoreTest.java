/*
 * Drives Google Play buys and consumes through Payment and GameActivity against three billing
 * services: the default one, which never pays, PaidStore, which starts a purchase screen, and
 * OwnedStore, which owns two packs. Each test reads the outcome from logs: the Lua callback with
 * true or false and its release on the Cocos2dxLuaJavaBridge tag, and consumes on the
 * PlayStoreBillingService tag. In these expectations onGameEvent 14 comes with success and
 * onGameEvent 15 with failure. Because logs, purchaseList and the payment fields are checked after
 * each call, several tests compare exact log sequences.
 */
package com.valtavik.gp.gdlotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.valtavik.payment.Payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	static final String PACK = "com.valtavik.gp.gdlotus.gempack";

	/** The Play Store with a paid buy: its purchase screen is started for result. */
	static class PaidStore extends PlayStoreBillingService {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// A buy answers OK with a BUY_INTENT PendingIntent whose action names the SKU, so the
			// activity starts it and waits for a result.
			Bundle answer = response(RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	/** The Play Store with gem packs 3 and 5 owned; each consume answers consumeAnswer. */
	static class OwnedStore extends PlayStoreBillingService {
		final int consumeAnswer;

		OwnedStore(int consumeAnswer) {
			this.consumeAnswer = consumeAnswer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = response(RESULT_OK);
			// Purchase data and signatures are parallel lists: the signature at each index belongs
			// to the purchase at the same index.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchase(3), purchase(5))));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("signature3", "signature5")));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// The super call logs the consume so that consumes() sees it, then the configured
			// answer is returned.
			super.consumePurchase(apiVersion, packageName, purchaseToken);
			return consumeAnswer;
		}
	}

	static String purchase(int pack) {
		// For pack 3 this gives
		// {"productId":"com.valtavik.gp.gdlotus.gempack3","purchaseToken":"token3"}.
		return "{\"productId\":\"" + PACK + pack + "\",\"purchaseToken\":\"token" + pack + "\"}";
	}

	static List<String> lua() {
		return Start.logs("Cocos2dxLuaJavaBridge");
	}

	static void awaitLua(final int count) {
		// A finished buy or consume writes three Lua lines, so waiting for a count of lines waits
		// for whole rounds.
		Start.idleUntil(() -> lua().size() >= count);
	}

	static List<String> consumes() {
		List<String> consumes = new ArrayList<String>();
		for (String msg : Start.logs("PlayStoreBillingService")) {
			if (msg.startsWith("consumePurchase")) {
				consumes.add(msg);
			}
		}
		return consumes;
	}

	/**
	 * On failure the callback comes first and the game event last; on success (DONE_9) the event
	 * comes before the callback.
	 */
	static final List<String> FAILED_7 = Arrays.asList("callLuaFunctionWithString 7 false", "releaseLuaFunction 7",
			"callLuaGlobalFunctionWithString onGameEvent 15");
	static final List<String> DONE_9 = Arrays.asList("callLuaGlobalFunctionWithString onGameEvent 14",
			"callLuaFunctionWithString 9 true", "releaseLuaFunction 9");

	@Test
	public void unpaidBuyReportsFailureToLua() {
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		Payment.payFromGooglePlay(PACK + "1", 7, "player42");
		awaitLua(3);
		// The developer payload, player42, is passed through to the billing service, which refuses
		// to pay for a known pack.
		assertTrue(Start.logs("PlayStoreBillingService").contains("getBuyIntent " + PACK + "1 payload player42: not paid"));
		assertEquals(FAILED_7, lua());
	}

	@Test
	public void buyBeforeSetupReportsFailure() {
		// With no billing service there are no products and a buy fails the same way as an unpaid
		// one.
		Start.launch(null, new Intent(Intent.ACTION_MAIN));
		assertEquals("{}", GameActivity.getProducts());
		Payment.payFromGooglePlay(PACK + "1", 7, "player42");
		awaitLua(3);
		assertEquals(FAILED_7, lua());
	}

	@Test
	public void paidBuyIsConsumedAndReported() {
		GameActivity activity = Start.launch(new PaidStore(), new Intent(Intent.ACTION_MAIN));
		Payment.payFromGooglePlay(PACK + "2", 9, "player42");
		Start.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// The purchase screen is started through an intent sender with request code 10001, which
		// the results below must use.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// RESPONSE_CODE 0 with purchase data and a signature is the answer that counts as paid.
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase(2)).putExtra("INAPP_DATA_SIGNATURE", "signature2"));
		awaitLua(3);
		assertEquals(DONE_9, lua());
		assertEquals(purchase(2), Payment.getLastPaymentRepcipt());
		assertEquals("signature2", Payment.getExtraPaymentData());
		assertEquals(Arrays.asList("consumePurchase token2"), consumes());
		// The bought pack is consumed at once with its token and does not stay in purchaseList.
		assertTrue(GameActivity.purchaseList.isEmpty());
	}

	@Test
	public void purchaseScreenCancelOrBadAnswerFails() {
		GameActivity activity = Start.launch(new PaidStore(), new Intent(Intent.ACTION_MAIN));
		Payment.payFromGooglePlay(PACK + "2", 7, "player42");
		Start.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		awaitLua(3);
		assertEquals(FAILED_7, lua());

		// Paid, but with no signature.
		Payment.payFromGooglePlay(PACK + "2", 7, "player42");
		// Idling lets the second buy start its purchase screen before its result is delivered.
		shadowOf(activity.getMainLooper()).idle();
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(2)));
		awaitLua(6);
		assertEquals(FAILED_7, lua().subList(3, 6));
		assertTrue(consumes().isEmpty());
	}

	@Test
	public void ownedPacksAreConsumedOneAtATime() {
		Start.launch(new OwnedStore(PlayStoreBillingService.RESULT_OK), new Intent(Intent.ACTION_MAIN));
		// The two owned packs are queued during launch, before any consume is asked for.
		assertEquals(2, GameActivity.purchaseList.size());
		Payment.consumeGooglePlaySku(9);
		awaitLua(6);
		assertEquals(Arrays.asList("consumePurchase token3", "consumePurchase token5"), consumes());
		assertEquals(DONE_9, lua().subList(0, 3));
		assertEquals(DONE_9, lua().subList(3, 6));
		// Packs 3 and 5 are consumed in the store's order, each with its own success triple, so
		// the last signature kept is pack 5's.
		assertEquals("signature5", Payment.getExtraPaymentData());
		assertTrue(GameActivity.purchaseList.isEmpty());
	}

	@Test
	public void failedConsumeStaysQueued() {
		Start.launch(new OwnedStore(PlayStoreBillingService.RESULT_ITEM_UNAVAILABLE), new Intent(Intent.ACTION_MAIN));
		Payment.consumeGooglePlaySku(9);
		awaitLua(3);
		// When a consume fails, the failure event comes before the false callback, the order
		// opposite to FAILED_7.
		assertEquals(Arrays.asList("callLuaGlobalFunctionWithString onGameEvent 15", "callLuaFunctionWithString 9 false",
				"releaseLuaFunction 9"), lua());
		assertEquals(Arrays.asList("consumePurchase token3"), consumes());
		// The failed pack and the one after it both stay queued, and only the first consume was
		// tried.
		assertEquals(2, GameActivity.purchaseList.size());
	}

	@Test
	public void channelPaymentsReportFailure() {
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		Payment.init(2);
		Payment.pay(2, "order1", "gems", "");
		Payment.pay(5, "order2", "gems", "");
		awaitLua(2);
		// These calls carry no Lua callback number, so only the global failure event reaches Lua,
		// once per call.
		assertEquals(Arrays.asList("callLuaGlobalFunctionWithString onGameEvent 15", "callLuaGlobalFunctionWithString onGameEvent 15"), lua());
		List<String> payment = Start.logs("payment");
		assertTrue(payment.contains("payment is null"));
		assertTrue(payment.contains("purchaseChannel missmatch"));
	}
}
