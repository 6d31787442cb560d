// Stand-in for the Cocos engine's helper: the "game thread" is the main looper here.
package com.cocos.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    private static Activity sActivity;

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGameThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
