package com.valtavik.gp.gdlotus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.android.vending.billing.PlayStoreBillingService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void launchCopiesDataOncePerVersionAndListsProducts() throws Exception {
		GameActivity activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
		File data = new File(activity.getFilesDir(), "data");
		assertEquals("config 1\n", new String(Files.readAllBytes(new File(data, "config.txt").toPath()), "UTF-8"));
		assertTrue(new File(data, "level1.txt").isFile());
		assertEquals("1.0.0", activity.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getString("resource_app_version", null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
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
}
