/*
 * Holds one product's details parsed from a Google Play SKU JSON string, keeping the raw JSON for
 * toString.
 */
package com.valtavik.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String mItemType; 
    String mSku; 
    String mType; 
    String mPrice; 
    String mTitle; 
    String mCode; 
    String mDescription; 
    String mJson; 

    /**
     * Treats the details as an "inapp" item.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException { 
        this("inapp", jsonSkuDetails); 
    } 

    /**
     * Currency defaults to "USD" and description to "" when their keys are absent; the other
     * fields use optString, which yields "" for missing keys. A malformed string makes the
     * JSONObject constructor throw JSONException.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException { 
        mCode = "USD";
        mDescription = "";
        mItemType = itemType; 
        mJson = jsonSkuDetails; 
        Log.e("SkuDetails", "SkuDetails"+mJson);
        JSONObject o = new JSONObject(mJson); 
        mSku = o.optString("productId"); 
        mType = o.optString("type"); 
        mPrice = o.optString("price"); 
        if (o.has("price_currency_code")) {
        	mCode = o.optString("price_currency_code"); 
        }
        mTitle = o.optString("title"); 
        if (o.has("description")) {
        	mDescription = o.optString("description");
        }
    } 

    public String getSku() { return mSku; } 
    public String getType() { return mType; } 
    public String getPrice() { return mPrice; } 
    public String getTitle() { return mTitle; } 
    public String getCode() { return mCode; } 
    public String getDescription() { return mDescription; } 
    
    
    /**
     * Returns the JSON exactly as passed in, not a rebuilt form.
     */
    @Override 
    public String toString() { return mJson; } 
}
