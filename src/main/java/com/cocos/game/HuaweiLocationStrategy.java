/*
 * Supplies a location through reflection on a class named "ohos.location.geoLocationManager".
 * isAvailable only tests whether that class loads, and startLocationUpdates calls its static
 * no-argument getLocation once. The result is cached only if it is an android.location.Location,
 * and getCurrentLocation returns that cache. stopLocationUpdates does nothing.
 */
package com.cocos.game;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;

import java.lang.reflect.Method;

public class HuaweiLocationStrategy implements LocationStrategy {
    private final String TAG = "HuaweiLocationStrategy";
    Location mLocation = null;
    LocationCallback locationCallback = null;

    public HuaweiLocationStrategy(Context context){
    }

    @Override
    public boolean isAvailable(Context context) {
        try {
            Class.forName("ohos.location.geoLocationManager");
            Log.i(TAG, "huawei");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void startLocationUpdates() {
        // Reset first, so a failed or non-Location lookup leaves null rather than an earlier fix.
        mLocation = null;
        try {
            final Class<?> clazz = Class.forName("ohos.location.geoLocationManager");
            final Method method = clazz.getMethod("getLocation");
            // The null receiver only works for a static method; any reflection failure lands in
            // the catch below.
            Object obj = method.invoke(null);
            if (obj instanceof Location) {
                mLocation = (Location) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Location getCurrentLocation() {
        return mLocation;
    }

    public void stopLocationUpdates() {
    }
}
