/*
 * Lets the player pick a gallery photo or take a camera picture, then turns it into a square image
 * of targetSize pixels per side, encoded as PNG or JPEG bytes. startPick checks the size, chooses
 * the output format and either shows a chooser dialog or starts the single available source. As
 * the IntentRequestHandler passed to requestIntent, this object receives the result in
 * onActivityResult. That method decodes, crops the centre square, scales, compresses into
 * outputStream and sends game event 4, or event 3 when the result is not OK; getImageData then
 * returns the bytes.
 */
package com.valtavik.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

@SuppressLint("FloatMath")
public class ImagePicker implements GameActivity.IntentRequestHandler
{
	public static final int IntentRequestPhotoLibrary = 1;
	public static final int IntentRequestCapureImage = 2;
	public static final int IntentRequestChinaTelcomPay = 3;
	
	/**
	 * Side length in pixels of the output square; startPick rejects values below 8.
	 */
	private int targetSize;
	
	/**
	 * Starting capacity of outputStream; the compress loop doubles it on each retry.
	 */
	private int curBufferSize = 65536;
	
	private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.PNG;
	/**
	 * Reused across picks and holds only the last encoded image.
	 */
	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream(curBufferSize);

	public boolean startPick(boolean pickLibrary, boolean capureImage, int targetSize, boolean isPNG, boolean isJPEG)
	{
		this.targetSize = targetSize;
		
		if(this.targetSize<8) {
			Log.w("ImagePicker", "Too small image size " + this.targetSize + ", can't pick!");
			return false;
		}
		
		// Without a camera the request falls back to the library alone, and fails if the library
		// was not wanted either.
		if(capureImage && !checkCameraHardware(GameActivity.context)) {
			Log.w("ImagePicker", "No camera in this device!");
			capureImage = false;
		}
		
		// JPEG when isJPEG is set, otherwise PNG.
		if(isJPEG) {
			this.outputFormat = Bitmap.CompressFormat.JPEG;
		} else {
			this.outputFormat = Bitmap.CompressFormat.PNG;
		}
		
		// Starts the chosen source's request. With one source only, it runs without the chooser.
		final DialogInterface.OnClickListener chooseListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which matches the chooseList index: 0 gallery, 1 camera, 2 cancel.
				switch(which) {
				case 0:

					Intent pick = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
					GameActivity.activity.requestIntent(pick, ImagePicker.IntentRequestPhotoLibrary, ImagePicker.this);
					break;
					
				case 1:
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);							
					if(ImagePicker.this.targetSize>128) //Too low resolution will be ignore
					{
						// Only for targets above 128 is the camera told to write the full image to
						// the cache file; otherwise the result relies on the thumbnail extra.
						File imageFile = new File(getCapureImageFilePath());
						Uri imageFileUri = Uri.fromFile(imageFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
					}
					GameActivity.activity.requestIntent(intent, ImagePicker.IntentRequestCapureImage, ImagePicker.this);
					break;
					
				case 2:
					// Cancelling in the dialog sends the same event 3 as a failed result.
					GameEvent.send(3);
					break;
				}
			}
		};
		// With both sources the non-cancelable dialog forces one of the three choices.
		if(pickLibrary && capureImage) {
			String[] chooseList = new String[3];
			chooseList[0] = GameActivity.context.getResources().getString(R.string.photo);
			chooseList[1] = GameActivity.context.getResources().getString(R.string.camera);
			chooseList[2] = GameActivity.context.getResources().getString(R.string.cancel);
			
			final AlertDialog.Builder dlg = new AlertDialog.Builder(GameActivity.activity)
					.setTitle(R.string.choose)
					.setItems(chooseList, chooseListener);
			dlg.setCancelable(false);
			
			GameActivity.activity.getHandler().post(new Runnable() {
				public void run() {
					dlg.show();
				}
			});
			// true means the pick has started, not that an image was chosen.
			return true;
		} else if(!pickLibrary && !capureImage) {
			return false;
		}
		// Reuses the dialog listener with the matching index so both paths start the same intents.
		final int source = pickLibrary ? 0 : 1;
		GameActivity.activity.getHandler().post(new Runnable() {
			public void run() {
				chooseListener.onClick(null, source);
			}
		});
		return true;
	}
	
	public byte[] getImageData()
	{
		// Returns a copy of the bytes from the last successful result; empty before any.
		return outputStream.toByteArray();
	}
	
	private boolean checkCameraHardware(Context context)
	{
	    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	private String getCapureImageFilePath() {

		// A fixed name in the cache directory, so each capture overwrites the previous one.
		return GameActivity.context.getCacheDir().getAbsolutePath() + "/temp.png";
	}
	
	private Bitmap loadFromFile(String path)
	{
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, bmpFactoryOptions);
		// The smaller ratio is taken, so the short side shrinks least before the crop. Example:
		// 1000x800 with target 200 gives ratios 4 and 5, so inSampleSize is 4. The decoder may round
		// that down to a power of two.
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)this.targetSize);
        int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)this.targetSize);
        // Sampling applies only when both sides exceed the target; otherwise the image decodes at
        // full size.
        if (heightRatio > 1 && widthRatio > 1) {
            if (heightRatio < widthRatio) {
            	bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
            	bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }
        bmpFactoryOptions.inJustDecodeBounds = false;
        // Second decode, now with pixels, using the sample size chosen above.
        bitmap = BitmapFactory.decodeFile(path, bmpFactoryOptions);
        
        return bitmap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			Bitmap bitmap = null;
			if(requestCode==IntentRequestCapureImage)
			{
				// The camera may return a thumbnail bitmap in the "data" extra.
				if (data != null && data.getExtras() != null)
				{    
					bitmap = (Bitmap) data.getExtras().get("data");
					if(bitmap!=null) { //There are not enough data return by system
						// The thumbnail is dropped when its short side is under 90% of the target,
						// for example 160 px for a 200 target gives 0.8, so the file is loaded
						// instead.
						if(Math.min(bitmap.getWidth(), bitmap.getHeight()) / (float)targetSize<0.9f) //Too low quality, can't preview
						{
							bitmap = null;
						}
					}
				}
				
				if(bitmap==null) { //no usable preview, load the captured file
					String fileName = getCapureImageFilePath();
					bitmap = loadFromFile(fileName);
				}
			}
			else if(requestCode == IntentRequestPhotoLibrary)
			{
				// The gallery result is a content URI; its DATA column gives the file path that
				// loadFromFile needs.
				Uri imageFileUri = data.getData();
				Cursor cursor = GameActivity.activity.getContentResolver().query(imageFileUri, null, null, null, null);
	            cursor.moveToFirst();
	            String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	            cursor.close();
	            bitmap = loadFromFile(imgPath);
			}
			
			// Centre crop to a square; example: 400x300 gives x = 50, y = 0, size 300.
			if (bitmap.getWidth() != bitmap.getHeight())
			{
				int x,y,size;
				if(bitmap.getWidth()>bitmap.getHeight()) {
					x = (bitmap.getWidth()-bitmap.getHeight())/2;
					y = 0;
					size = bitmap.getHeight();
				} else {
					x = 0;
					y = (bitmap.getHeight()-bitmap.getWidth())/2;
					size = bitmap.getWidth();
				}
				bitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
			}
			
			// Scaling after the crop gives exactly targetSize on both sides.
			bitmap = Bitmap.createScaledBitmap(bitmap, this.targetSize, this.targetSize, true);
			
			while(true) { //Loop for the case that the buffer is not enough
				try {
					// Clears the previous image's bytes so the stream holds only this one.
					this.outputStream.reset();
					bitmap.compress(this.outputFormat, 100, this.outputStream);
					
					break;
				} catch (IndexOutOfBoundsException e) {
					curBufferSize *= 2;
					Log.w("ImagePicker", "Buffer is not enough, resize to " + curBufferSize);
					this.outputStream = new ByteArrayOutputStream(curBufferSize);
				}
			}
			
			// Event 4 tells the game the bytes are ready for getImageData.
			GameEvent.send(4);
		}
		else {
			GameEvent.send(3);
		}
	}

}
