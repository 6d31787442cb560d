/*
 * Bridges the game's script layer to Android services through static entry points that take and
 * return only strings, numbers and booleans. initSDK stores the activity and application context
 * on the lazily created singleton and captures the launching intent's URI as a JSON string in a
 * static field. onNewIntent refreshes that string and pushes it into the script engine once
 * setJsReady has been called, while getUriData lets the script pull it at any time. Most other
 * entry points log and forward to manager singletons for device info, pictures, FCM, Adjust, files
 * and location; the rest use the stored context for clipboard, vibration, memory, locale and
 * sharing.
 */
package com.cocos.game;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.CocosWebViewHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class SdkJava {
    /**
     * JSON of the last deep-link URI, or empty when none has been captured or resetUriData cleared
     * it; shared by initUriData, notifyNewIntent and getUriData.
     */
    public static String _uriJsonStr = "";
    /**
     * Stays false until setJsReady; while false, notifyNewIntent only logs, and the script side
     * must fetch the URI through getUriData.
     */
    public static boolean _isJsReady = false;

    /**
     * Both set by initSDK; methods that read them throw a NullPointerException if called before
     * it.
     */
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;

    private static final String TAG = "SdkJava";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static SdkJava instance;
    /**
     * The second null check inside the lock keeps two racing threads from both constructing an
     * instance.
     */
    public static SdkJava getInstance(){
        if(instance == null){
            synchronized (SdkJava.class) {
                if(instance == null){
                    instance = new SdkJava();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any entry point that reads the activity or context; it also records the URI
     * of the intent that launched the activity.
     */
    public void initSDK(AppActivity activity)
    {
        m_pMainActivity = activity;
        m_pContext = m_pMainActivity.getApplication().getApplicationContext();
        this.initUriData(activity.getIntent());
    }

    /**
     * Leaves _uriJsonStr untouched when the intent carries no data URI; otherwise replaces it with
     * a map of params, url, scheme, host and path serialised by Gson.
     */
    public void initUriData(Intent intent)
    {
        Uri data = intent.getData();
        if (data != null) {
            // 获取查询参数的名称集合
            Set<String> queryParameterNames = data.getQueryParameterNames();
            // 遍历查询参数并获取每个参数的值
            Map<String, String> params = new HashMap<>();
            // Names come from a set and getQueryParameter returns the first value for a name, so a
            // query of a=1&a=2 yields only a=1.
            for (String parameterName : queryParameterNames) {
                String parameterValue = data.getQueryParameter(parameterName);
                // 处理参数名称和参数值，例如：
                Log.d("Param", parameterName + "=" + parameterValue);
                params.put(parameterName , parameterValue);
            }

            // Serialised on its own so params reaches the script as a nested JSON string, not an
            // object: id=7&lang=en becomes the string {"id":"7","lang":"en"} inside the outer
            // JSON.
            String paramsJson = new Gson().toJson(params);

            Map<String, String> map = new HashMap<>();
            map.put("params", paramsJson);
            map.put("url", data.toString());
            map.put("scheme", data.getScheme());
            map.put("host", data.getHost());
            map.put("path", data.getPath());

            String jsonResult = new Gson().toJson(map);
            _uriJsonStr = jsonResult;
            Log.d("initUriData", jsonResult);
        }
    }

    /**
     * Called with each new intent delivered to the running activity; the script is notified only
     * when this intent has a data URI, otherwise the previous URI JSON stays in place.
     */
    public void onNewIntent(Intent intent){
        this.initUriData(intent);
        Uri data = intent.getData();
        if (data != null) {
            notifyNewIntent();
        }
    }

    /**
     * Does nothing when no URI is stored or the script is not ready; the stored JSON stays
     * available to getUriData either way.
     */
    private void notifyNewIntent(){
        Log.d("notifyNewIntent", _uriJsonStr);
        if(_uriJsonStr.equals("") || !_isJsReady){
            return;
        }

        // evalString runs on the game thread, so the call is posted there rather than run on the
        // caller's thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // toJson on a String gives a quoted, escaped literal, so the script function
                    // receives the URI JSON as one string argument, e.g. {"a":1} becomes
                    // "{\"a\":1}".
                    CocosJavascriptJavaBridge.evalString("SdkUtil.onNewIntent(" + new Gson().toJson(_uriJsonStr) + ")");
                } catch (Throwable tr) {
                    Log.d("notifyNewIntent", "error");
                }
            }
        });
    }

    public static void setJsReady(){
        _isJsReady = true;
    }

    /**
     * After this, notifyNewIntent and getUriData see the empty string until another intent with
     * data arrives.
     */
    public static void resetUriData(){
        _uriJsonStr = "";
    }

    public static String getUriData(){
        return _uriJsonStr;
    }

    public static String OnTs2JavaGetMacAddress(){
        Log.d("OnTs2JavaGetMacAddress", "Start");

        String ret = DeviceMgr.getInstance().getMacAddress();

        Log.d("OnTs2JavaGetMacAddress", "End");
        return ret;
    }

    public static String OnTs2JavaGetSystemVersion(){
        Log.d("OnTs2JavaGetSystemVersion", "Start");

        String ret = DeviceMgr.getInstance().getSystemVersion();

        Log.d("OnTs2JavaGetSystemVersion", "End");
        return ret;
    }

    public static String OnTs2JavaGetDeviceModel(){
        Log.d("OnTs2JavaGetDeviceModel", "Start");

        String ret = DeviceMgr.getInstance().getDeviceModel();

        Log.d("OnTs2JavaGetDeviceModel", "End");
        return ret;
    }

    /**
     * Picks the permission by OS level: READ_MEDIA_IMAGES from Android 13 (TIRAMISU),
     * READ_EXTERNAL_STORAGE below. Request code 1002 tells this request apart from the save (1003)
     * and file selection (1004) requests.
     */
    public static void OnTs2JavaSelectPic(int reqWidth, int reqHeight, int maxFileSize, boolean canEdit, String fileName){
        Log.d("OnTs2JavaSelectPic", "Start");
        boolean isPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("permission(TIRAMISU)", "isPermission: " + String.valueOf(isPermission));
            isPermission = HeadMgr.getInstance().verifyStoragePermissions(HeadMgr.getInstance().getAppActivity(), Manifest.permission.READ_MEDIA_IMAGES, HeadMgr.PERMISSIONS_STORAGE_MEDIA,1002);
        }else{
            Log.d("permission", "isPermission: " + String.valueOf(isPermission));
            isPermission = HeadMgr.getInstance().verifyStoragePermissions(HeadMgr.getInstance().getAppActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, HeadMgr.PERMISSIONS_STORAGE_EXTERNAL,1002);
        }

        // The picker settings are stored in HeadMgr regardless of the permission result, so they
        // are already set whenever picking later runs.
        HeadMgr.getInstance().reqWidth = reqWidth;
        HeadMgr.getInstance().reqHeight = reqHeight;
        HeadMgr.getInstance().maxFileSize = maxFileSize;
        HeadMgr.getInstance().canEdit = canEdit;
        HeadMgr.getInstance().fileName = fileName;

        // Picks now only when the check reports permission already held; otherwise this call ends
        // after storing the settings.
        if(isPermission) {
            HeadMgr.getInstance().pickPhotos();
        }

        Log.d("OnTs2JavaSelectPic", "End");
    }

    //--------------------------------------FCM部分----------------------------------------------------
    public static void OnTs2JavaReqToken(){
        Log.d("OnTs2JavaReqToken", "Start");

        FcmMgr.getInstance().getToken(true);

        Log.d("OnTs2JavaReqToken", "End");
    }

    public static String OnTs2JavaGetFcmParamJson(){
        Log.d("OnTs2JavaGetFcmParamJson", "Start");

        String ret = FcmMgr.getInstance().getFcmParamJson();

        Log.d("OnTs2JavaGetFcmParamJson", ret);

        Log.d("OnTs2JavaGetFcmParamJson", "End");
        return ret;
    }

    public static boolean OnTs2JavaCheckNotificationPermission(){
        Log.d("OnTs2JavaCheckNotificationPermission", "Start");

        boolean ret = FcmMgr.getInstance().checkNotificationPermission();

        Log.d("OnTs2JavaCheckNotificationPermission", String.valueOf(ret));

        Log.d("OnTs2JavaCheckNotificationPermission", "End");
        return ret;
    }

    public static void OnTs2JavaGotoNotificationPermission(){
        Log.d("OnTs2JavaGotoNotificationPermission", "Start");

        FcmMgr.getInstance().gotoNotificationPermission();

        Log.d("OnTs2JavaGotoNotificationPermission", "End");
    }
    //--------------------------------------FCM部分----------------------------------------------------

    //--------------------------------------AdjustMgr部分----------------------------------------------------
    public static String OnTs2JavaGetAdjustAdId(){
        Log.d("OnTs2JavaGetAdjustAdId", "Start");

        String ret = AdjustMgr.getInstance().getAdjustAdId();

        Log.d("OnTs2JavaGetAdjustAdId", ret);
        Log.d("OnTs2JavaGetAdjustAdId", "End");

        return ret;
    }

    public static void OnTs2JavaGotGoogleAdId(){
        Log.d("OnTs2JavaGotGoogleAdId", "Start");

        AdjustMgr.getInstance().RequestGoogleAdId();

        Log.d("OnTs2JavaGotGoogleAdId", "End");
    }
    //--------------------------------------AdjustMgr部分----------------------------------------------------

    public static void OnTs2AdjustTrackEvent(String eventToken, String params) throws JSONException {
        Log.d("OnTs2AdjustTrackEvent", "Start");

        AdjustMgr.getInstance().adjustTrackEvent(eventToken, params);

        Log.d("OnTs2AdjustTrackEvent", "End");
    }

    public static void OnTs2TraceRevenueEvent(String paramsJson) {
        Log.d("OnTs2TraceRevenueEvent", "Start");

        AdjustMgr.getInstance().traceRevenueEven(paramsJson);

        Log.d("OnTs2TraceRevenueEvent", "End");
    }

    /**
     * The clipboard is written on the UI thread; the text is captured by the Runnable and labelled
     * copy link.
     */
    public static void copyToClip(String text) {
        AppActivity app = SdkJava.getInstance().m_pMainActivity;
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("copy link", text));
            }
        });
    }

    /**
     * time is a duration in milliseconds. From Android 8 (O) a one-shot VibrationEffect at default
     * amplitude is used, earlier versions fall back to vibrate(long). initSDK must have run, as
     * instance and its context are read directly.
     */
    public static void playVibrate(int time){
        Vibrator vibrator = (Vibrator) instance.m_pContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(time);
        }
    }

    /**
     * Same permission split as OnTs2JavaSelectPic with request code 1003; the path is stored
     * before the result so it is set whether or not saving happens in this call.
     */
    public static void OnTs2JavaSaveImage(String path){
        Log.d("OnTs2JavaSaveImage", "Start");

        boolean isPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("permission(TIRAMISU)", "isPermission: " + String.valueOf(isPermission));
            isPermission = HeadMgr.getInstance().verifyStoragePermissions(HeadMgr.getInstance().getAppActivity(), Manifest.permission.READ_MEDIA_IMAGES, HeadMgr.PERMISSIONS_STORAGE_MEDIA,1003);
        }else{
            Log.d("permission", "isPermission: " + String.valueOf(isPermission));
            isPermission = HeadMgr.getInstance().verifyStoragePermissions(HeadMgr.getInstance().getAppActivity(),Manifest.permission.READ_EXTERNAL_STORAGE, HeadMgr.PERMISSIONS_STORAGE_EXTERNAL,1003);
        }
        HeadMgr.getInstance().SaveImagePath = path;
        if(isPermission) {
            HeadMgr.getInstance().ResponseNativeSaveImage();
        }

        Log.d("OnTs2JavaSaveImage", "End");
    }

    /**
     * Stores the script's parameter JSON in FileMgr first, then checks storage permission with
     * request code 1004 and opens the selector only if the check succeeds at once.
     */
    public static void OnTs2JavaFileSelect(String paramJsonCache){
        Log.d("OnTs2JavaFileSelect", "Start");

        FileMgr.getInstance().paramJsonCache = paramJsonCache;
        boolean isPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("permission(TIRAMISU)", "isPermission: " + String.valueOf(isPermission));
            isPermission = FileMgr.getInstance().verifyStoragePermissions(FileMgr.getInstance().getAppActivity(), Manifest.permission.READ_MEDIA_IMAGES, FileMgr.PERMISSIONS_STORAGE_MEDIA,1004);
        }else{
            Log.d("permission", "isPermission: " + String.valueOf(isPermission));
            isPermission = FileMgr.getInstance().verifyStoragePermissions(FileMgr.getInstance().getAppActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, FileMgr.PERMISSIONS_STORAGE_EXTERNAL,1004);
        }

        if(isPermission) {
            FileMgr.getInstance().fileSelect();
        }

        Log.d("OnTs2JavaFileSelect", "End");
    }

    //--------------------------------------Location部分----------------------------------------------------
    public static void OnTs2StartLocation(){
        Log.d("OnTs2StartLocation", "Start");

        UnifiedLocationManager.getInstance().startLocation();

        Log.d("OnTs2StartLocation", "End");
    }

    /**
     * Forced stop, so the started flag is cleared and onResume will not restart updates.
     */
    public static void OnTs2StopLocation(){
        Log.d("OnTs2StopLocation", "Start");

        UnifiedLocationManager.getInstance().stopLocation(true);

        Log.d("OnTs2StopLocation", "End");
    }

    public static boolean OnTs2CheckLocationServer(){
        Log.d("OnTs2CheckLocationServer", "Start");

        boolean ret =  UnifiedLocationManager.getInstance().checkLocationServer();

        Log.d("OnTs2CheckLocationServer", String.valueOf(ret));

        Log.d("OnTs2CheckLocationServer", "End");
        return ret;
    }

    public static void OnTs2RequestLocationServer(){
        Log.d("OnTs2RequestLocationServer", "Start");

        UnifiedLocationManager.getInstance().requestLocationServer();

        Log.d("OnTs2RequestLocationServer", "End");
    }

    public static boolean OnTs2CheckLocationPermission(){
        Log.d("OnTs2CheckLocationPermission", "Start");

        boolean ret = UnifiedLocationManager.getInstance().checkLocationPermission();

        Log.d("OnTs2CheckLocationPermission", String.valueOf(ret));

        Log.d("OnTs2CheckLocationPermission", "End");
        return ret;
    }

    public static void OnTs2RequestLocationPermission(){
        Log.d("OnTs2RequestLocationPermission", "Start");

        UnifiedLocationManager.getInstance().requestLocationPermission();

        Log.d("OnTs2RequestLocationPermission", "End");
    }

    /**
     * Returns longitude and latitude separated by a space, e.g. 2.35 and 48.85 give "2.35 48.85";
     * with no location at all it returns "0 0".
     */
    public static String OnTs2GetLocation(){
        Log.d("OnTs2GetLocation", "Start");

        String ret = "";
        Location location = UnifiedLocationManager.getInstance().getLocation();

        // A missing fix or one at 0,0 restarts updates: the forced stop clears the started flag
        // and startLocation sets it again, but only when location permission is held. The value
        // already read is still what gets returned.
        if (location == null || (location.getLongitude() == 0 && location.getLatitude() == 0)) {
            UnifiedLocationManager.getInstance().stopLocation(true);
            UnifiedLocationManager.getInstance().startLocation();
            Log.d("OnTs2GetLocation", "ReStartLocation");
        }

        // A location at 0,0 goes through the else branch and comes back as "0.0 0.0", not "0 0".
        if(location == null){
            ret = "0" + " " + "0";
        } else {
            ret = location.getLongitude() + " " + location.getLatitude();
        }
        Log.d("OnTs2GetLocation", ret);
        Log.d("OnTs2GetLocation", "End");

        UnifiedLocationManager.getInstance().getLocation();
        return ret;
    }

    public static void OnTs2gotoLocationSetting(){
        Log.d("gotoLocationSetting", "Start");

        UnifiedLocationManager.getInstance().gotoLocationSetting();

        Log.d("gotoLocationSetting", "End");
    }
    //--------------------------------------Location部分----------------------------------------------------

    public static String OnTs2GetDisplaySize(){
        Log.d("OnTs2GetDisplaySize", "Start");

        String ret = "";
        if(DisplayMetricsHolder.getScreenDisplayMetrics() != null){
            ret = DisplayMetricsHolder.getScreenDisplayMetrics().widthPixels + " " + DisplayMetricsHolder.getScreenDisplayMetrics().heightPixels;
        } else {
            ret = "0" + " " + "0";
        }

        Log.d("OnTs2GetDisplaySize", ret);
        Log.d("OnTs2GetDisplaySize", "End");

        return ret;
    }

    /**
     * Country of the primary locale in the app's current resource configuration; Locale.getCountry
     * gives an empty string when the locale has none.
     */
    public static String getCountryCode() {
        String ret = getInstance().m_pContext.getResources().getConfiguration().locale.getCountry();
        Log.d("getCountryCode:", ret);

        return ret;
    }

    /**
     * Returns false both when the service is missing and when the device reports no vibrator.
     */
    public static boolean hasVibrator(){
        Vibrator vibrator = (Vibrator) instance.m_pContext.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * totalMem is in bytes; two divisions by 1024 convert it to whole MiB, truncating, e.g.
     * 3,221,225,472 bytes gives 3072.
     */
    public static int getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getInstance().m_pContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return (int)(mi.totalMem / 1024 / 1024);
    }

    /**
     * Same byte-to-MiB conversion as getTotalMemory, applied to availMem.
     */
    public static int getFreeMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getInstance().m_pContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return (int)(mi.availMem / 1024 / 1024);
    }

    /**
     * Opens the system share sheet with plain text; the null title leaves the chooser with its
     * default title.
     */
    public static void shareText(final String text){
        Log.i(TAG, "shareText:" + text);
        Intent sendIntent = new Intent();
        sendIntent.setAction (Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType ("text/plain");
        getInstance().m_pMainActivity.startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Logs and returns when the file is absent, so callers get no error for a wrong path.
     */
    public static void shareImage(final String imagePath, final String withText) throws FileNotFoundException {
        Log.i(TAG, "shareImage:" + imagePath+ "-withText:" + withText);

        AppActivity appActivity = SdkJava.getInstance().m_pMainActivity;
        File file = new File(imagePath);
        if (!file.exists()) {
            Log.e(TAG, "<shareImage>file not exist:" + imagePath);
            return;
        }

        // From Android 7 (N) the file is shared as a content URI through FileProvider with the
        // authority CocosWebViewHelper provides, since file URIs handed to other apps are rejected
        // there; older versions use a plain file URI.
        Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(appActivity, CocosWebViewHelper.getAuthorities(), file) :
                Uri.fromFile(file);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri); // 设置图片的URI
        sendIntent.putExtra(Intent.EXTRA_TEXT, withText);
        sendIntent.setType("image/*"); // 确保面板过滤掉不能承载图片的应用

        appActivity.startActivity(Intent.createChooser(sendIntent, null));
    }

}
