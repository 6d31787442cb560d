/*
 * Game activity that, after the engine's own setup in super.onCreate, stores the real screen
 * metrics and hands itself to SdkJava and each native manager. It then forwards lifecycle events,
 * new intents, permission answers and activity results to them. Permission answers go by request
 * code: 1002 and 1003 to HeadMgr, 1004 to FileMgr and 1005 to UnifiedLocationManager. Activity
 * result 102 goes to FileMgr and every other result goes to HeadMgr.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.cocos.game.audiorecord.AudioRecordMgr;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics gives the full physical display size, including the areas that system
        // bars take.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        DisplayMetricsHolder.setScreenDisplayMetrics(displayMetrics);

        SdkJava.getInstance().initSDK(this);
        DeviceMgr.getInstance().initMgr(this);
        AdjustMgr.getInstance().initMgr(this);
        FileMgr.getInstance().initMgr(this);
        HeadMgr.getInstance().initMgr(this);
        FcmMgr.getInstance().initMgr(this);
        UnifiedLocationManager.getInstance().initMgr(this);
        AudioRecordMgr.getInstance().initMgr(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent instead of the launch one, so later readers
        // see the newest.
        setIntent(intent);
        SdkJava.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdjustMgr.getInstance().resumeMgr();
        UnifiedLocationManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdjustMgr.getInstance().pauseMgr();
        UnifiedLocationManager.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnifiedLocationManager.getInstance().onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, and an empty array from an interrupted request counts as a
        // denial; {DENIED, DENIED} and {} both take the failure reply.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1002:
                if (granted) {
                    HeadMgr.getInstance().pickPhotos();
                } else {
                    HeadMgr.getInstance().responseSelectPic("");
                }
                break;
            case 1003:
                if (granted) {
                    HeadMgr.getInstance().ResponseNativeSaveImage();
                } else {
                    HeadMgr.getInstance().responseSaveImage("1");
                }
                break;
            case 1004:
                if (granted) {
                    FileMgr.getInstance().fileSelect();
                } else {
                    FileMgr.getInstance().responseFileSelect("");
                }
                break;
            case 1005:
                // Location runs only with both coarse and fine, so a coarse-only answer is a denial.
                UnifiedLocationManager.getInstance().responseLocationPermission(UnifiedLocationManager.getInstance().checkLocationPermission() ? 0 : 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 is the file picker's code; a cancel or an answer without a Uri sends an empty path.
        // Every other code goes to HeadMgr, which ignores all but its own pick and crop codes.
        if (requestCode == 102) {
            boolean picked = resultCode == RESULT_OK && data != null && data.getData() != null;
            FileMgr.getInstance().responseFileSelect(picked ? data.getData().getPath() : "");
        } else {
            HeadMgr.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
