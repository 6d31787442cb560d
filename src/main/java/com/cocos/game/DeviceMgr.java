/*
 * Supplies basic device details through one shared instance. initMgr stores the activity and its
 * application context, which getMacAddress needs, while the OS version and the brand-plus-model
 * string are read straight from Build.
 */
package com.cocos.game;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceMgr {
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;

    public void initMgr(AppActivity appActivity) {
        this.m_pMainActivity = appActivity;
        this.m_pContext = this.m_pMainActivity.getApplication().getApplicationContext();
    }

    public AppActivity getAppActivity() {
        return this.m_pMainActivity;
    }

    public Context getContext() {
        return this.m_pContext;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID value. It needs initMgr first, or m_pContext is
     * still null.
     */
    public String getMacAddress() {
        return Settings.Secure.getString(this.m_pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        // A brand "acme" with model "X1" yields "acme X1".
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * Same lazy double-checked singleton as the other managers, with volatile for safe
     * publication.
     */
    private volatile static DeviceMgr instance;
    public static DeviceMgr getInstance() {
        if (instance == null) {
            synchronized (DeviceMgr.class) {
                if (instance == null) {
                    instance = new DeviceMgr();
                }
            }
        }
        return instance;
    }

}
