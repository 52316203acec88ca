/*
 * Tracks the device's position for the game. startUpdate gets the LocationManager once. Then, on
 * the activity's handler, it replaces any earlier listener, checks both location permissions and,
 * when they are granted, subscribes to network and GPS updates. Each fix is stored in the static
 * location field. getLatitude and getLongitude read that field and return 0 while no fix is held.
 */
package com.valtavik.game;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.valtavik.gp.gdlotus.GameActivity;

public class GameLocation {
    /**
     * Latest fix from either provider; null until one arrives, and it can be set back to null by
     * the seeding call below.
     */
    static Location location = null;
    static LocationManager locationManager = null;
    static LocationListener locationListener = null;
    
    public static void startUpdate() {
        // The manager is fetched once and reused on later calls.
        if(locationManager==null) {
            locationManager = (LocationManager) GameActivity.context.getSystemService(Context.LOCATION_SERVICE);            
        }
        GameActivity.activity.getHandler().post(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void run() {
                // Removing the previous listener keeps repeated startUpdate calls from stacking
                // subscriptions.
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
                locationListener = new LocationListener() {

                    @Override
                    public void onLocationChanged(Location location) {
                        GameLocation.location = location;

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
                int check = ActivityCompat.checkSelfPermission(GameActivity.activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                if(check == PermissionChecker.PERMISSION_DENIED) {
                    // The permission request is asynchronous. Updates start from
                    // GameActivity.onRequestPermissionsResult once the user has granted it.
                    GameActivity.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    return;
                }
                // Fine location is checked separately; if either permission is missing, both are
                // requested with the same request code 2.
                check = ActivityCompat.checkSelfPermission(GameActivity.activity, Manifest.permission.ACCESS_FINE_LOCATION);
                if(check == PermissionChecker.PERMISSION_DENIED) {
                    GameActivity.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    return;
                }
                
                
                // Updates arrive at most every 3000 ms and only after a 10 m move; both providers
                // feed the same listener, so the latest fix from either wins.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
                // Seeds location with the last network fix so reads need not wait for the first
                // update; this may be null.
                locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        });
    }
    
    public static float getLatitude(){
        // Returns 0 when no fix is held, which readers cannot tell apart from a real 0 coordinate;
        // the double is narrowed to float.
        return location==null?0:(float)location.getLatitude();
    }
    public static float getLongitude() {
        return location==null?0:(float)location.getLongitude();
    }
}
