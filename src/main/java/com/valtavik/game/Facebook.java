/*
 * Bridges Facebook login and link sharing to Lua scripts. login stores a Lua function handle in
 * LuaCallBack, then either reports success at once when already logged in or starts a
 * read-permission login through the activity's handler. Login results reach Lua only after
 * initfbLogin has registered its callback with the activity's CallbackManager. Its success path
 * registers the share callback, shows a progress dialog and runs a Graph "me" request. It then
 * resolves the avatar redirect on a background thread and fills the shared static profile fields.
 * Every outcome goes through callbackHandle, which builds a JSON result and passes it to
 * callBackToLua, which calls the held Lua function on the GL thread and releases it.
 */
package com.valtavik.game;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valtavik.gp.gdlotus.GameActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	private static  String K_APP_URL="https://play.google.com/store/apps/details?id=com.valtavik.gp.ftpoker";
	/**
	 * Sex code reported to Lua; it stays 2 until a profile has been read.
	 */
	private static int gender_ = 2;
	/**
	 * Set true only after the profile and the avatar redirect have both been read; logout clears
	 * it.
	 */
	private static boolean isLogin_ = false;
	static String TAG = Facebook.class.getSimpleName();
	/**
	 * Handle of the Lua function that waits for the next result; 0 means none. Only one is held,
	 * so a new login or share replaces it.
	 */
	private static int LuaCallBack = 0;
	
	static String facebookId; //用户facebook id
	static String name_;
	static String sex_;
	static String avatarURL_; //头像url

	
	public String getUID()
	{
	    return facebookId;
	}	
			
	public String getName()
	{
	    return name_;
	}
				
	/**
	 * Returns the numeric code in gender_, not the sex_ string.
	 */
	public int getSex()
    {
        return gender_;
    }
	
	public String getAvatarURL()
	{
	    return avatarURL_;
	}
		
	public static void login(int func)
    {
		Log.e(TAG,"sdk fb login");
		// The handle is stored before either branch, so both the immediate success and a later
		// login result reach it.
		LuaCallBack = func;
        //已登录，直接回调登录成功
        if (isLogin_)
        {
            callbackHandle(T_LOGINOK);
        }
        //未登录，调用登录
        else
        {
			// The SDK login is posted through the activity's handler rather than run on the
			// caller's thread.
			GameActivity.activity.getHandler().post(new Runnable()
			{
				@Override
				public void run() {
					Log.e(TAG,"sdk fb login run");
					LoginManager.getInstance().logInWithReadPermissions(GameActivity.activity, Arrays.asList("public_profile","email"));
				}
			});

        }
    }

	//fb登录初始化
	public static void  initfbLogin(final CallbackManager  callback){
			LoginManager.getInstance().registerCallback(callback,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							//初始化分享
							initfbShare(callback);
							// The dialog stays up until the Graph request completes; pDialog is
							// shared, so a second overlapping login replaces the reference.
							pDialog = new ProgressDialog(GameActivity.activity);
							pDialog.setMessage("Please Wait..");
					        pDialog.setIndeterminate(false);
					        pDialog.setCancelable(true);
					        pDialog.show();
							
							GraphRequest request = GraphRequest.newMeRequest(
									loginResult.getAccessToken(),
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(
												JSONObject object,
												GraphResponse response) {
											pDialog.dismiss();
											Log.d(TAG, String.valueOf(response.getJSONObject()));
											// The response code read and the avatar request do
											// network I/O, so they run on a new thread rather than
											// in the Graph callback.
											new Thread(){
												public void run(){
													try {
														int responseCode = response.getConnection().getResponseCode();
														// A Graph reply other than HTTP 200 is reported as
														// fail before any field is read.
														if(responseCode != HttpURLConnection.HTTP_OK)
														{
															callbackHandle(T_FAIL);
															return;
														}
														Log.i(TAG,object.toString());
														facebookId = object.getString("id");
														name_ = object.getString("name");
														// A profile may hold no gender; sex_ is then null.
														sex_ = object.optString("gender", null);
														// 0 male, 1 female, 2 unknown, as StatisticalData maps sex.
														gender_ = "male".equals(sex_) ? 0 : "female".equals(sex_) ? 1 : 2;
														URL profile_pic = null;
														try
														{
															// If this URL could not be built, profile_pic stays
															// null and openConnection below throws, which the
															// outer catch reports as T_FAIL.
															profile_pic = new URL("http://graph.facebook.com/" + facebookId + "/picture?type=large");
														    Log.i(TAG, profile_pic + "");
														} catch(MalformedURLException e)
														{
														    e.printStackTrace();
														}
														HttpURLConnection urlConn = (HttpURLConnection)profile_pic.openConnection();
														urlConn.setConnectTimeout(5000);
														urlConn.connect();
														int pictureResponseCode = urlConn.getResponseCode();
														Log.i(TAG,"responseCode: " + pictureResponseCode);
														// Only a temporary redirect counts as success,
														// because the image address is read from its
														// Location header; any other code, including 200,
														// reports fail.
														if(pictureResponseCode != HttpURLConnection.HTTP_MOVED_TEMP)
														{
															urlConn.disconnect();
															callbackHandle(T_FAIL);
														    return;
														}
														avatarURL_ = urlConn.getHeaderField("Location");
														urlConn.disconnect();
														Log.e(TAG, "avatarURL_ =" + avatarURL_);
														
													} catch (JSONException e) {
														callbackHandle(T_FAIL);
														e.printStackTrace();
														return;
													}catch (Exception e){
														callbackHandle(T_FAIL);
														e.printStackTrace();
														return;
													}
													// Reached only when no step above returned, so the
													// success result always carries the fields just
													// read.
													isLogin_ = true;
													callbackHandle(T_LOGINOK);
												}
											}.start();
										}
									});
							Bundle parameters = new Bundle();
							// email and birthday are requested, but only id, name and gender are
							// read from the reply.
							parameters.putString("fields","id,name,email,gender, birthday");
							request.setParameters(parameters);
							request.executeAsync();
						}
						@Override
						public void onError(FacebookException error) {
							Log.e(TAG, error.toString());
							callbackHandle(T_FAIL);
						}
						@Override
						public void onCancel() {
							callbackHandle(T_CANCEL);
						}
					});
		}

	public static ShareDialog fbShareDialog = null;

	/**
	 * Runs on each login success; the dialog is created once, while a callback is registered on
	 * each call.
	 */
	public static void initfbShare(CallbackManager callback){
		if(fbShareDialog == null)
		{
			fbShareDialog = new ShareDialog(GameActivity.activity);

		}


		fbShareDialog.registerCallback(callback, new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                // Only a successful share reaches Lua; cancel and error send nothing, so the
                // pending handle stays held until the next result.
                callbackHandle(T_SHAREOK);
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException error)
            {
            }
        });
	}

	public static void share(String msg, String msgUrl, String imgUrl,int func)
	{
		// The share's result goes to func, held as the pending callback. If the share dialog cannot
		// show link content, nothing is shown and no callback is made.
		LuaCallBack = func;
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			// The link is K_APP_URL and the title is fixed; only msg comes from the caller, as the
			// description.
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle("分享一下")
					.setContentUrl(Uri.parse(K_APP_URL))
					.setContentDescription(msg)
					.build();
			fbShareDialog.show(linkContent);
		}		
	}

	
	public void sendGetUserInfo()
    {
        if (isLogin_)
        {
            // Sends game event 10 only while logged in; otherwise nothing happens.
            GameEvent.send(10);
        }
    }
	
	public static void logout()
	{
	    // Ends the SDK session and clears the flag; the cached profile fields keep their values.
	    LoginManager.getInstance().logOut();
	    isLogin_ = false;
	}
		
	
	/**
	 * Result codes passed to callbackHandle, which maps each to the result string sent to Lua.
	 */
	private final static int T_LOGINOK  = 0;
	private final static int T_SHAREOK  = 1;
	private final static int T_ERROR  = 2;
	private final static int T_FAIL = 3;
	private final static int T_CANCEL  = 4;
	
	protected static void callbackHandle(int resultId)
	{
	    // Example: T_LOGINOK yields
	    // {"result":"success","uid":...,"name":...,"sex":0,"avatar":...}, while T_SHAREOK yields
	    // only {"result":"success"}.
	    JSONObject param = new JSONObject();

		// Stays empty for a code outside the cases below.
		String result = "";
		switch(resultId)
		{
			case T_LOGINOK:
			case T_SHAREOK:
				result = "success";
				break;
			case T_FAIL:
				result = "fail";
				break;
			case T_CANCEL:
				result = "cancel";
				break;
			case T_ERROR:
				result = "error";
				break;
		}
		Log.e(TAG,"FaceBook result = " + result);
		try {
			param.put("result", result);
			if(resultId == T_LOGINOK){
				param.put("uid",facebookId);
				param.put("name", name_);
				param.put("sex", gender_);
				param.put("avatar", avatarURL_);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    callBackToLua(param);
	}

	protected static ProgressDialog pDialog;
	
	
	//回调lua函数
	protected static void callBackToLua(final JSONObject params)
	{
	   
	    // The Lua bridge is called on the GL thread; LuaCallBack is read when the runnable runs,
	    // not when it is posted, so a handle stored in between receives this result.
	    GameActivity.activity.runOnGLThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(LuaCallBack, params.toString());
                // Each handle serves one result: it is released after the call and the field reset
                // to 0.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(LuaCallBack);
                LuaCallBack = 0;
            }
        });
	}
}
