/*
 * Hosts the Lua game activity and prepares it before the engine starts: when the stored app
 * version differs from the running one, it copies the bundled data assets into internal storage,
 * then sets up Facebook, Google Play in-app billing, TalkingData and Kochava. Billing runs through
 * static state shared by the listeners and static methods. Setup queries the inventory, which
 * fills purchaseList with owned packs and skuDetailList with product details. purchaseSku starts a
 * purchase, and its listener queues the purchase and starts consumption. The consume listener
 * reports each result to Payment and GameEvent and then moves on to the next queued purchase.
 * onCreate must run first, since it assigns activity and mHelper, which the static methods use.
 */
package com.valtavik.gp.gdlotus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.valtavik.game.ApplicationUtil;
import com.valtavik.game.Facebook;
import com.valtavik.game.GameEvent;
import com.valtavik.game.GameLocation;
import com.valtavik.game.Kochava;
import com.valtavik.payment.Payment;
import com.valtavik.util.IabHelper;
import com.valtavik.util.IabResult;
import com.valtavik.util.Inventory;
import com.valtavik.util.Purchase;
import com.valtavik.util.SkuDetails;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class GameActivity extends AppActivity{

	static final String TAG = "GameActivity";
    /**
     * Both are assigned in onCreate; purchaseSku passes activity as the host of the purchase flow.
     */
    public static Context context;
	public static GameActivity activity;
	private CallbackManager fbCallBackManager;
	private AudioManager audio;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, IntentRequestHandler> intentRequestMap = new HashMap<Integer, IntentRequestHandler>();
	private Handler mHandler = new Handler();
	private ProgressDialog loadingDlg;
	
	public interface IntentRequestHandler {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		IntentRequestHandler handler = intentRequestMap.get(requestCode);
		if(handler != null) {
			// The handler is removed before it runs, so each registration fires at most once.
			intentRequestMap.remove(requestCode);
			handler.onActivityResult(requestCode, resultCode, data);
		} else {
			fbCallBackManager.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	@Override
	protected void onCreate(Bundle icicle) {
		
	    context = getApplication();
		activity = this;
		
		// The dialog stays up only while the resource check and copy run, and is dismissed on both
		// the success and failure paths.
		loadingDlg = ProgressDialog.show(this,null,"hello");
		
		try {
			SharedPreferences preferences = getSharedPreferences("AppConfig", MODE_PRIVATE);
			String appVersion = ApplicationUtil.getApplicationVersion();
			// On first launch nothing is stored, so the default "0.0.0" is compared and any other
			// version triggers the copy. Once the new version is saved, later launches of the same
			// version skip it. The comparison ignores case.
			if(!appVersion.equalsIgnoreCase(preferences.getString("resource_app_version", "0.0.0"))) {
				prepareResource();
				Editor editor = preferences.edit();
				editor.putString("resource_app_version", appVersion);
				// The version is written only after prepareResource returns, so an interrupted
				// copy is never marked done.
				editor.commit();
			}
		}catch (Exception e) {
			e.printStackTrace();
			loadingDlg.dismiss();
			// Any failure ends the process with -1 before super.onCreate. Because the version was
			// not saved, the next launch repeats the copy.
			System.exit(-1);
		}
		loadingDlg.dismiss();
		
		super.onCreate(icicle);
		
		// The orientation is fixed to landscape here, and onResume applies it again if it has
		// changed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Log.i(TAG, "initFaceBook");
		try {
			initFaceBook();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Intent intent = getIntent();  
	    Uri uri = intent.getData();
		  // A deep-link launch only logs its data, scheme and "from" parameter here. The same uri
		  // is passed to Kochava further down.
		  if( uri != null){
			System.out.println("dataString:" + intent.getDataString());  
			  
			String scheme = intent.getScheme();  

			String from = uri.getQueryParameter("from");
			
			System.out.println("scheme:" + scheme);
			if(from != null) {
				System.out.println("from:" + from);
			} else {
				System.out.println("from is null");
			}
		}
		
		 /**
		 *Google Play interface
		 */ 

			try {
				
			    Log.i(TAG, "Google Play init");
			    String base64EncodedPublicKey ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAntvYKo8CW+obqn5HeEqGIw4UI3bn+AYSMzvZ884KpzUcbi/Vrw44ZPK2Jqy6HdhKaVuIFNC5x0v8xkWWiZTSvV21iPaA77hPzyhsaXYjs1u2fF3P8bEnpzkDOhcnX0O7mg6iM2n3n+bZrzMqvZVbNwF0cFE5E5FBXnz57ZZzSp9pLHQqO9Q9qKnUkGq6r9AwO5WCA4pl45KscKGLzKcRAns/LGS8Wqx0WyL3niMDXEPag4DH4E4JbLOCvuME8jX46ygPdk6fIFCxn3vA0n2Hlt7A9yMZeUV8XWuRSqvYHhJHEUmpujwt5NvktEj+/dR7WKtn5P0OxH0Dokgg7N9GqwIDAQAB";
				// The helper is kept in the static mHelper, which the static purchase and consume
				// methods and all three billing listeners read.
				mHelper = new IabHelper(this, base64EncodedPublicKey);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					   public void onIabSetupFinished(IabResult result) {
					    Log.i(TAG, "Setup finished.");
					    if (!result.isSuccess()) {
					     // Oh noes, there was a problem.
					     Log.e(TAG, "Problem setting up in-app billing: " + result);
					     return;
					    }
					    // Have we been disposed of in the meantime? If so, quit.
					    if (mHelper == null) return;
					    // IAB is fully set up. Now, let's get an inventory of stuff we own.
					    Log.i(TAG, "Setup successful. Querying inventory.");
			            // The six pack SKUs are passed so that the query returns their details as
			            // well as ownership, which the inventory listener collects.
			            List<String> additionalSkuList = new ArrayList<String>();
			            
			            additionalSkuList.add(SKU_PACK1);
			            additionalSkuList.add(SKU_PACK2);
			            additionalSkuList.add(SKU_PACK3);
			            additionalSkuList.add(SKU_PACK4);
			            additionalSkuList.add(SKU_PACK5);
			            additionalSkuList.add(SKU_PACK6);
			            
				        mHelper.queryInventoryAsync(true,additionalSkuList,mGotInventoryListener);	
					   }
					  });
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			 /**
			  *talkingData interface
			 **/
			try
			{
				// Both IDs come from the manifest meta-data. Any failure in this block is only
				// logged, so startup continues without TalkingData.
				String TDGA_APP_ID = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TDGA_APP_ID");
		        String TDGA_CHANNEL_ID = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TDGA_CHANNEL_ID");
		        
		        Log.i(TAG, TDGA_APP_ID);
		        Log.i(TAG, TDGA_CHANNEL_ID);
		        
		        TalkingDataGA.init(this, TDGA_APP_ID, TDGA_CHANNEL_ID);
		        TDGAAccount.setAccount("");
			}
	        catch(Exception e)
	        {
	        	Log.e(TAG,"talkingData data get error !");
	        }

			/**
			* Kochava 
			 **/

			try
			{
		        Log.e(TAG,"Kochava init !");

				// Any error from Kochava setup or deep-link reporting is only logged and does not
				// stop startup.
				Kochava.initSDK(this);
				// The launch intent's deep link, read above, is reported once Kochava is set up.
				if(uri != null) {
					Kochava.reportDeepLinking(uri);
				}
			}
	        catch(Exception e)
	        {
	        	Log.e(TAG,"Kochava init error !");
	        }
		 
	}
	
	 // Purchase finished
	 static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	  // When the helper is gone or the purchase failed, Payment gets false and event 15 is sent.
	  // On success, Payment is not told yet; the purchase is queued and consumed, and the consume
	  // listener reports the outcome.
	  public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	  {
	   Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	   // if we were disposed of in the meantime, quit.
	   if (mHelper == null) 
	   {
		    Payment.googlePlayCallback(false);
	        GameEvent.send(15);
		   return;
	   }
	   

	   if (result.isFailure()) {
	    // Handle error
	        Payment.googlePlayCallback(false);
	        GameEvent.send(15);
	    return;
	   }
	   else 
	   {
	    Log.d(TAG, "Purchase successful.");
	    purchaseList.add(purchase);
	    consumeSku();
	   }
	   
	  }
	 };
	 
	 /**
	  * Allows at most one consumeAsync call in flight. consumeSku(Purchase) sets it, and the
	  * consume listener clears it first thing, whatever the outcome.
	  */
	 static boolean isInConsume = false;
	 
	 // Called when consumption is complete
	 static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	  public void onConsumeFinished(Purchase purchase, IabResult result) {

		
		  isInConsume = false;
		  
	   Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	   
       // if we were disposed of in the meantime, quit.
       if (mHelper == null) 
       {
	       
	        GameEvent.send(15);
		    Payment.googlePlayCallback(false);
	        return;
       }
	   
	   if (result.isSuccess()) {
	    Log.d(TAG, "Consumption successful. Provisioning.");
	    
		 Log.d(TAG, "purchase:" + purchase.toString());
		
		 // The receipt JSON and signature are stored before the true callback, so Payment can read
		 // them while it handles that callback.
		 Payment.setLastPaymentRepcipt(purchase.getOriginalJson());
		 Payment.setExtraPaymentData(purchase.getSignature());
	    
        GameEvent.send(14);
        Payment.googlePlayCallback(true);
	    // Removing the consumed purchase and calling consumeSku again chains the queue. Example:
	    // with packs A and B queued, the first pass starts A and the flag blocks B; when A
	    // succeeds, it is removed and the next pass starts B. On failure, the purchase stays
	    // queued and the chain stops until consumeSku is called again.
	    purchaseList.remove(purchase);
	    consumeSku();
	   }
	   else 
	   {
	    Log.e(TAG, "Error while consuming: " + result);
	        GameEvent.send(15);
		    Payment.googlePlayCallback(false);
	   }
	   Log.d(TAG, "End consumption flow.");
	  }
	 };
	 
	 /**
	  * Creates the callback manager that onActivityResult falls back to and hands it to the
	  * Facebook login helper. If this throws in onCreate, fbCallBackManager stays null.
	  */
	 public void initFaceBook(){
		FacebookSdk.sdkInitialize(this);
		AppEventsLogger.activateApp(getApplication());
		fbCallBackManager = CallbackManager.Factory.create();
		Facebook.initfbLogin(fbCallBackManager);
	 }
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 // Request 2 is GameLocation's. Its updates start once both permissions are granted.
		 if(requestCode == 2 && grantResults.length == 2
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			 GameLocation.startUpdate();
		 }
	 }
	 @Override
	 protected void onPause() {
		 Log.e(TAG,"android onPause");
		 super.onPause();
	 }
	 
	@Override
	protected void onResume() {
		Log.e(TAG,"android onResume");
		
		// Re-applies landscape when the requested orientation has been changed while the activity
		// was in the background.
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        Log.e(TAG,"=============onResume=====");
		super.onResume();
	}
	

	@Override
	protected void onStop() {
		
			Log.i(TAG,"onStop");
			Log.e(TAG,"=============onStop=====");

        super.onStop();
    }
	@Override
	protected void onDestroy() {
		
			Log.i(TAG,"onDestroy");

			super.onDestroy();
			// The helper is set to null even if dispose throws, so any billing callback that
			// arrives later takes its null-helper branch.
			if (mHelper != null){
				try {
					mHelper.dispose();	
					mHelper = null;			
					}catch (Exception e) {
						mHelper = null;
					}
			}
// Ends the whole process, so static fields such as purchaseList, skuDetailList and isInConsume
// start fresh on the next launch.
System.exit(0);
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			Log.i(TAG, "KEYCODE_VOLUME_UP");
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			Log.i(TAG, "KEYCODE_VOLUME_DOWN");
			break;
		case KeyEvent.KEYCODE_BACK:
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.confirm_exit)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GameActivity.this.finish();
				}
			}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("GamActivity", "Cancel exit game!");
				}
			}).show();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	public Handler getHandler() {
		return this.mHandler;
	}
	/**
	 * The handler is stored before the launch so that it is in place when the result returns. A
	 * null intent only registers the handler. A null handler launches the intent anyway, and its
	 * result then falls through to the Facebook callback manager.
	 */
	public void requestIntent(Intent intent, int requestCode, IntentRequestHandler handler) {
		if(handler != null) {
			intentRequestMap.put(requestCode, handler);
		}
		if(intent != null) {
			startActivityForResult(intent, requestCode);
		}
	}
    
	static List<Purchase> purchaseList = new ArrayList<Purchase>();
	static List<SkuDetails> skuDetailList = new ArrayList<SkuDetails>();
    
    /**
     * Runs once after billing setup succeeds. It appends to both lists without clearing them.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener  = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Log.d(TAG, "Query inventory finished.");   
        	if (mHelper == null) return;
            
        	if (result.isFailure()) {
            	Log.e(TAG, "Failed to query inventory: " + result);
                return;
        	}
        	Log.d(TAG, "Query inventory was successful.");
        	// SKU_PREFIX plus 1 to 6 gives the same six names as SKU_PACK1 to SKU_PACK6. Owned
        	// packs are only queued here; they are consumed when a later purchase finishes and
        	// calls consumeSku.
        	for (int i=1;i<=6 ;i++ )
        	{
        		Purchase ownedItem = inventory.getPurchase(SKU_PREFIX+i);
            	if (ownedItem != null){
            		Log.d(TAG, "We have pack"+i);
            		purchaseList.add(ownedItem);
            	}
        	}

        	for (int i=1;i<=6 ;i++ )
        	{
	            SkuDetails detail = inventory.getSkuDetails(SKU_PREFIX+i);
	            if (detail != null){
	             Log.d(TAG,"detail.getSku():"+detail.getSku()); 
		             Log.d(TAG,"detail.getType():"+detail.getType()); 
		             Log.d(TAG,"detail.getPrice():"+detail.getPrice());
		             Log.d(TAG,"detail.getTitle():"+detail.getTitle());
		             Log.d(TAG,"detail.getDescription():"+detail.getDescription());
		             Log.d(TAG,"detail.toString():"+detail.toString());
	             skuDetailList.add(detail);
	            }	        	    
        	}

        	
        	Log.d(TAG, "Initial inventory query finished;");
        }
 	};
 	
	public void doMOLPointsWalletPay(String orderId, String productName, String uid, int price){
	}
    
    /**
     * The request code for the purchase flow. Its result passes through onActivityResult to
     * mHelper.handleActivityResult.
     */
    static final int RC_REQUEST = 10001;

    static final String SKU_PREFIX = "com.valtavik.gp.gdlotus.gempack";
    
    static final String SKU_PACK1 = SKU_PREFIX+"1";
    static final String SKU_PACK2 = SKU_PREFIX+"2";
    static final String SKU_PACK3 = SKU_PREFIX+"3";
    static final String SKU_PACK4 = SKU_PREFIX+"4";
    static final String SKU_PACK5 = SKU_PREFIX+"5";
    static final String SKU_PACK6 = SKU_PREFIX+"6";
    
    static IabHelper mHelper;
    
    /**
     * uid goes to the helper as the purchase's extra data. If launching throws, Payment gets false
     * and event 15 is sent, just as for a failed purchase.
     */
    public static void purchaseSku(String skuName,String uid) {
       
    	Log.d(TAG, "purchase button clicked; launching purchase flow for " + skuName);
        
       
    	try {
			mHelper.launchPurchaseFlow(activity, skuName, RC_REQUEST,mPurchaseFinishedListener,uid);
   		} catch (Exception e) {
   			
   			Log.i(TAG, "GameEvent.PURCHASE_FAILED");
   			e.printStackTrace();
		    Payment.googlePlayCallback(false);
		    GameEvent.send(15);
		}
    	
 
    }
    
    /**
     * Each pass starts at index 0, but the isInConsume flag lets only the first call start
     * consumption. The others return at once, so purchases are consumed one at a time, oldest
     * first.
     */
    public static void consumeSku() {
    	Log.e(TAG, "consumeSku");

    	for (int i=0;i<purchaseList.size();i++ ) {
    		Purchase p = purchaseList.get(i);
    		consumeSku(p);
        }
    }
    
    public static void consumeSku(Purchase p) {
    	
        if(!isInConsume){
        	isInConsume = true;   
            Log.d(TAG, "consumeSku: " + p.getSku());
    		mHelper.consumeAsync(p, mConsumeFinishedListener);
        }

    }
    
    /**
     * Builds a JSON object keyed "1", "2", and so on, in skuDetailList order. For example, two
     * details give {"1":{...},"2":{...}}. An empty list gives "{}", and any exception returns "".
     */
    public static String getProducts() {
    	Log.d(TAG, "getProducts begin");
    	try {
    		JSONObject json = new JSONObject();
    		int i = 1;
    		for(SkuDetails detail:skuDetailList) {
    		 JSONObject mjson = new JSONObject();
    		 mjson.put("Sku",detail.getSku());
        	 mjson.put("Type",detail.getType());
        	 mjson.put("Price",detail.getPrice());
        	 mjson.put("Title",detail.getTitle());
        	 mjson.put("Code",detail.getCode());
        	 mjson.put("Description",detail.getDescription());
        	 json.put(String.format("%d", i++), mjson);
    		}
    	return json.toString();	
       	}catch (Exception e) {
   			e.printStackTrace();
 		}
 		return "";
    }    
    
    
	private void prepareResource() throws IOException{
		
		Log.i(TAG, "Preparing the resource data...");
		
		String appBasePath = getApplication().getFilesDir().getAbsolutePath();
		
		// Copies the assets tree under res/data into a data folder inside the app's files
		// directory.
		copyAssetFolder("res/data", appBasePath + "/" + "data");
	}
	
	/**
	 * mkdir creates only the last path level. That is enough here because each recursive call runs
	 * after its parent folder was made. Existing files at the target are overwritten.
	 */
	private void copyAssetFolder(String assetFolder, String dataFolder) throws IOException {
		File dataDirFile = new File(dataFolder);
		dataDirFile.mkdir();
		AssetManager assetManager = getAssets();
		Log.d("==========AppActivity=======",dataDirFile.toString());
		String[] files = assetManager.list(assetFolder);
		Log.d("==========AppActivity=======",""+files.length);
		for(int i = 0; i < files.length; i++) {
			String assetPath = assetFolder + "/" + files[i];
			InputStream in = null;
			try {
				in = assetManager.open(assetPath);
			}catch (FileNotFoundException e) {
				// Entries that cannot be opened as files are treated as subfolders
				Log.i(TAG, "Assert Folder:" + files[i]);
				// After recursing, in is still null, so the copy step below is skipped for this
				// entry.
				copyAssetFolder(assetPath, dataFolder + "/" + files[i]);
			}
			if(in != null) {
					FileOutputStream f = new FileOutputStream(dataFolder + "/" + files[i]);
					// Contents are copied in 1024-byte chunks until read returns -1.
					byte[] buf = new byte[1024];
					int len;
					// A read or write error reaches onCreate, so the copy is retried on the next launch.
					try {
						while ((len = in.read(buf)) != -1) {
							f.write(buf, 0, len);
						}
					} finally {
						f.close();
						in.close();
					}
			
			}
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    }
}
