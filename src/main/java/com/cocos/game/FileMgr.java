/*
 * Lets the game's script pick a file. The caller first puts a JSON string with a "typeList" array
 * of suffixes into paramJsonCache. fileSelect then opens the file-picker activity limited to those
 * suffixes, using request code 102, and clears the cache. The chosen path is passed back through
 * responseFileSelect, which evaluates SdkUtil.ResponseFileSelect on the game thread.
 * verifyStoragePermissions checks a storage permission and requests a set when it is missing; the
 * two arrays below are the sets callers can pass. initMgr must run before fileSelect, because the
 * picker is started from the stored activity.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
    /**
     * Legacy storage permission pair: read and write external storage.
     */
    public static final String[] PERMISSIONS_STORAGE_EXTERNAL = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Pairs the media-images read permission with write external storage.
     */
    public static final String[] PERMISSIONS_STORAGE_MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Input handed from script to fileSelect; it holds one pending request and is reset to null
     * after the picker is launched.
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
     * Checks only permission, but requests all of permissions with requestCode. Returns true only
     * when permission is already granted. Otherwise it returns false, and the outcome arrives later
     * through the activity's permission callback.
     */
    public boolean verifyStoragePermissions(Activity activity, String permission, String[] permissions, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    public void fileSelect() {
        try {
            Log.d("fileSelect: ", this.paramJsonCache);
            // For example, {"typeList":["pdf","txt"]} gives the suffixes pdf and txt. If typeList
            // is missing, JSONException is thrown and logged, no picker opens, and the cache is
            // kept.
            JSONArray typeList = new JSONObject(this.paramJsonCache).getJSONArray("typeList");
            ArrayList<String> suffixes = new ArrayList<>();
            for (int i = 0; i < typeList.length(); i++) {
                suffixes.add(typeList.getString(i));
            }
            // The picker lists plain files only, with no images, videos or capture. It asks for
            // its own permission, selects on a single tap, and skips zero-size files.
            Configurations configs = new Configurations.Builder().setShowImages(false).setShowVideos(false).setShowFiles(true).enableImageCapture(false).enableVideoCapture(false).setCheckPermission(true).setSingleClickSelection(true).setSkipZeroSizeFiles(true).setSuffixes(suffixes.toArray(new String[0])).build();
            Intent intent = new Intent(this.m_pMainActivity, FilePickerActivity.class);
            intent.putExtra("CONFIGS", configs);
            // The result comes back through the activity's onActivityResult, tagged with request
            // code 102.
            this.m_pMainActivity.startActivityForResult(intent, 102);
            // Cleared only after a successful launch, so a parse failure above leaves the request
            // in place.
            this.paramJsonCache = null;
        } catch (JSONException e) {
            Log.d("fileSelect", "error");
        }
    }

    /**
     * Hands the picked file's path to the script on the game thread; "" when nothing was picked.
     */
    public void responseFileSelect(final String path) {
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                // The path is put inside single quotes in the script text, e.g. "/sdcard/a.txt"
                // becomes SdkUtil.ResponseFileSelect('/sdcard/a.txt').
                CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseFileSelect('" + path + "')");
            }
        });
    }

    /**
     * Lazy double-checked singleton; volatile makes the constructed instance visible to all
     * threads.
     */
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
