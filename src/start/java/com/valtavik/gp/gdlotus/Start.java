// The start: launches GameActivity under Robolectric, the Android host here, through create, start
// and resume, with the Play Store's billing stand-in registered for the billing intent as it is on
// a device, and prints what the launch gave. Not a test: it asserts nothing.
package com.valtavik.gp.gdlotus;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.valtavik.game.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		System.out.println("App version: " + ApplicationUtil.getApplicationVersion());
		System.out.println("Products (GameActivity.getProducts): " + GameActivity.getProducts());
		System.out.println("Lua bridge calls: " + logs("Cocos2dxLuaJavaBridge"));
	}

	/**
	 * Registers the store's binder (null: no store) for the billing intent, launches GameActivity
	 * with the intent, and waits until its billing setup and inventory query have ended. Each
	 * launch starts with GameActivity's billing state as a new process has it.
	 */
	public static GameActivity launch(IBinder store, Intent intent) {
		GameActivity.purchaseList.clear();
		GameActivity.skuDetailList.clear();
		GameActivity.isInConsume = false;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), store);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (String msg : logs(GameActivity.TAG)) {
					if (msg.startsWith("Query inventory finished") || msg.startsWith("Problem setting up")) {
						return true;
					}
				}
				return false;
			}
		});
		return activity;
	}

	/** The messages logged under a tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper's tasks until done is true, for 10 seconds at most. */
	public static void idleUntil(Callable<Boolean> done) {
		try {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
				shadowOf(Looper.getMainLooper()).idle();
				if (done.call()) {
					return;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("timed out");
	}
}
