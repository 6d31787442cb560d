/*
 * Gets fixes from the platform LocationManager. startLocationUpdates seeds the cache with the most
 * accurate last-known fix among enabled providers, then registers one listener that overwrites the
 * cache with each non-null update. Registration is posted to the main thread. listenerAdded is set
 * before that task runs, which blocks duplicate registration and lets stopLocationUpdates cancel a
 * registration still in the queue. Callers must already hold location permission, since none is
 * checked here.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class NativeLocationStrategy implements LocationStrategy {
    private LocationManager locationManager;
    private LocationListener locationListener;
    private final String TAG = "NativeLocationStrategy";
    private boolean listenerAdded = false;
    /**
     * Never cleared on start or stop, so getCurrentLocation can return a fix from an earlier
     * session.
     */
    Location mLocation = null;

    public NativeLocationStrategy(Context context) {
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isAvailable(Context context) {
        Log.i(TAG, "native");
        return true;
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        // Drops any existing registration so a restart picks the provider again.
        if(listenerAdded && this.locationListener != null){
            locationManager.removeUpdates(locationListener);
            listenerAdded = false;
        }
        Location bestLocation = null;
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            Log.d(TAG, "Provider:"+provider);
            Log.d(TAG,String.valueOf(l));
            if (l == null) {
                continue;
            }
            // A lower getAccuracy value is a smaller radius in metres, so 12 beats 30. On a tie
            // the provider seen first is kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                Log.d(TAG, "bestLocation:" + bestLocation);
                bestLocation = l;
            }
        }
        Log.d(TAG, "startLocationUpdates----1:");
        // When no provider has a last-known fix, the previous cache stays in place.
        if (bestLocation != null) {
            mLocation = bestLocation;
        }
        this.addListeners();
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    private void addListeners() {
        if (this.listenerAdded) {
            return;
        }
        if (this.locationListener == null) {
            this.locationListener = new LocationListener(){

                public void onLocationChanged(Location location) {
                    Log.d(TAG, "onLocationChanged");
                    if (location != null) {
                        mLocation = location;
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d(TAG, "Location provider status changed");
                }

                public void onProviderEnabled(String provider) {
                    Log.d(TAG, "Location provider enabled");
                }

                public void onProviderDisabled(String provider) {
                    Log.d(TAG, "Location provider disabled");
                }
            };
        }
        // The task runs on the main looper, which requestLocationUpdates without a Looper argument
        // needs in order to deliver callbacks.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            List<String> providers = this.locationManager.getProviders(true);
            String useProvider = "";
            // Priority order is gps, network, passive, then fused. If none is enabled, useProvider
            // stays empty and nothing is registered, yet listenerAdded stays true until a stop.
            if (providers.contains("gps")) {
                useProvider = "gps";
            } else if (providers.contains("network")) {
                useProvider = "network";
            } else if (providers.contains("passive")) {
                useProvider = "passive";
            } else if (providers.contains("fused")) {
                useProvider = "fused";
            }
            // A stop before this task ran cleared listenerAdded, so nothing is registered.
            if (this.listenerAdded && !useProvider.equals("")) {
                // A minimum time of 0 and a minimum distance of 0 ask for every update the
                // provider produces.
                this.locationManager.requestLocationUpdates(useProvider, 0L, 0.0f, this.locationListener);
            }
        });
        // Set synchronously, so a second call made before the posted task runs returns early.
        this.listenerAdded = true;
    }

    public Location getCurrentLocation() {
        return this.mLocation;
    }

    @SuppressLint({"MissingPermission"})
    public void stopLocationUpdates() {
        if (this.listenerAdded && this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
            this.listenerAdded = false;
        }
    }
}
