/*
 * Contract for interchangeable location sources: check availability, start updates, poll the
 * latest fix, stop.
 */
package com.cocos.game;

import android.content.Context;
import android.location.Location;

public interface LocationStrategy {
    boolean isAvailable(Context context);

    void startLocationUpdates();

    Location getCurrentLocation();

    void stopLocationUpdates();
}
