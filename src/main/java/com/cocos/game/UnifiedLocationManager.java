/*
 * Chooses among Google, Huawei and native location strategies: until one yields a non-zero fix
 * every available strategy runs, then getLocation locks onto the first in list order that has one
 * and stops the rest. isStartLocation ties updates to the activity lifecycle, so onPause stops
 * them without clearing the flag and onResume starts them again. It also checks location services
 * and permissions, opens the matching settings screens and reports an already granted permission
 * to the script engine. initMgr must run first, as every other method reads the stored activity or
 * context.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.List;

public class UnifiedLocationManager {
    private final String TAG = "UnifiedLocationManager";
    private volatile static UnifiedLocationManager instance;
    /**
     * Built lazily by initLocation; its order (Google, Huawei, native) is the order getLocation
     * tries them in.
     */
    private List<LocationStrategy> strategies;
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;
    /**
     * Set when startLocation passes its permission check and cleared only by a forced stop, so the
     * non-forced stop in onPause lets onResume restart updates.
     */
    private boolean isStartLocation = false;

    /**
     * Stays null until getLocation finds a strategy with a non-zero fix; the shown code never
     * clears it, so later starts and stops touch that strategy alone.
     */
    private LocationStrategy currentStrategy = null;

    public static UnifiedLocationManager getInstance(){
        if(instance == null){
            synchronized (UnifiedLocationManager.class) {
                if(instance == null){
                    instance = new UnifiedLocationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Strategies are built here because they need the application context.
     */
    public void initMgr(AppActivity activity){
        m_pMainActivity = activity;
        m_pContext = m_pMainActivity.getApplication().getApplicationContext();
        initLocation();
    }

    public AppActivity getAppActivity()
    {
        return m_pMainActivity;
    }

    public Context getContext() {
        return m_pContext;
    }

    /**
     * Checks one permission but, when it is missing, requests the whole array under requestCode
     * and returns false; the user's answer arrives later through the activity's permission
     * callback. Returns true only if already granted.
     */
    public boolean verifyStoragePermissions(Activity activity,String permission,String[] permissions, int requestCode) {
        boolean isPermission = false;
        boolean hasPermission = (ActivityCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    requestCode
            );
        }else{
            isPermission = true;
        }
        return isPermission;
    }

    /**
     * Repeated calls keep the first list, so strategies are created once.
     */
    public void initLocation(){
        if(strategies != null){
            return;
        }

        strategies = new ArrayList<>();
        // 添加更多的定位策略...
        strategies.add(new GoogleLocationStrategy(m_pContext));
        strategies.add(new HuaweiLocationStrategy(m_pContext));
        strategies.add(new NativeLocationStrategy(m_pContext));
    }

    /**
     * Without both location permissions nothing starts and the flag is unchanged. Before a
     * strategy is chosen every available one is started, so any of them can supply the fix
     * getLocation looks for.
     */
    public void startLocation(){
        if(checkLocationPermission()){
            initLocation();
            isStartLocation = true;

            if(currentStrategy != null){
                currentStrategy.startLocationUpdates();
                return;
            }

            for (LocationStrategy strategy : strategies) {
                if (strategy.isAvailable(m_pContext)) {
                    strategy.startLocationUpdates();
                }
            }
        }
    }

    /**
     * Restarts updates only if they were running when a non-forced stop paused them.
     */
    public void onResume(){
        if(isStartLocation)
            startLocation();
    }

    /**
     * initLocation here keeps a stop before any start from iterating a null list.
     */
    public void stopLocation(boolean isForceClose){
        initLocation();
        if(currentStrategy != null){
            currentStrategy.stopLocationUpdates();
        }else{
            for (LocationStrategy strategy : strategies) {
                if (strategy.isAvailable(m_pContext)) {
                    strategy.stopLocationUpdates();
                }
            }
        }

        if(isForceClose)
            isStartLocation = false;
    }

    public void onPause(){
        if(isStartLocation)
            stopLocation(false);
    }

    public void onDestroy(){
        destroyLocation();
    }

    public void destroyLocation(){
        stopLocation(true);
    }

    /**
     * Trace: with Google unavailable, Huawei returning 0,0 and native returning a fix, Huawei is
     * skipped, native becomes current and Huawei's updates are stopped. A fix needs both
     * coordinates non-zero, so one with latitude or longitude exactly 0 is not accepted.
     */
    public Location getLocation(){
        Location currentLocation = null;
        initLocation();
        if(currentStrategy == null) {
            // Pick the first available strategy that already has a non-zero fix
            for (LocationStrategy strategy : strategies) {
                if (strategy.isAvailable(m_pContext)) {
                    Location location = strategy.getCurrentLocation();
                    if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
                        currentStrategy = strategy;
                        break;
                    }
                }
            }

            if (currentStrategy != null) {
                for (LocationStrategy strategy : strategies) {
                    if (strategy.isAvailable(m_pContext) && strategy != currentStrategy) {
                        strategy.stopLocationUpdates();
                    }
                }
            }
        }

        // Returns null, not a 0,0 location, while no strategy has been chosen.
        if(currentStrategy != null){
            currentLocation = currentStrategy.getCurrentLocation();
        } else {
            Log.d(TAG, "currentStrategy is null!");
            return null;
        }

        return currentLocation;
    }

    /**
     * Android 9 (P) and later ask LocationManager directly; earlier versions read the secure
     * LOCATION_MODE setting, treating a missing value as off.
     */
    public boolean checkLocationServer(){
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) m_pContext.getSystemService(Context.LOCATION_SERVICE);
            ret = locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(m_pContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            ret = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return ret;
    }

    /**
     * Opens the system screen for turning location services on.
     */
    public void requestLocationServer(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        m_pMainActivity.startActivity(intent);
    }

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * True only when both coarse and fine location are granted.
     */
    public boolean checkLocationPermission(){
        boolean ret = true;
        if (ActivityCompat.checkSelfPermission(m_pMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(m_pMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ret = false;
        }

        return ret;
    }

    /**
     * Checks fine location but requests both with code 1005; only an already granted permission
     * sends code 0 to the script from here.
     */
    public void requestLocationPermission(){
        boolean isPermission = verifyStoragePermissions(getAppActivity(),Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_LOCATION,1005);
        if(isPermission) {
            responseLocationPermission(0);
        }
        Log.d(TAG, "requestLocationPermission" + String.valueOf(isPermission));
    }

    /**
     * Posted to the game thread for evalString; the code is sent as a quoted string, e.g. 0
     * becomes SdkUtil.ResponseLocationPermission('0'). Failures are logged and dropped.
     */
    public void responseLocationPermission(int code){
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.d(TAG, "ResponseLocationPermission" + String.valueOf(code));
                    CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseLocationPermission('" + code +"')");
                } catch (Throwable tr){
                    Log.d(TAG, "ResponseLocationPermissionerror:" + tr.getMessage());
                }
            }
        });
    }

    /**
     * Opens this app's details page in system settings, where its permissions can be changed by
     * hand.
     */
    public void gotoLocationSetting(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + m_pMainActivity.getPackageName());
        intent.setData(uri);
        m_pMainActivity.startActivity(intent);
    }

}
