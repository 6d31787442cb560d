/*
 * Exercises HeadMgr end to end through SdkJava and Robolectric. It covers the avatar pick with
 * scaling and JPEG compression under a size limit, a cancelled pick, a pick that goes through a
 * crop activity, saving an image into MediaStore, and denied permissions. Replies are read as the
 * last script handed to the game, while the avatar file and MediaStore rows are checked directly.
 */
package com.cocos.game;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static com.cocos.game.GameTestSupport.lastScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HeadMgrTest {
    /**
     * JUnit builds a new instance for each test, so each test launches its own activity.
     */
    private final AppActivity activity = GameTestSupport.launch();
    private final Application app = activity.getApplication();

    @Test
    public void pickIsScaledAndCompressedUnderTheLimit() throws Exception {
        ByteArrayOutputStream best = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(noise(400, 300), 120, 90, true).compress(Bitmap.CompressFormat.JPEG, 100, best);
        // With 400x300 noise scaled to 120x90, quality 100 already exceeds 5 KB, so a saved file
        // within the limit proves that the quality loop stepped down.
        assertTrue("quality 100 must be too big", best.size() > 5 * 1024);
        // receiveResult delivers the gallery answer under the pick request's code, with a file Uri
        // as data.
        shadowOf(activity).receiveResult(pick(120, 90, 5, false), RESULT_OK, new Intent().setData(gallery()));
        assertSaved(120, 90, 5);
    }

    @Test
    public void cancelledPickRepliesEmpty() {
        shadowOf(activity).receiveResult(pick(120, 90, 5, false), RESULT_CANCELED, null);
        assertEquals("SdkUtil.ResponseSelectPic('')", lastScript());
    }

    @Test
    public void editablePickIsSavedFromTheCropResult() throws Exception {
        ComponentName cropper = new ComponentName("com.android.camera", "com.android.camera.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registering a crop activity with a matching filter lets resolveActivity find one, so
        // startCrop goes ahead instead of saving uncropped.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropper);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropper, filter);

        Uri picked = gallery();
        shadowOf(activity).receiveResult(pick(96, 96, 20, true), RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // One assertion covers the action, picked Uri, aspectX and outputX, joined as text.
        assertEquals(filter.getAction(0) + picked + 96 + 96,
                crop.getAction() + crop.getData() + crop.getIntExtra("aspectX", 0) + crop.getIntExtra("outputX", 0));
        // There is no reply yet: the pick waits for the crop result.
        assertNull(lastScript());

        // the cropper writes a red square to EXTRA_OUTPUT, a FileProvider "cache" Uri (file_paths.xml)
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(app.getPackageName() + ".fileprovider/cache", output.getAuthority() + "/" + output.getPathSegments().get(0));
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The cache-dir file named by the Uri's last segment is cropFile, crop_avatar.jpg here;
        // the 200x200 red square is later scaled to 96x96.
        write(new File(app.getCacheDir(), output.getLastPathSegment()), red);
        // Null data matches return-data false; HeadMgr reads cropFile instead.
        shadowOf(activity).receiveResult(crop, RESULT_OK, null);

        int pixel = assertSaved(96, 96, 20).getPixel(48, 48);
        // A red centre pixel shows the avatar came from the crop output, not from the noise picked
        // from the gallery.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void saveImageCopiesIntoMediaStoreOrFailsForAMissingFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The .png suffix means the MediaStore row should read image/png.
        File shot = write(new File(app.getFilesDir(), "shot.png"), noise(100, 80));

        SdkJava.OnTs2JavaSaveImage(shot.getAbsolutePath());
        assertEquals("SdkUtil.ResponseNativeSaveImage('0')", lastScript());
        // Robolectric's FakeMediaProvider numbers rows from 1
        try (InputStream stored = app.getContentResolver().openInputStream(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 1))) {
            assertArrayEquals(Files.readAllBytes(shot.toPath()), stored.readAllBytes());
        }
        // mediaRows lists name, MIME type and relative path per row; Pictures appears because
        // RELATIVE_PATH is set on Android 10 and later.
        assertEquals("shot.png image/png Pictures;", mediaRows());

        SdkJava.OnTs2JavaSaveImage(new File(app.getFilesDir(), "gone.png").getAbsolutePath());
        assertEquals("SdkUtil.ResponseNativeSaveImage('1')", lastScript());
        assertEquals("shot.png image/png Pictures;", mediaRows());
    }

    @Test
    public void deniedPermissionsReplyFailure() throws Exception {
        // No permission is granted yet, so the select asks for it instead of opening the gallery
        // and no script is sent.
        SdkJava.OnTs2JavaSelectPic(120, 90, 5, false, "avatar.jpg");
        assertNull(lastScript());
        deny(1002);
        assertEquals("SdkUtil.ResponseSelectPic('')", lastScript());

        // The image file exists, so the '1' below comes from the denial, not from a missing file.
        SdkJava.OnTs2JavaSaveImage(write(new File(app.getFilesDir(), "shot.png"), noise(10, 10)).getAbsolutePath());
        deny(1003);
        assertEquals("SdkUtil.ResponseNativeSaveImage('1')", lastScript());
        assertEquals("", mediaRows());
    }

    /** Answers as the permission controller does; Activity passes it to onRequestPermissionsResult. */
    private void deny(int requestCode) {
        // The permission request appears as an intent started for result, carrying the requested
        // names.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNull("no pick without permission", shadowOf(activity).getNextStartedActivityForResult());
        String[] names = request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The request code and first permission are compared as one string, e.g.
        // 1002android.permission.READ_MEDIA_IMAGES.
        assertEquals(requestCode + Manifest.permission.READ_MEDIA_IMAGES, request.requestCode + names[0]);
        // Both results are denied; AppActivity reads only the first.
        shadowOf(activity).receiveResult(request.intent, RESULT_OK, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED}));
    }

    private Intent pick(int width, int height, int maxKB, boolean canEdit) {
        // Granting first lets the select open the gallery straight away; fileName is always
        // avatar.jpg.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SdkJava.OnTs2JavaSelectPic(width, height, maxKB, canEdit, "avatar.jpg");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        return pick;
    }

    private Bitmap assertSaved(int width, int height, int maxKB) {
        File saved = new File(app.getFilesDir(), "avatar.jpg");
        assertEquals("SdkUtil.ResponseSelectPic('" + saved.getAbsolutePath() + "')", lastScript());
        // maxKB * 1024L keeps the byte limit in long arithmetic; for example, 5 KB allows 5120
        // bytes.
        assertTrue("bytes " + saved.length(), saved.length() > 0 && saved.length() <= maxKB * 1024L);
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        return bitmap;
    }

    private String mediaRows() {
        String rows = "";
        // Rows come back as "name mime path;" joined into one string, which is empty when
        // MediaStore has none.
        try (Cursor c = app.getContentResolver().query(EXTERNAL_CONTENT_URI, new String[]{DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH}, null, null, null)) {
            while (c.moveToNext()) {
                rows += c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + ";";
            }
        }
        return rows;
    }

    private Uri gallery() throws Exception {
        // The picked Uri is a file Uri to a 400x300 PNG in the cache dir.
        return Uri.fromFile(write(new File(app.getCacheDir(), "gallery.png"), noise(400, 300)));
    }

    /** Random pixels: JPEG can't squeeze them, so a tight limit makes the quality step down. */
    private static Bitmap noise(int width, int height) {
        // Seed 1 makes the pixels the same on every run, and OR with 0xff000000 sets full alpha so
        // every pixel is opaque.
        int[] pixels = new Random(1).ints(width * height).map(c -> c | 0xff000000).toArray();
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static File write(File file, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the test images keep their exact pixels until HeadMgr decodes
            // them.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
