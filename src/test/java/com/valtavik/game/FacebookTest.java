/*
 * Runs the Facebook login, share and logout calls through a launched GameActivity under
 * Robolectric, with a GraphServer answering Graph requests for five test accounts. Each test
 * starts a call, lets the main looper run, takes the screen the activity started for result and
 * answers it with a result code and intent. It then reads the JSON that reached Lua from the
 * Cocos2dxLuaJavaBridge log. Static Facebook state is reset before each test and logged out after
 * it, so every test begins with no user logged in.
 */
package com.valtavik.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.GraphServer;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.Start;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	GraphServer graph;
	GameActivity activity;
	Intent screen;

	@Before
	public void launch() throws Exception {
		graph = new GraphServer();
		// GraphRequest sends a plain HTTP GET to graph.facebook.com, so with HTTP routed through
		// this server the accounts below answer the profile requests.
		graph.useAsHttpProxy();
		graph.addAccount("token-ann", "1001", "Ann", "female", "ann@example.com", "https://pictures.example.com/1001.jpg");
		graph.addAccount("token-bob", "1002", "Bob", "male", "bob@example.com", "https://pictures.example.com/1002.jpg");
		// The accounts cover the cases the tests need: Kim's gender is neither male nor female,
		// Eve has no picture and Sam has no gender.
		graph.addAccount("token-kim", "1003", "Kim", "custom", "kim@example.com", "https://pictures.example.com/1003.jpg");
		graph.addAccount("token-eve", "1004", "Eve", "female", "eve@example.com", null);
		graph.addAccount("token-sam", "1005", "Sam", null, "sam@example.com", "https://pictures.example.com/1005.jpg");
		// The field is static and outlives each test, so it is cleared to give every test the
		// state of a first run.
		Facebook.fbShareDialog = null;
		activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void logOutAndStop() {
		// Without this, the next test's first login could return the kept profile without starting
		// a login screen, and answer would find no started activity.
		Facebook.logout();
		graph.stop();
	}

	/** Answers the screen that the call started with resultCode and data; the result Lua got. */
	JSONObject answer(Runnable call, int func, int resultCode, Intent data) throws Exception {
		call.run();
		// Idling runs whatever the call posted to the main looper, so the screen has been started
		// before it is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		// This takes the started intent off the queue and keeps it in screen so a test can inspect
		// it; if nothing was started the lookup throws a NullPointerException.
		screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, resultCode, data);
		return awaitResult(func);
	}

	JSONObject login(int func, int resultCode, Intent data) throws Exception {
		return answer(() -> Facebook.login(func), func, resultCode, data);
	}

	static Intent token(String token) {
		return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token);
	}

	/**
	 * The trailing space in the prefix keeps callback 5 from matching a line for 50. Waiting for
	 * releaseLuaFunction means the callback has run, so its result line is already logged. Earlier
	 * lines stay in the log, which is why each call in a test uses its own number.
	 */
	static JSONObject awaitResult(int func) throws Exception {
		String prefix = "callLuaFunctionWithString " + func + " ";
		Start.idleUntil(() -> Start.logs("Cocos2dxLuaJavaBridge").contains("releaseLuaFunction " + func));
		List<String> calls = Start.logs("Cocos2dxLuaJavaBridge");
		for (String call : calls) {
			if (call.startsWith(prefix)) {
				return new JSONObject(call.substring(prefix.length()));
			}
		}
		throw new AssertionError(calls.toString());
	}

	@Test
	public void loginGivesTheProfileOnceAndThenAtOnce() throws Exception {
		JSONObject result = login(5, Activity.RESULT_OK, token("token-ann"));
		// Ann is female and gives sex 1; JSONObject writes each slash in the avatar URL as an
		// escaped slash.
		assertEquals("{\"result\":\"success\",\"uid\":\"1001\",\"name\":\"Ann\",\"sex\":1,"
				+ "\"avatar\":\"https:\\/\\/pictures.example.com\\/1001.jpg\"}", result.toString());

		Facebook.login(6);
		assertEquals(result.toString(), awaitResult(6).toString());
		// The second login answered from the kept profile and started no screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void shareAfterLoginReportsSuccess() throws Exception {
		login(5, Activity.RESULT_OK, token("token-ann"));
		// The data intent is null because only the result code decides the share's outcome here.
		JSONObject result = answer(() -> Facebook.share("I won", "https://example.com", "", 7), 7, Activity.RESULT_OK, null);
		assertEquals("{\"result\":\"success\"}", result.toString());
		assertEquals(ShareDialog.ACTION_SHARE, screen.getAction());
		assertEquals("I won", screen.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logoutShowsTheLoginScreenAgain() throws Exception {
		login(5, Activity.RESULT_OK, token("token-ann"));
		Facebook.logout();
		// login would throw if no screen were started, so this also shows logout forced the login
		// screen again.
		assertEquals("Bob", login(6, Activity.RESULT_OK, token("token-bob")).getString("name"));
	}

	@Test
	public void genderMapsToSex() throws Exception {
		String[] tokens = {"token-bob", "token-ann", "token-kim"};
		for (int sex = 0; sex < tokens.length; sex++) {
			// The loop index is the expected sex: Bob (male) 0, Ann (female) 1, Kim (custom) 2,
			// with callback numbers 10 to 12.
			assertEquals(sex, login(10 + sex, Activity.RESULT_OK, token(tokens[sex])).getInt("sex"));
			Facebook.logout();
		}
		// Sam's profile has no gender: the login succeeds, with no sex kept from Kim's or Ann's.
		login(13, Activity.RESULT_OK, token("token-ann"));
		Facebook.logout();
		assertEquals(2, login(14, Activity.RESULT_OK, token("token-sam")).getInt("sex"));
	}

	@Test
	public void failedLoginsReportCancelOrFail() throws Exception {
		// A cancelled screen with no data reports cancel rather than fail.
		assertEquals("cancel", login(5, Activity.RESULT_CANCELED, null).getString("result"));
		assertEquals("fail", login(6, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied")).getString("result"));
		// The Graph server refuses the token (400), and the avatar has no picture to redirect to.
		assertEquals("fail", login(7, Activity.RESULT_OK, token("token-unknown")).getString("result"));
		assertEquals("fail", login(8, Activity.RESULT_OK, token("token-eve")).getString("result"));
		// No login completed: the next login shows the login screen.
		assertEquals("Ann", login(9, Activity.RESULT_OK, token("token-ann")).getString("name"));
	}
}
