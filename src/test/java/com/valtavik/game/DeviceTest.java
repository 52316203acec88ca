/*
 * Exercises the device-facing helpers against a launched GameActivity: image picking from the
 * library and the camera, the source chooser and cancellations, location updates gated by runtime
 * permissions, the mail chooser and the app's folders. Results of started activities are fed back
 * through ShadowActivity.receiveResult, and GameEvent calls are counted from the Lua bridge's log
 * lines.
 */
package com.valtavik.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.vending.billing.PlayStoreBillingService;
import com.valtavik.email.MyEamil;
import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.Start;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Native graphics mode gives bitmaps real pixel data, so pictures drawn here can be compressed,
 * decoded and sampled by colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {
	/**
	 * Set by each test's launch; answer() reads the requests started on it.
	 */
	GameActivity activity;

	/** The media store's images: each row's "_data" column is the file's path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by a test before the provider is registered; every query returns one row pointing at
		 * this file, whatever the URI or selection.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
			cursor.addRow(new Object[] {1, "gallery.png", path});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void launch() {
		// Launching with a store binder lets GameActivity's billing setup and inventory query
		// finish before each test.
		activity = Start.launch(new PlayStoreBillingService(), new Intent(Intent.ACTION_MAIN));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts exact log lines, so events(4) counts only calls carrying event 4, across the whole
	 * test so far.
	 */
	static int events(int event) {
		return java.util.Collections.frequency(Start.logs("Cocos2dxLuaJavaBridge"), "callLuaGlobalFunctionWithString onGameEvent " + event);
	}

	/** A red picture with a blue centred square as large as its short side. */
	static Bitmap picture(int width, int height) {
		// For 400x300, size is 300 and the clip is (50, 0, 350, 300), leaving red bands 50 px wide
		// on the left and right. For 60x80, the square spans y 10 to 70.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		int size = Math.min(width, height);
		canvas.clipRect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
		canvas.drawColor(Color.BLUE);
		return bitmap;
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the saved pixels.
	 */
	static File save(Bitmap bitmap, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The picker's image: of the size, with the blue square at each edge's middle (centre-cropped). */
	static void assertCroppedSquare(ImagePicker picker, int size) {
		byte[] data = picker.getImageData();
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(size, image.getWidth());
		assertEquals(size, image.getHeight());
		// Each point sits one pixel inside the middle of an edge. A correct centre crop of these
		// pictures is all blue there, while an uncropped scale keeps red: 400x300 squeezed to
		// 64x64 has red up to about x 8.
		int[][] points = {{1, size / 2}, {size - 2, size / 2}, {size / 2, 1}, {size / 2, size - 2}};
		for (int[] p : points) {
			int pixel = image.getPixel(p[0], p[1]);
			// Loose thresholds accept colours slightly blended by scaling or compression.
			assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
		}
	}

	/** Answers the request that the pick started; the request's intent. */
	ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
		// Runs queued main-looper work first so the request exists.
		// getNextStartedActivityForResult removes the request, so each call answers the next
		// pending one.
		idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Routes the result to the activity's onActivityResult; the following idle lets the
		// picker's follow-up work finish.
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
		idle();
		return request;
	}

	@Test
	public void libraryPickGivesACentreCroppedPng() throws Exception {
		Gallery.path = save(picture(400, 300), new File(activity.getCacheDir(), "gallery.png")).getPath();
		// Registered under the authority "gallery", so the content URI below resolves to Gallery's
		// query.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		ImagePicker picker = new ImagePicker();
		assertTrue(picker.startPick(true, false, 64, true, false));
		ShadowActivity.IntentForResult request = answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(ImagePicker.IntentRequestPhotoLibrary, request.requestCode);
		assertCroppedSquare(picker, 64);
		// 0x89 is the first byte of the PNG signature.
		assertEquals((byte) 0x89, picker.getImageData()[0]);
		// One successful pick sends event 4 once.
		assertEquals(1, events(4));
	}

	@Test
	public void cameraCaptureUsesThePreviewOrTheFile() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ImagePicker picker = new ImagePicker();
		// 64 px: no file asked for; a 60 px preview is 94% of it and is used.
		assertTrue(picker.startPick(false, true, 64, false, true));
		ShadowActivity.IntentForResult request = answer(Activity.RESULT_OK, new Intent().putExtra("data", picture(60, 80)));
		assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.getAction());
		assertEquals(ImagePicker.IntentRequestCapureImage, request.requestCode);
		// Without a file request, the capture intent carries no extras, so no EXTRA_OUTPUT is
		// given.
		assertNull(request.intent.getExtras());
		assertCroppedSquare(picker, 64);
		// 0xFF is the first byte of a JPEG stream, so this capture's data is not PNG.
		assertEquals((byte) 0xFF, picker.getImageData()[0]);

		// 200 px: the camera writes temp.png; a 100 px preview is under 90% and the file is used.
		assertTrue(picker.startPick(false, true, 200, true, false));
		idle();
		// peek leaves the request queued for answer() to take.
		Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(activity.getCacheDir(), "temp.png").getPath(), output.getPath());
		// Writes the 300x400 picture to the EXTRA_OUTPUT path, where the camera puts its full-size
		// image.
		save(picture(300, 400), new File(output.getPath()));
		answer(Activity.RESULT_OK, new Intent().putExtra("data", picture(100, 100)));
		// 300x400 is centre-cropped to 300x300, then scaled down to 200.
		assertCroppedSquare(picker, 200);
		// A camera that answers with no extras at all: the file (still the 300x400 picture) is used.
		assertTrue(picker.startPick(false, true, 150, true, false));
		answer(Activity.RESULT_OK, new Intent());
		assertCroppedSquare(picker, 150);
		// Three successful captures, so event 4 has been sent three times.
		assertEquals(3, events(4));
	}

	@Test
	public void chooserCancelAndRefusals() {
		ImagePicker picker = new ImagePicker();
		// A size of 7, and a call with neither source, are both refused with false.
		assertFalse(picker.startPick(true, true, 7, true, false));
		assertFalse(picker.startPick(false, false, 64, true, false));
		// Both sources but no camera: the library's request starts directly.
		assertTrue(picker.startPick(true, true, 64, true, false));
		idle();
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(picker.startPick(true, true, 64, true, false));
		idle();
		// With a camera present, both sources are offered in a dialog; item 2 is Cancel.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a picture", shadowOf(chooser).getTitle().toString());
		assertArrayEquals(new CharSequence[] {"Photo library", "Camera", "Cancel"}, shadowOf(chooser).getItems());
		shadowOf(chooser).clickOnItem(2);
		idle();
		// Cancelling in the chooser sends event 3 and starts no activity.
		assertEquals(1, events(3));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		assertTrue(picker.startPick(false, true, 64, true, false));
		// A cancelled camera result also sends event 3, making two in total.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(2, events(3));
	}

	@Test
	public void locationAsksForPermissionsAndKeepsTheNewestFix() {
		// The latitude reads 0 before any fix arrives.
		assertEquals(0f, GameLocation.getLatitude(), 0f);
		GameLocation.startUpdate();
		idle();
		// Coarse and fine location are asked for together, in one request.
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) GameActivity.context.getSystemService(Context.LOCATION_SERVICE));
		// No updates are asked for until the user has granted both permissions.
		locations.simulateLocation(fix);
		idle();
		assertEquals(0f, GameLocation.getLatitude(), 0f);
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(activity).grantPermissions(permissions);
		// Called by hand because granting in the shadow does not invoke the callback; request code
		// 2 is passed as shown.
		activity.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle();
		locations.simulateLocation(fix);
		idle();
		// The 1e-4 tolerance covers the float precision of the returned coordinates.
		assertEquals(48.8566f, GameLocation.getLatitude(), 1e-4f);
		assertEquals(2.3522f, GameLocation.getLongitude(), 1e-4f);
	}

	@Test
	public void mailOpensAChooserForTheSupportAddress() {
		MyEamil.Action_sendto("");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please tell us about your problem.", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pathsAreTheAppsFilesAndCacheFolders() {
		// Both are compared as absolute paths.
		assertEquals(activity.getFilesDir().getAbsolutePath(), FileStreamPathUtil.getAppFilesPath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), FileStreamPathUtil.getAppCachePath());
	}
}
