/*
 * Gets location fixes from the fused location provider when Google Play services is available.
 * startLocationUpdates registers a single callback that stores each newest fix in mLocation, and
 * getCurrentLocation returns that fix, which is null until the first result arrives.
 * stopLocationUpdates unregisters the callback, so a later start registers a fresh one. A non-null
 * locationCallback marks that updates are running.
 */
package com.cocos.game;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

public class GoogleLocationStrategy implements LocationStrategy {
    private FusedLocationProviderClient fusedLocationClient = null;
    LocationCallback locationCallback = null;
    Location mLocation = null;
    private final String TAG = "GoogleLocationStrategy";

    public GoogleLocationStrategy(Context context) {
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public boolean isAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Log.i(this.TAG, "google");
        // Only SUCCESS counts as available.
        return result == ConnectionResult.SUCCESS;
    }

    public void startLocationUpdates() {
        // Returns early if updates are already running, so the same client never gets a second
        // callback.
        if (this.locationCallback != null) {
            return;
        }
        // Drops any earlier fix, so callers see null rather than a stale location until the new
        // request reports.
        this.mLocation = null;
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        // Asks for updates about every 10 s, but accepts them as often as every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationCallback callback = new LocationCallback() {
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    GoogleLocationStrategy.this.mLocation = locationResult.getLastLocation();
                }
            }
        };
        this.locationCallback = callback;
        // Callbacks run on the main looper, so mLocation is written on the main thread.
        this.fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper());
    }

    public Location getCurrentLocation() {
        return this.mLocation;
    }

    public void stopLocationUpdates() {
        // Does nothing when updates are not running. mLocation is kept after stopping, so
        // getCurrentLocation still returns the last fix.
        if (this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
            this.locationCallback = null;
        }
    }
}
