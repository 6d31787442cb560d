/*
 * Initializes Firebase and turns the launch intent's extras into a JSON object of strings. It
 * fetches the messaging token asynchronously and can hand it to the game's script, and it checks
 * or opens the app's notification settings. initMgr must run first, because the other methods use
 * the activity and context it stores. One lazily created instance outlives each activity, so every
 * initMgr call rebuilds the parameter JSON from the new launch intent.
 */
package com.cocos.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * FCM token, the parameters of the notification that opened the app, and the notification
 * permission.
 */
public class FcmMgr {
    private static final String TAG = "FcmMgr";
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;
    private String fcmToken = "";
    private String fcmParamJson = "";

    public void initMgr(AppActivity appActivity) {
        this.m_pMainActivity = appActivity;
        this.m_pContext = this.m_pMainActivity.getApplication().getApplicationContext();
        FirebaseApp.initializeApp(this.m_pContext);

        // A tapped notification opens the app with its data as the launch intent's extras.
        this.fcmParamJson = "";
        Bundle extras = appActivity.getIntent().getExtras();
        // Every extra on the launch intent is captured, whatever sent it. Each value goes through
        // String.valueOf, so an int 7 becomes "7" and a null becomes "null", giving for example
        // {"roomId":"7","type":"invite"}. With no extras the JSON stays an empty string rather
        // than "{}".
        if (extras != null && !extras.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            for (String key : extras.keySet()) {
                params.put(key, String.valueOf(extras.get(key)));
            }
            this.fcmParamJson = new Gson().toJson(params);
        }
    }

    public AppActivity getAppActivity() {
        return this.m_pMainActivity;
    }

    public void getToken(final boolean isResponse) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = "";
            // On failure the reply is an empty token and the cached fcmToken keeps its earlier
            // value; with isResponse false the token is only cached.
            if (task.isSuccessful()) {
                token = task.getResult();
                this.fcmToken = token;
            } else {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            }
            if (isResponse) {
                final String reply = token;
                CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseFcmToken('" + reply + "')"));
            }
        });
    }

    public String getFcmParamJson() {
        return this.fcmParamJson;
    }

    public boolean checkNotificationPermission() {
        return NotificationManagerCompat.from(this.m_pContext).areNotificationsEnabled();
    }

    public void gotoNotificationPermission() {
        String packageName = this.m_pContext.getPackageName();
        Intent intent;
        // API 26 and later open the app's notification page; earlier versions open the app's
        // details page through a package: Uri. Starting it from the activity rather than the
        // application context needs no new-task flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        }
        this.m_pMainActivity.startActivity(intent);
    }

    /**
     * volatile lets the double-checked lock publish the instance fully built to other threads.
     */
    private volatile static FcmMgr instance;
    public static FcmMgr getInstance() {
        if (instance == null) {
            synchronized (FcmMgr.class) {
                if (instance == null) {
                    instance = new FcmMgr();
                }
            }
        }
        return instance;
    }

}
