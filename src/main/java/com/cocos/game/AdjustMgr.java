/*
 * Connects the game's script side to the Adjust SDK through one shared instance. initMgr stores
 * the activity and creates the SDK with the "production" environment and suppressed logging, and
 * resumeMgr and pauseMgr pass the activity's lifecycle on to it. Events are tracked either with
 * callback parameters taken from a JSON object, or through traceRevenueEven with a revenue amount
 * and currency as well. The Google advertising ID is fetched asynchronously and handed back to
 * script by evaluating a SdkUtil call on the game thread. RequestGoogleAdId needs initMgr to have
 * run first, because it passes the stored activity to the SDK.
 */
package com.cocos.game;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeviceIdsRead;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustMgr {
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;

    public void RequestGoogleAdId() {
        // The ID is not returned here; it arrives later in this callback, which forwards it to
        // ResponseGetGoogleAdId.
        Adjust.getGoogleAdId(this.m_pMainActivity, new OnDeviceIdsRead() {
            public void onGoogleAdIdRead(String googleAdId) {
                AdjustMgr.this.ResponseGetGoogleAdId(googleAdId);
            }
        });
    }

    private void ResponseGetGoogleAdId(String googleAdId) {
        // A null ID becomes "", so the script function always receives a string argument.
        final String adId = googleAdId == null ? "" : googleAdId;
        Log.d("ResponseGetGoogleAdId", adId);
        // The script call is posted to the game thread, where the JavaScript engine runs.
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                try {
                    CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseGetGoogleAdId('" + adId + "')");
                } catch (Throwable tr) {
                    // If evaluation throws, script is still answered with an empty ID, so a caller
                    // waiting for the reply gets one.
                    Log.d("ResponseGetGoogleAdId", "error");
                    CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseGetGoogleAdId('')");
                }
            }
        });
    }

    /**
     * params must be a JSON object; each value is read with getString. If it does not parse, the
     * event is still tracked, just without callback parameters.
     */
    public void adjustTrackEvent(String eventToken, String params) throws JSONException {
        Log.d("adjustTrackEvent", "eventName:" + eventToken);
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        try {
            // For example, params {"level":"5"} adds the callback parameter level=5. If parsing
            // fails, no parameters are added, but the event below is still tracked.
            JSONObject paramsObject = new JSONObject(params);
            Iterator<String> keys = paramsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                adjustEvent.addCallbackParameter(key, paramsObject.getString(key));
            }
        } catch (JSONException e) {
            Log.d("adjust", e.toString());
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Expects a JSON object with eventName, currency, productValue and an exParam object. A
     * missing key throws JSONException, which is only logged, and no event is tracked.
     */
    public void traceRevenueEven(String paramsJson) {
        try {
            JSONObject params = new JSONObject(paramsJson);
            String eventName = params.getString("eventName");
            String currency = params.getString("currency");
            String productValue = params.getString("productValue");
            JSONObject exParam = params.getJSONObject("exParam");
            Log.d("traceRevenueEven", "eventName, currency, productValue:" + eventName + "," + currency + "," + productValue);
            AdjustEvent adjustEvent = new AdjustEvent(eventName);
            Iterator<String> keys = exParam.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = exParam.getString(key);
                Log.d("traceRevenueEven", "key, value:" + key + "," + value);
                adjustEvent.addCallbackParameter(key, value);
            }
            // productValue arrives as a string and is parsed as a double. For example, "4.99" with
            // currency "USD" records revenue 4.99 USD.
            adjustEvent.setRevenue(Double.parseDouble(productValue), currency);
            Adjust.trackEvent(adjustEvent);
        } catch (JSONException e) {
            Log.d("setRevenue", "error");
        }
    }

    public void initMgr(AppActivity appActivity) {
        this.m_pMainActivity = appActivity;
        this.m_pContext = this.m_pMainActivity.getApplication().getApplicationContext();
        AdjustConfig adjustConfig = new AdjustConfig(this.m_pMainActivity, "YOUR_ADJUST_APP_TOKEN", "production");
        adjustConfig.setLogLevel(LogLevel.SUPRESS);
        Adjust.onCreate(adjustConfig);
    }

    public void resumeMgr() {
        Adjust.onResume();
    }

    public void pauseMgr() {
        Adjust.onPause();
    }

    public AppActivity getAppActivity() {
        return this.m_pMainActivity;
    }

    public Context getContext() {
        return this.m_pContext;
    }

    public String getAdjustAdId() {
        return Adjust.getAdid();
    }

    /**
     * Lazily created with double-checked locking; volatile makes other threads see a fully
     * constructed object once instance is non-null.
     */
    private volatile static AdjustMgr instance;
    public static AdjustMgr getInstance() {
        if (instance == null) {
            synchronized (AdjustMgr.class) {
                if (instance == null) {
                    instance = new AdjustMgr();
                }
            }
        }
        return instance;
    }

}
