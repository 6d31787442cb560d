// Stand-in for the Cocos engine's script bridge: there is no script engine here, so every
// script handed over is logged under TAG, where a run reads what the game's scripts would receive.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJsBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
