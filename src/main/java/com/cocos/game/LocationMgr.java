/*
 * Runs AMap location updates for the game activity and reports permission results to the game
 * script. initMgr must be called first, because it stores the activity and context that the
 * permission, settings and conversion methods dereference. It creates the client only if
 * permission is already granted; otherwise startLocation creates it later. isStartLocation records
 * whether updates are wanted: onPause and onResume stop and restart the client without clearing
 * it, while stopLocation(true) and destroyLocation clear it. The static helpers transformLat,
 * transformLon, delta and gcj2wgs do the coordinate shift that getLocation applies.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

/**
 * Singleton wrapper around the AMap client. Fixes arrive asynchronously in locationListener and
 * are cached in mLocation, and getLocation returns that cache or a WGS-84 copy of it.
 */
public class LocationMgr {
    private final String TAG = "LocationMgr";
    //上下文
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;

    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;
    //定位参数
    private AMapLocationClientOption mLocationOption = null;
    /**
     * Set only by locationListener when the error code is 0. Both startLocation and
     * destroyLocation clear it, so it is null until the first successful callback after a start.
     */
    private AMapLocation mLocation = null;
    /**
     * Keeps startLocation from restarting a client that is already running. onPause leaves it true
     * so onResume knows updates should come back.
     */
    private boolean isStartLocation = false;
    //实现AMapLocationListener 接口，AMapLocationListener接口只有onLocationChanged方法可以实现，用于接收异步返回的定位结果，参数是AMapLocation类型。
    private final AMapLocationListener  locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Log.i(TAG, "onLocationChanged, 111111111");
            // Callbacks that arrive after destroyLocation has nulled the client are ignored, so a
            // late fix cannot refill the cache.
            if (mLocationClient != null) {
                Log.i(TAG, "onLocationChanged, 22222222");
                // Failures are only logged and the cache keeps what it held, which is null if no
                // success has come since the last start.
                if (amapLocation.getErrorCode() == 0) {
                    Log.i(TAG, "onLocationChanged, 333333333");
                    mLocation = amapLocation;
                    //定位成功回调信息，设置相关消息
                    Log.i(TAG, "getLocationType:" + amapLocation.getLocationType());//获取当前定位结果来源，如网络定位结果，详见定位类型表
                    Log.i(TAG, "getLatitude:" + amapLocation.getLatitude());//获取纬度
                    Log.i(TAG, "getLongitude:" + amapLocation.getLongitude());//获取经度
                    Log.i(TAG, "getAccuracy:" + amapLocation.getAccuracy());//获取精度信息
                } else {
                    //定位失败，输出错误码
                    Log.i(TAG, "定位失败:" + amapLocation.getErrorCode());
                }
            } else {
                Log.i(TAG, "定位失败, locationClient is null");
            }
        }
    };

    private static volatile LocationMgr instance;
    /**
     * Double-checked locking: instance is volatile, so a thread never sees a partly built object,
     * and the lock is taken only while instance is still null.
     */
    public static LocationMgr getInstance(){
        if (instance == null) {
            synchronized (LocationMgr.class) {
                if (instance == null) {
                    instance = new LocationMgr();
                }
            }
        }
        return instance;
    }

    public LocationMgr() {
    }

    /**
     * Call before any other instance method. If permission is missing here, the client is created
     * on a later startLocation.
     */
    public void initMgr(AppActivity act) {
        m_pMainActivity = act;
        m_pContext = m_pMainActivity.getApplication().getApplicationContext();

        // 初始化定位
        if (checkLocationPermission()) {
            initLocation();
        }
    }

    public AppActivity getAppActivity() {
        return m_pMainActivity;
    }
    public Context getContext() {
        return m_pContext;
    }

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Checks only the single permission passed but requests the whole array when it is missing. It
     * then returns false, and the user's answer arrives later through the activity's permission
     * callback under requestCode.
     */
    public boolean verifyStoragePermissions(Activity activity, String permission, String[] permissions, int requestCode){
        //检测是否有权限
        int permissionState = ActivityCompat.checkSelfPermission(activity, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            //如果没有权限，就再次请求权限，grantResults就是请求后的结果，如果点的是允许就是允许之前的请求，如果是拒绝就是拒绝之前的请求
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        }

        return true;
    }

    public void initLocation(){
        // AMap expects the privacy flags to be set before a client is constructed. Here both are
        // always reported as shown and agreed.
        AMapLocationClient.updatePrivacyShow(m_pMainActivity.getApplicationContext(),true,true);
        AMapLocationClient.updatePrivacyAgree(m_pMainActivity.getApplicationContext(),  true);
        //初始化定位参数
        mLocationOption = getDefaultOption();//声明mLocationOption对象
        //初始化定位
        try {
            // If the constructor throws, mLocationClient stays null, and the next startLocation
            // with permission granted calls initLocation again.
            mLocationClient = new AMapLocationClient(m_pMainActivity.getApplicationContext());
            //设置定位参数和定位回调监听
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.setLocationListener(locationListener);
        } catch (Exception e) {
            Log.i(TAG, "initLocation, Exception:" + e.getMessage());
        }
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络
        mOption.setGpsFirst(false);//可选，设置是否gps优先
        mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间
        // Together with setOnceLocation(false) below, this gives continuous updates about once
        // every 60000 ms, which is one minute.
        mOption.setInterval(60000);//可选，设置定位间隔
        mOption.setNeedAddress(false);//可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//可选，设置是否单次定位
        mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
        // This is a static call, so the protocol is set on the option class and not stored in
        // mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);//可选， 设置网络请求的协议。可选HTTP或者HTTPS
        mOption.setSensorEnable(false);//可选，设置是否使用传感器
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位
        mOption.setMockEnable(false); //可选，设置是否允许模拟位置
        return mOption;
    }

    //开启定位
    public void startLocation() {
        Log.i(TAG, "mLocationClient != null: " + (mLocationClient != null) + ", isStartLocation: " + isStartLocation);

        // 有权限
        if(checkLocationPermission() && null == mLocationClient)
            initLocation();
        // Requires a client and no run in progress. The cache is cleared, so getLocation returns
        // null until the next successful callback. The client is stopped before it is started so
        // each start begins a fresh cycle.
        if (mLocationClient != null && !isStartLocation) {
            mLocation = null;
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            isStartLocation = true;
        }
    }

    /**
     * Restarts only if updates were wanted when the activity paused. A stopLocation(true) before
     * the pause leaves them off.
     */
    public void onResume() {
        if (isStartLocation) {
            // Cleared so startLocation restarts the client that onPause stopped.
            isStartLocation = false;
            startLocation();
        }
    }

    //停止定位
    public void stopLocation(boolean isActive) {
        // 停止定位
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            // onPause passes false, so the client stops but isStartLocation stays true for
            // onResume. Passing true marks a deliberate stop.
            if (isActive) {
                isStartLocation = false;
            }
        }
    }

    public void onPause() {
        if (isStartLocation) {
            stopLocation(false);
        }
    }

    public void onDestroy() {
        destroyLocation();
    }

    /**
     * Drops the client completely. A later startLocation rebuilds it through initLocation when
     * permission is granted.
     */
    public void destroyLocation() {
        if (mLocationClient != null) {
            // 销毁定位客户端，同时销毁本地定位服务
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
            mLocation = null;
            isStartLocation = false;
        }
    }

    // 获取位置，先调用startLocation，下次调用getLocation有效果
    public AMapLocation getLocation() {
        if (mLocation == null) {
            Log.i(TAG, "getLocation error, mLocation is null");
            return null;
        }
        Log.i(TAG, "oldLat = " + mLocation.getLatitude() + ":oldLng = " + mLocation.getLongitude());

        CoordinateConverter converter = new CoordinateConverter(m_pMainActivity);
        // Points for which isAMapDataAvailable is false are returned as cached, without
        // conversion.
        boolean isInChina = converter.isAMapDataAvailable(mLocation.getLatitude(), mLocation.getLongitude());
        // The cache only ever holds fixes with error code 0, so in practice only the area test
        // decides.
        if(mLocation.getErrorCode() == 0 && isInChina){
            Log.i(TAG, "oldLat = " + mLocation.getLatitude() + ":oldLng = " + mLocation.getLongitude());
            //GCJ02坐标转为WGS84
            double[] newDouble = LocationMgr.gcj2wgs(mLocation.getLatitude(), mLocation.getLongitude());
            // The cached GCJ-02 fix stays as it is, so each call converts it once.
            AMapLocation converted = mLocation.clone();
            converted.setLatitude(newDouble[0]);
            converted.setLongitude(newDouble[1]);
            Log.i(TAG, "newLat = " + converted.getLatitude() + ":newLng = " + converted.getLongitude());
            return converted;
        }
        return mLocation;
    }

    //检测定位服务是否开启
    public boolean checkLocationServer() {
        // API 28 and up ask LocationManager directly. Older versions read the secure LOCATION_MODE
        // setting, where a missing value defaults to 0, the value of LOCATION_MODE_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(m_pContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    //打开定位服务设置
    public void requestLocationServer() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Uses the stored activity, so initMgr must have run first.
        m_pMainActivity.startActivity(intent);
    }

    //检查定位权限
    public boolean checkLocationPermission() {
        // Both coarse and fine permission are required, so a grant of approximate location alone
        // returns false.
        return ActivityCompat.checkSelfPermission(m_pMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(m_pMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //获取定位权限
    public void requestLocationPermission() {
        // Code 0 is sent at once only when the permission is already granted. When a request
        // dialog appears, nothing is sent from here.
        if(verifyStoragePermissions(getAppActivity(), Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_LOCATION, 1005)){
            responseLocationPermission(0);
        }
    }

    //需要调用js方法
    public void responseLocationPermission(int code) {
        // The script call is posted to the game thread, and the code is spliced in as a quoted
        // string: code 0 evaluates SdkUtil.ResponseLocationPermission('0').
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                try{
                    Log.d("ResponseLocationPermission",String.valueOf(code));
                    CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseLocationPermission('"+code+"')");
                }catch (Throwable E){
                    Log.d("ResponseLocationPermission","error:"+E.getMessage());
                }
            }
        });
    }

    //前往定位设置
    public void gotoLocationSetting() {
        //使用意图来跳转到 app 的定位设置
        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's own details screen, where the user can grant location after denying it
        // in the dialog.
        localIntent.setData(Uri.parse("package:" + m_pMainActivity.getPackageName()));
        m_pMainActivity.startActivity(localIntent);
    }

    /**
     * x is the longitude offset from 105 and y is the latitude offset from 35, as delta passes
     * them.
     */
    static double transformLat(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return result;
    }
    /**
     * Same arguments as transformLat: x is longitude minus 105, y is latitude minus 35.
     */
    static double transformLon(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return result;
    }
    static double[] delta(double lat, double lon) {
        final double a = 6378245.0;
        //  椭球长半轴a
        final double ee = 0.00669342162296594323;
        //  克拉索夫斯基椭球参数第一偏心率平方
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius of curvature, a(1-ee)/(1-ee·sin²φ)^1.5, to turn the
        // latitude offset into degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        // Divides by the parallel's radius, a/sqrt(1-ee·sin²φ)·cos φ, so the longitude offset in
        // degrees grows toward the poles.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat,dLon};
    }
    /**
     * Subtracts the offset evaluated at the GCJ-02 point itself, a single step with no iteration.
     * At (35, 105), transformLat gives -100 and transformLon gives 300, so delta is about
     * (-0.000901, 0.003286) and the result is about (35.000901, 104.996714).
     */
    public static double[] gcj2wgs(double gcjLat, double gcjLon) {
        double[] delta = delta(gcjLat,gcjLon);
        return new double[]{gcjLat - delta[0], gcjLon - delta[1]};
    }

}
