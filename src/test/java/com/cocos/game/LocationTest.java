/*
 * Robolectric tests for the game's location bridge: SdkJava's static OnTs2 calls, the activity's
 * permission callback and lifecycle, and the AMap-based LocationMgr. Each test resets
 * UnifiedLocationManager's singleton by reflection and launches AppActivity through
 * GameTestSupport. It then enables GPS on the shadowed LocationManager, so listener counts and
 * simulated fixes come straight from that shadow. Answers meant for the game are read from
 * GameTestSupport's script log. Helpers grant permissions, idle the main looper before counting
 * GPS requests, and build the expected scripts and result arrays.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Counts and fixes use only this provider, so listenersAfterIdle does not see requests on any
     * other provider.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Shadow of the LocationManager taken from the Application; tests enable providers, toggle the
     * location switch and simulate fixes on it, and count the GPS requests registered with it.
     */
    private ShadowLocationManager device;

    @Before
    public void startApp() throws Exception {
        // A fresh process: the singleton would keep the first test's Application (its
        // LocationManager) and started state for the rest of the sandbox.
        Field instance = UnifiedLocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Reflection writes a static field when the target argument is null.
        instance.set(null, null);
        // A plain MAIN intent, so no deep-link data comes with the launch.
        controller = GameTestSupport.start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        device = shadowOf((LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS stays enabled in every test; the switch test toggles only the device-wide location
        // setting, which is separate from this provider.
        device.setProviderEnabled(GPS, true);
    }

    @Test
    public void getLocationAnswersZeroAndStartsUpdatesUntilTheProviderHasAFix() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With no fix yet the getter answers "0 0", but the call still registers one GPS listener.
        assertEquals("0 0", SdkJava.OnTs2GetLocation());
        assertEquals(1, listenersAfterIdle());

        Location fix = new Location(GPS);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        device.simulateLocation(fix);
        // The simulated fix is delivered through the main looper, so it must run before the getter
        // can see it; the answer puts longitude first, "13.405 52.52" for 52.52 N, 13.405 E.
        ShadowLooper.idleMainLooper();
        assertEquals("13.405 52.52", SdkJava.OnTs2GetLocation());
    }

    @Test
    public void updatesFollowStopPauseAndResume() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SdkJava.OnTs2StartLocation();
        assertEquals(1, listenersAfterIdle());
        // Pausing removes the listener and resuming registers it again.
        controller.pause();
        assertEquals(0, listenersAfterIdle());
        controller.resume();
        assertEquals(1, listenersAfterIdle());
        SdkJava.OnTs2StopLocation();
        assertEquals(0, listenersAfterIdle());
        // After OnTs2StopLocation, a pause/resume cycle brings no updates back, so resume restarts
        // only updates the game had left running.
        controller.pause().resume();
        assertEquals(0, listenersAfterIdle());
    }

    @Test
    public void permissionIsAskedWithCode1005AndTheAnswerReachesTheGame() {
        // Only coarse is granted, so fine is still missing and a request has to be made.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkJava.OnTs2RequestLocationPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1005, asked.requestCode);
        assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Asking alone sends nothing to the game; only the result callback does.
        assertNull(GameTestSupport.lastScript());

        activity.onRequestPermissionsResult(1005, asked.requestedPermissions, answers(PackageManager.PERMISSION_DENIED));
        // Fine is granted before the granted callback, so the permission state agrees with the
        // results passed in.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1005, asked.requestedPermissions, answers(PackageManager.PERMISSION_GRANTED));
        SdkJava.OnTs2RequestLocationPermission(); // already granted: answered at once, nothing asked
        // assertSame shows that no new permission request was recorded.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // The denied callback gave '1', the granted callback '0', and the already-granted call
        // '0'.
        assertEquals(List.of(answer('1'), answer('0'), answer('0')), GameTestSupport.scripts());
    }

    @Test
    public void locationSwitchIsReadAndTheSettingsScreensOpen() {
        device.setLocationEnabled(false);
        assertFalse(SdkJava.OnTs2CheckLocationServer());
        device.setLocationEnabled(true);
        assertTrue(SdkJava.OnTs2CheckLocationServer());

        SdkJava.OnTs2RequestLocationServer();
        // getNextStartedActivity consumes started activities in order, so each intent is checked
        // right after the call that started it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        SdkJava.OnTs2gotoLocationSetting();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app through a package: Uri.
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
    }

    @Test
    public void amapFixIsConvertedOnceAndUpdatesRestartOnResume() throws Exception {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationMgr amap = new LocationMgr();
        amap.initMgr(activity);
        amap.startLocation();
        // The private AMap listener is fetched by reflection so the test can feed it a fix
        // directly.
        Field listener = LocationMgr.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        AMapLocation fix = new AMapLocation(GPS);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        ((AMapLocationListener) listener.get(amap)).onLocationChanged(fix);
        double lat = amap.getLocation().getLatitude();
        // The stored latitude differs from the 39.9 fed in, so LocationMgr converts the fix; the
        // second read equals the first, so the converted value is kept rather than converted on
        // each read.
        assertNotEquals(39.9, lat, 0);
        assertEquals(lat, amap.getLocation().getLatitude(), 0);

        amap.onPause();
        amap.onResume();
        assertNull(amap.getLocation()); // restarted: no fix of this run yet
        amap.onDestroy();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private int listenersAfterIdle() {
        // Idles first so that registrations and removals posted to the main looper have run before
        // GPS requests are counted.
        ShadowLooper.idleMainLooper();
        return device.getLocationRequests(GPS).size();
    }

    private static String answer(char code) {
        // The game receives '0' or '1' wrapped in a call to SdkUtil.ResponseLocationPermission.
        return "SdkUtil.ResponseLocationPermission('" + code + "')";
    }

    private static int[] answers(int result) {
        // Both entries carry the same result; the callback gets this array together with the
        // permissions array recorded by the shadow.
        return new int[] {result, result};
    }
}
