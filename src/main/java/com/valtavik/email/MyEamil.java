/*
 * Opens the device's mail composer with the recipient, subject and body read from string resources
 * through GameActivity.context. Action_sendto wraps an ACTION_SENDTO intent on a mailto: URI in a
 * chooser and starts it from GameActivity.activity.
 */
package com.valtavik.email;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valtavik.gp.gdlotus.GameActivity;
import com.valtavik.gp.gdlotus.R;

public class MyEamil
{
	private static String TAG = MyEamil.class.getSimpleName();
	private static int LuaCallBack = 0;
	
	
	//发送邮件
	public static void Action_sendto(String str)
	{
		Log.e(TAG,"Action_sendto");
		String toemail = GameActivity.context.getResources().getString(R.string.email);
		Uri uri = Uri.parse("mailto:"+toemail);
		Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
		String title = GameActivity.context.getResources().getString(R.string.title);
		intent.putExtra(Intent.EXTRA_SUBJECT,title);
		String content = GameActivity.context.getResources().getString(R.string.content);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		
		String select = GameActivity.context.getResources().getString(R.string.select);
		// The chooser, titled by the select string, asks the user which installed mail app should
		// handle the message.
		Intent pick = Intent.createChooser(intent,select);
		GameActivity.activity.startActivity(pick);

		
	}
	
}
