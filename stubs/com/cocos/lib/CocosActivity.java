// Stand-in for the Cocos engine's activity (the engine is not part of this repository):
// it runs no engine, it only hands itself to CocosHelper.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosHelper.setActivity(this);
    }
}
