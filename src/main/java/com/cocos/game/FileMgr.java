package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileMgr {
    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;
    public static final String[] PERMISSIONS_STORAGE_EXTERNAL = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String[] PERMISSIONS_STORAGE_MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Holds the JSON request for fileSelect. It is cleared only after the picker launches and kept
     * if parsing fails.
     */
    public String paramJsonCache = null;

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
     * Checks only str, but requests all of strArr with request code i. Returns true only when str
     * is already granted. Otherwise it returns false, and the outcome arrives later through the
     * activity's permission callback.
     */
    public boolean verifyStoragePermissions(Activity activity, String str, String[] strArr, int i) {
        if (ActivityCompat.checkSelfPermission(activity, str) == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, strArr, i);
        return false;
    }

    /**
     * Expects {"typeList":["pdf","doc"]}. Each entry becomes a picker suffix, so this example
     * shows only .pdf and .doc files. An empty list passes an empty suffix array.
     */
    public void fileSelect() {
        try {
            String str = this.paramJsonCache;
            Log.d("fileSelect: ", str);
            JSONArray jSONArray = new JSONObject(str).getJSONArray("typeList");
            ArrayList arrayList = new ArrayList();
            for (int i = 0; i < jSONArray.length(); i++) {
                arrayList.add(jSONArray.getString(i));
            }
            Configurations build = new Configurations.Builder().setShowImages(false).setShowVideos(false).setShowFiles(true).enableImageCapture(false).enableVideoCapture(false).setCheckPermission(true).setSingleClickSelection(true).setSkipZeroSizeFiles(true).setSuffixes((String[]) arrayList.toArray(new String[0])).build();
            Intent intent = new Intent(this.m_pMainActivity, FilePickerActivity.class);
            intent.putExtra("CONFIGS", build);
            // The picked file comes back to the activity's onActivityResult under request code
            // 102.
            this.m_pMainActivity.startActivityForResult(intent, 102);
            this.paramJsonCache = null;
        } catch (JSONException unused) {
            Log.d("fileSelect", "error");
        }
    }

    /**
     * Hands the picked file's path to the script on the game thread; "" when nothing was picked.
     */
    public void responseFileSelect(final String path) {
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseFileSelect('" + path + "')");
            }
        });
    }

    private volatile static FileMgr instance;
    public static FileMgr getInstance() {
        if (instance == null) {
            synchronized (FileMgr.class) {
                if (instance == null) {
                    instance = new FileMgr();
                }
            }
        }
        return instance;
    }

}
