/*
 * Checks GameActivity on launch and in use: the data files it copies and the resource version it
 * saves, its landscape orientation, the product list it builds from the billing service, volume
 * and back keys, result routing through requestIntent, and onNewIntent. Each test launches its own
 * activity through Start.launch with the default billing service.
 */
package com.valtavik.gp.gdlotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launchCopiesDataOncePerVersionAndListsProducts() throws Exception {
		GameActivity activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		File data = new File(activity.getFilesDir(), "data");
		assertEquals("config 1\n", new String(Files.readAllBytes(new File(data, "config.txt").toPath()), "UTF-8"));
		assertTrue(new File(data, "level1.txt").isFile());
		// The copied version is saved under resource_app_version in the AppConfig preferences; the
		// relaunch below expects that saved value to stop a second copy.
		assertEquals("1.0.0", activity.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getString("resource_app_version", null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// getProducts is static and gives JSON keyed by the pack numbers as strings, "1" to "6",
		// each holding its SKU; there are six because the billing service's catalogue has six gem
		// packs.
		JSONObject products = new JSONObject(GameActivity.getProducts());
		assertEquals(6, products.length());
		for (int i = 1; i <= 6; i++) {
			assertEquals("com.valtavik.gp.gdlotus.gempack" + i, products.getJSONObject("" + i).getString("Sku"));
		}

		// The same version again: nothing is copied.
		new File(data, "level1.txt").delete();
		Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		assertFalse(new File(data, "level1.txt").exists());
	}

	static boolean press(Activity activity, int keyCode) {
		// Calling onKeyDown directly gives whether the activity handled the key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Presses back and answers the exit dialog with the button. */
	static void answerExit(Activity activity, int button) {
		// Back must be handled (true), so the activity asks instead of finishing at once.
		assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit the game?", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(button).performClick();
		// Idling runs anything the click posted to the main looper before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void volumeKeysMoveMusicAndBackAsksBeforeExit() {
		GameActivity activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
		// Each volume key moves the music stream by one step: 5 up to 6, then down twice to 4.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		answerExit(activity, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		// No keeps the game running; only Yes finishes it.
		answerExit(activity, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestedResultReachesItsHandlerOnce() {
		GameActivity activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		final List<String> results = new ArrayList<String>();
		Intent pick = new Intent("pick");
		activity.requestIntent(pick, 42, (requestCode, resultCode, data) -> results.add(requestCode + " " + resultCode));
		assertSame(pick, shadowOf(activity).getNextStartedActivityForResult().intent);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		// A second result for request code 42 must not reach the handler again, so the list holds
		// one entry, "42 -1", since RESULT_OK is -1.
		activity.onActivityResult(42, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("42 " + Activity.RESULT_OK), results);
	}

	@Test
	public void newIntentBecomesTheIntent() {
		GameActivity activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		Intent open = new Intent(Intent.ACTION_VIEW);
		// Activity does not replace its intent on a new intent by itself, so this checks that
		// GameActivity does.
		activity.onNewIntent(open);
		assertSame(open, activity.getIntent());
	}
}
