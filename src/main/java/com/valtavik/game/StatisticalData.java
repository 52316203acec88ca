/*
 * Forwards game analytics, passed in as JSON strings, to the tenddata SDK (TDGA classes), the
 * Facebook AppEventsLogger and the Kochava class. initSDK must run first, because it creates the
 * two static loggers. reportAccountLogin reads activateLogger, and reportMissonComplete and
 * reportCustomEvent read logger, without creating them. Each reporting method parses its argument
 * with JSONObject and reads fixed keys. A missing key or malformed JSON throws inside the try and
 * is only printed, so nothing further is reported for that call. Many methods only write their own
 * name to the log and ignore their argument.
 */
package com.valtavik.game;

import android.os.Bundle;
import android.util.Log;

import com.valtavik.gp.gdlotus.GameActivity;
import com.facebook.appevents.AppEventsLogger;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticalData {
    final static String TAG = "StatisticalData";
    static AppEventsLogger logger;
    static AppEventsLogger activateLogger;
    /**
     * The string argument is not read. Both loggers are bound to GameActivity.activity, so that
     * static field must already hold the activity, and each call sends the activate event again.
     */
    public static void initSDK(String string){
        Log.i(TAG,"initSDK");
        activateLogger = AppEventsLogger.newLogger(GameActivity.activity);
        activateLogger.logEvent("fb_mobile_activate_app");
        logger = AppEventsLogger.newLogger(GameActivity.activity);
    }

    /**
     * Expects JSON with an account_id key and marks that account's charge as succeeded; only
     * JSONException is caught.
     */
    public static void reportPurchaseEventSuccess(String string){
        Log.e(TAG, "onChargeSuccess param:" + string.toString());
        try {
            JSONObject jo = new JSONObject(string);
            String account_id = jo.getString("account_id");
            //充值成功
            TDGAVirtualCurrency.onChargeSuccess(account_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportPurchaseEvent(String string){
        Log.e(TAG, "reportPurchaseEvent param:" + string.toString());
        try {
            JSONObject jo = new JSONObject(string);
            String account_id = jo.getString("account_id");
            Log.e(TAG, "onChargereportPurchaseEventRequest account_id:" + account_id);
            String event_name = jo.getString("event_name");
            Log.e(TAG, "onChargereportPurchaseEventRequest event_name:" + event_name);
            double price = jo.getDouble("price");
            Log.e(TAG, "onChargereportPurchaseEventRequest price:" + price);
            String unit = jo.getString("unit");
            Log.e(TAG, "onChargereportPurchaseEventRequest unit:" + unit);
            // price and amount both come from getDouble, and amount is then narrowed to float: 2.5
            // stays 2.5f, but 0.1 becomes the nearest float value.
            float amount = (float)jo.getDouble("amount");
            Log.e(TAG, "onChargereportPurchaseEventRequest amount:" + amount);
            String type = jo.getString("type");
            Log.e(TAG, "onChargereportPurchaseEventRequest type:" + type);
            //玩家充点
            TDGAVirtualCurrency.onChargeRequest(account_id,event_name,price,unit,amount,type);
            // This replaces the static logger, first set by initSDK, with a new one on every
            // purchase. reportMissonComplete and reportCustomEvent use this field.
            logger = AppEventsLogger.newLogger(GameActivity.activity);

            // BigDecimal.valueOf uses the double's shortest decimal text, so a price of 0.99 is
            // logged as exactly 0.99; the currency is always USD, whatever unit holds.
            logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));

            Kochava.reportPurchaseEvent(account_id,event_name,price,unit,amount,type,Currency.getInstance("USD"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public static void reportAccountLogin(String param){
//      例：
//      {
//        account_id: "3713921"，
//          login_type: "quick_login | account_login | sns_login"，
//          account_name: "Player"，
//          snsid: "如果登录方式是第三方登录，那么需要得到对应的第三方id"|"facebook"
//          level: 1，
//          sex: 1,
//      }

        Log.e(TAG, "reportAccountLogin param:" + param.toString());
        try {


            JSONObject jo = new JSONObject(param);
            String account_id = jo.getString("account_id");
            String login_type = jo.getString("login_type");
            String account_name = jo.getString("account_name");
            String snsid = "";



            // optString gives an empty string when snsid is absent, and snsid stays empty for
            // every other login type, which keeps it out of the Bundle below.
            if(login_type.equals("sns_login"))
                snsid = jo.optString("snsid");
            int level = jo.getInt("level");
            int sex = jo.getInt("sex");

            // setAccount comes first because the returned account object is the one that receives
            // the name, type, level and gender set below.
            TDGAAccount account = TDGAAccount.setAccount(account_id);
            account.setAccountName(account_name);

            TDGAAccount.AccountType type = TDGAAccount.AccountType.ANONYMOUS;
            // quick_login and any unrecognised type give ANONYMOUS, and account_login gives
            // REGISTERED. sns_login gives TYPE1 only when snsid is exactly "facebook"; any other
            // sns_login stays ANONYMOUS.
            if(login_type.equals("quick_login"))
                type = TDGAAccount.AccountType.ANONYMOUS;
            else if(login_type.equals("account_login"))
                type = TDGAAccount.AccountType.REGISTERED;
            else if(login_type.equals("sns_login"))
            {
                if(snsid.equals("facebook"))
                {
                    type = TDGAAccount.AccountType.TYPE1;//facebook
                }
            }

            account.setAccountType(type); //设置账号类型.如果账号没有设置类型,将默认为"ANONYMOUS——匿名账号"
            account.setLevel(level); //设置玩家等级
            TDGAAccount.Gender gender = TDGAAccount.Gender.UNKNOW;
            // A sex of 0 maps to MALE and 1 to FEMALE; any other value, such as 2, keeps UNKNOW.
            switch (sex){
                case 0:
                    gender = TDGAAccount.Gender.MALE;
                    break;
                case 1:
                    gender = TDGAAccount.Gender.FEMALE;
                    break;

            }
            account.setGender(gender); //设置玩家性别

            Bundle parameters = new Bundle();
            parameters.putString("account_id", account_id);
            parameters.putString("login_type", login_type);
            parameters.putString("account_name", account_name);
            if(snsid.length() > 0)
            {parameters.putString("snsid", snsid);}
            // Bundle values here are strings, so a level of 3 is stored as "3".
            parameters.putString("level", String.format("%d",level));
            parameters.putString("sex", String.format("%d",sex));






            Log.e(TAG, "Facebook evt");


            // The login is sent as the level-achieved event with the bundle built above, through
            // activateLogger, which only initSDK sets.
            activateLogger.logEvent("fb_mobile_level_achieved", parameters);

            // Only the id and name reach the Kochava class; level, sex and login type do not.
            Kochava.reportAccountLogin(account_id,account_name);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs; param is not read, the same as in reportMissonStart and reportMissonFail.
     */
    public static void reportConverted(String param){
        Log.i(TAG, "reportConverted");
    }


    /**
     *  任务
     */
    public static void reportMissonStart(String param){
        Log.i(TAG, "reportMissonStart");
    }
    public static void reportMissonComplete(String param){
        Log.i(TAG, "reportMissonComplete"+param.toString());
        try {


            JSONObject jo = new JSONObject(param);
            // getInt also accepts a numeric string such as "7". The id becomes the value-to-sum
            // argument of the second event rather than a Bundle parameter.
            int misson_id = jo.getInt("misson_id");
            // Both events go through logger, which initSDK sets. Any exception here, including
            // bad JSON, is caught and printed.
            logger.logEvent("fb_mobile_level_achieved");
            logger.logEvent("FB_GAME_MISSONCOMPLETE", misson_id);


        } catch (Exception e) {
            e.printStackTrace();
        }




    }
    public static void reportMissonFail(String param){
        Log.i(TAG, "reportMissonFail");
    }



    /**
     * 游戏自定义事件
     * @param string
     */
    public static void reportCustomEvent(String string){
        Log.i(TAG, "reportCustomEvent"+string.toString());
        try {
            JSONObject jo = new JSONObject(string);
            String event_id = jo.getString("event_id");
            // Only an event_id equal to this exact text logs the tutorial event; any other id is
            // parsed and dropped.
            if(event_id.equals("完成教学关卡")) {
                logger.logEvent("fb_mobile_tutorial_completion");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 购买物品
     * @param string
     */
    public static void reportPurchaseItem(String string){
        // This method and the item, card, dealer and ban reporters below only log their own name
        // and ignore the argument.
        Log.i(TAG, "reportPurchaseItem");
    }

    /**
     * 使用物品
     * @param string
     */
    public static void reportUseItem(String string){
        Log.i(TAG, "reportUseItem");
    }


    /**
     * 使用换牌
     * @param string
     */
    public static void reportUseKickCard(String string){
        Log.i(TAG, "reportUseKickCard");
    }


    /**
     * 更换地主
     * @param string
     */
    public static void reportChangeDealer(String string){
        Log.i(TAG, "reportChangeDealer");
    }


    /**
     * 杀跑
     * @param string
     */
    public static void reportBanTrack(String string){
        Log.i(TAG, "reportBanTrack");
    }


    /**
     * logEvent1 through logEvent3 also only log their names.
     */
    public static void logEvent1(String string){
        Log.i(TAG, "logEvent1");
    }

    public static void logEvent2(String string){
        Log.i(TAG, "logEvent2");
    }


    public static void logEvent3(String string){
        Log.i(TAG, "logEvent3");
    }


    /**
     * 单页面跳转开始
     * @param string
     */
    public static void beginLogPage(String string){
        // beginLogPage and endLogPage only log their names, so nothing is tracked between a begin
        // and its end.
        Log.i(TAG, "beginLogPage");

    }


    /**
     * 单页跳转结束
     * @param string
     */
    public static void endLogPage(String string){
        Log.i(TAG, "endLogPage");
    }
}
