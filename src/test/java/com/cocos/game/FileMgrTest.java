/*
 * Drives file selection from the script call to the reply. A PDF-only request opens the file
 * picker, which lists only matching non-empty files. The picked path, a cancel or a denied
 * permission comes back as SdkUtil.ResponseFileSelect, and a request without typeList is kept as
 * given and opens nothing.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaiselrahman.filepicker.activity.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileMgrTest {
    private static final String PDF_ONLY = "{\"typeList\":[\"pdf\"]}";

    private AppActivity launchGranted() {
        AppActivity activity = GameTestSupport.launch();
        // READ_MEDIA_IMAGES is the permission the select asks for here; granting it lets the
        // select go straight to the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return activity;
    }

    private static File write(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes, so size 0 leaves an empty file.
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void pickedFileReachesTheScript() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // There are three files: a 10-byte PDF in a subfolder, a text file and an empty PDF; only
        // the first may be listed.
        File report = write(new File(storage, "Download"), "report.pdf", 10);
        write(storage, "notes.txt", 10);
        write(storage, "empty.pdf", 0);
        AppActivity activity = launchGranted();

        SdkJava.OnTs2JavaFileSelect(PDF_ONLY);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        // A well-formed request leaves no cached parameters behind.
        assertNull(FileMgr.getInstance().paramJsonCache);

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        // The picker's first content child is taken to be its list.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("report.pdf", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result goes back under the original request code to
        // AppActivity.onActivityResult, and the script gets the file's absolute path.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("SdkUtil.ResponseFileSelect('" + report.getAbsolutePath() + "')", GameTestSupport.lastScript());
    }

    @Test
    public void cancelAndDenialReplyEmpty() {
        AppActivity activity = launchGranted();
        SdkJava.OnTs2JavaFileSelect(PDF_ONLY);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("SdkUtil.ResponseFileSelect('')", GameTestSupport.lastScript());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SdkJava.OnTs2JavaFileSelect(PDF_ONLY);
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1004, FileMgr.PERMISSIONS_STORAGE_MEDIA, new int[] {PackageManager.PERMISSION_DENIED});
        // There are two scripts in all, the cancel reply and the denial reply, so the denied
        // select itself sent nothing.
        assertEquals(2, GameTestSupport.scripts().size());
        assertEquals("SdkUtil.ResponseFileSelect('')", GameTestSupport.lastScript());
    }

    @Test
    public void malformedRequestKeepsTheCacheAndOpensNothing() {
        AppActivity activity = launchGranted();
        // The key is types, not typeList: the raw JSON stays in paramJsonCache and no picker
        // starts.
        SdkJava.OnTs2JavaFileSelect("{\"types\":[\"pdf\"]}");
        assertEquals("{\"types\":[\"pdf\"]}", FileMgr.getInstance().paramJsonCache);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
