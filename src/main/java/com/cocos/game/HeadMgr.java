/*
 * Picks an avatar and saves images for the game's script, replying through the script bridge on
 * the game thread. The caller sets reqWidth, reqHeight, maxFileSize, canEdit and fileName, and
 * once storage permission is granted pickPhotos opens the gallery. onActivityResult either sends
 * the picture to a crop activity or decodes it at once, and saveAvatar scales, compresses and
 * writes it before replying with its path, or with an empty string on any failure. Saving works
 * from SaveImagePath: ResponseNativeSaveImage copies that file into MediaStore and replies '0' or
 * '1'.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.CocosWebViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Avatar pick (gallery, optional crop, scale, compress, save) and saving an image into the
 * device's pictures. The permission answers 1002 and 1003 and the gallery and crop results come
 * back through AppActivity.
 */
public class HeadMgr {
    private static final String TAG = "HeadMgr";
    private static final int REQUEST_PICK = 101;
    private static final int REQUEST_CROP = 103;
    private static final int MIN_QUALITY = 10;

    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;
    /**
     * These are the same array objects as FileMgr's, not copies.
     */
    public static final String[] PERMISSIONS_STORAGE_EXTERNAL = FileMgr.PERMISSIONS_STORAGE_EXTERNAL;
    public static final String[] PERMISSIONS_STORAGE_MEDIA = FileMgr.PERMISSIONS_STORAGE_MEDIA;

    /**
     * The target size for both the crop request and the final scale; both values must be above
     * zero before a pick, since createScaledBitmap rejects a zero size.
     */
    public int reqWidth = 0;
    public int reqHeight = 0;
    /** Kilobytes. */
    public int maxFileSize = 0;
    public boolean canEdit = false;
    /**
     * Names both the crop file in the cache dir (with a crop_ prefix) and the saved avatar in the
     * files dir, overwriting any earlier file of that name.
     */
    public String fileName = null;
    public String SaveImagePath = null;

    /**
     * Set by startCrop and read when the crop result arrives; the cropper writes into this file.
     */
    private File cropFile = null;

    public void initMgr(AppActivity appActivity) {
        this.m_pMainActivity = appActivity;
        this.m_pContext = this.m_pMainActivity.getApplication().getApplicationContext();
    }

    public AppActivity getAppActivity() {
        return this.m_pMainActivity;
    }

    public boolean verifyStoragePermissions(Activity activity, String permission, String[] permissions, int requestCode) {
        return FileMgr.getInstance().verifyStoragePermissions(activity, permission, permissions, requestCode);
    }

    public void pickPhotos() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        this.m_pMainActivity.startActivityForResult(intent, REQUEST_PICK);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppActivity passes every result except the file picker's here, so foreign codes must be
        // dropped without a reply.
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CROP) {
            return;
        }
        // A cancelled pick and a cancelled crop both reply with an empty path.
        if (resultCode != Activity.RESULT_OK) {
            responseSelectPic("");
            return;
        }
        try {
            if (requestCode == REQUEST_CROP) {
                saveAvatar(new FileInputStream(this.cropFile));
            } else if (data == null || data.getData() == null) {
                responseSelectPic("");
            } else if (!(this.canEdit && startCrop(data.getData()))) {
                saveAvatar(this.m_pContext.getContentResolver().openInputStream(data.getData()));
            }
        } catch (IOException e) {
            Log.d(TAG, "select pic error: " + e);
            responseSelectPic("");
        }
    }

    /**
     * Sends the picture to the system crop activity; false when no activity handles it.
     */
    private boolean startCrop(Uri uri) {
        this.cropFile = new File(this.m_pContext.getCacheDir(), "crop_" + this.fileName);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", this.reqWidth);
        intent.putExtra("aspectY", this.reqHeight);
        intent.putExtra("outputX", this.reqWidth);
        intent.putExtra("outputY", this.reqHeight);
        // The image is not returned in the result intent, so the crop result may carry no data and
        // cropFile is read instead. The grant flags let the cropper write to the FileProvider Uri.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.m_pContext, CocosWebViewHelper.getAuthorities(), this.cropFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(this.m_pContext.getPackageManager()) == null) {
            Log.d(TAG, "no crop activity, the picture goes on uncropped");
            return false;
        }
        this.m_pMainActivity.startActivityForResult(intent, REQUEST_CROP);
        return true;
    }

    /**
     * Scales the picture to reqWidth x reqHeight, steps the JPEG quality down until the file is
     * at most maxFileSize KB (or the lowest quality is reached) and writes it as fileName.
     */
    private void saveAvatar(InputStream in) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        // Scaling ignores the aspect ratio: a 400x300 picture requested as 96x96 is squeezed into
        // a square.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, this.reqWidth, this.reqHeight, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality falls 100, 90, 80 and so on, stopping at the first size within maxFileSize*1024
        // bytes or at 10. With maxFileSize 5 the limit is 5120 bytes; with 0 the loop always runs
        // down to 10, and the file can stay above the limit.
        while (out.size() > this.maxFileSize * 1024 && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(this.m_pContext.getFilesDir(), this.fileName);
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            out.writeTo(fileOut);
        }
        Log.d(TAG, "avatar saved, quality " + quality + ", bytes " + out.size());
        responseSelectPic(file.getAbsolutePath());
    }

    public void responseSelectPic(final String path) {
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseSelectPic('" + path + "')");
            }
        });
    }

    /**
     * Copies the image at SaveImagePath into the device's pictures: '0' to the script when done,
     * '1' when the file is missing or the copy fails.
     */
    public void ResponseNativeSaveImage() {
        File file = new File(this.SaveImagePath);
        // isFile is false for a missing path and for a directory; both reply '1' without touching
        // MediaStore.
        if (!file.isFile()) {
            Log.d(TAG, "save image, file missing: " + this.SaveImagePath);
            responseSaveImage("1");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // Only a lower-case .png suffix gives image/png; every other name is typed image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (file.getName().endsWith(".png") ? "png" : "jpeg"));
        // RELATIVE_PATH exists from Android 10 on, where the row lands under Pictures; earlier
        // versions leave it unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        String code = "1";
        try {
            Uri uri = this.m_pContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = this.m_pContext.getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // '0' is set only after both streams closed without an exception; a null Uri from
                // insert leaves '1'.
                code = "0";
            }
        } catch (IOException e) {
            Log.d(TAG, "save image error: " + e);
        }
        responseSaveImage(code);
    }

    public void responseSaveImage(final String code) {
        CocosHelper.runOnGameThread(new Runnable() {
            public void run() {
                CocosJavascriptJavaBridge.evalString("SdkUtil.ResponseNativeSaveImage('" + code + "')");
            }
        });
    }

    private volatile static HeadMgr instance;
    public static HeadMgr getInstance() {
        if (instance == null) {
            synchronized (HeadMgr.class) {
                if (instance == null) {
                    instance = new HeadMgr();
                }
            }
        }
        return instance;
    }

}
