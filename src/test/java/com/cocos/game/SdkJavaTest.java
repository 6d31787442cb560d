/*
 * Robolectric tests for the static SdkJava bridge that game scripts call: deep-link data, device
 * facts, clipboard, vibration, sharing, and event and revenue tracking. Each test launches
 * AppActivity through GameTestSupport and calls SdkJava directly. It then checks Robolectric
 * shadows (started activities, clipboard, vibrator, memory info) or what GameTestSupport collected
 * from the logs: scripts sent to the game and messages under named tags. The deep-link test shows
 * the order the code needs: launch data can be read at once, but onNewIntent scripts reach the
 * game only after setJsReady.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkJavaTest {

    @Test
    public void deepLinkReachesTheScriptOnlyOnceItIsReady() {
        // The link becomes JSON with scheme, host and params; params is itself JSON held as a
        // string, so its quotes appear escaped inside the outer JSON.
        ActivityController<AppActivity> controller = GameTestSupport.start(GameTestSupport.deepLink("gameapp://open/room?id=7"));
        String launch = SdkJava.getUriData();
        assertTrue(launch.contains("\"scheme\":\"gameapp\"") && launch.contains("\"host\":\"open\""));
        assertTrue(launch.contains("\"params\":\"{\\\"id\\\":\\\"7\\\"}\""));

        // A new link before setJsReady updates getUriData but sends no script.
        controller.newIntent(GameTestSupport.deepLink("gameapp://open/shop?item=3"));
        String shop = SdkJava.getUriData();
        assertTrue(shop.contains("/shop"));
        assertNull(GameTestSupport.lastScript());

        SdkJava.setJsReady();
        // After setJsReady, each new link is also pushed to the game as SdkUtil.onNewIntent with
        // the JSON as a string literal.
        controller.newIntent(GameTestSupport.deepLink("gameapp://open/bag?slot=2"));
        String bag = SdkJava.getUriData();
        String script = GameTestSupport.lastScript();
        // The script's string literal reads back as the JSON itself, nested params included.
        assertEquals(bag, new Gson().fromJson(script.substring("SdkUtil.onNewIntent(".length(), script.length() - 1), String.class));

        // An intent without link data keeps the last link and sends nothing, leaving exactly one
        // script.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(bag, SdkJava.getUriData());
        assertEquals(1, GameTestSupport.scripts().size());

        // resetUriData clears the stored link to the empty string.
        SdkJava.resetUriData();
        assertEquals("", SdkJava.getUriData());
    }

    /**
     * The qualifiers give a de-DE locale and a 360 by 640 dp screen at mdpi, where one dp is one
     * pixel, so the display size reads "360 640" and the country code "DE".
     */
    @Test
    @Config(qualifiers = "de-rDE-w360dp-h640dp-mdpi")
    public void deviceFacts() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Phone 9");
        AppActivity activity = GameTestSupport.launch();
        // OnTs2JavaGetMacAddress answers with this Secure android_id value, not a hardware
        // address.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Memory is set in bytes and read back in megabytes: 4096 * 1024 * 1024 bytes gives 4096,
        // and 1536 * 1024 * 1024 gives 1536.
        memory.totalMem = 4096L * 1024 * 1024;
        memory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        assertEquals("a1b2c3", SdkJava.OnTs2JavaGetMacAddress());
        assertEquals(android.os.Build.VERSION.RELEASE, SdkJava.OnTs2JavaGetSystemVersion());
        // The model is the brand and the model joined by one space.
        assertEquals("Acme Phone 9", SdkJava.OnTs2JavaGetDeviceModel());
        assertEquals("DE", SdkJava.getCountryCode());
        assertEquals(4096, SdkJava.getTotalMemory());
        assertEquals(1536, SdkJava.getFreeMemory());
        assertEquals("360 640", SdkJava.OnTs2GetDisplaySize());
        // hasVibrator follows the shadow's flag both ways.
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(SdkJava.hasVibrator());
        shadowOf(vibrator).setHasVibrator(true);
        assertTrue(SdkJava.hasVibrator());
    }

    @Test
    public void clipboardAndVibration() {
        AppActivity activity = GameTestSupport.launch();
        SdkJava.copyToClip("invite code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // copyToClip stores the text as the first item of the primary clip.
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The duration passes through unchanged: 300 ms in, 300 ms out.
        SdkJava.playVibrate(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void shareTextAndImage() throws Exception {
        AppActivity activity = GameTestSupport.launch();
        SdkJava.shareText("come and play");
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("come and play", text.getStringExtra(Intent.EXTRA_TEXT));

        // The file must exist, and it sits in the files dir, which the FileProvider Uri shows as
        // the files path segment under the authority made from the package name.
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        SdkJava.shareImage(image.getAbsolutePath(), "my table");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.iom.kkpoker.curacao.fileprovider/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("my table", send.getStringExtra(Intent.EXTRA_TEXT));

        // A path to a file that does not exist starts no activity.
        SdkJava.shareImage(new File(activity.getFilesDir(), "gone.png").getAbsolutePath(), "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adjustEventsAndGoogleAdId() throws Exception {
        GameTestSupport.launch();
        // Valid JSON params log nothing under "adjust"; text that is not JSON logs once there,
        // while "adjustTrackEvent" logs once per call, two in all.
        SdkJava.OnTs2AdjustTrackEvent("abc123", "{\"level\":\"5\"}");
        assertTrue(GameTestSupport.logs("adjust").isEmpty());
        SdkJava.OnTs2AdjustTrackEvent("abc123", "not json");
        assertEquals(1, GameTestSupport.logs("adjust").size());
        assertEquals(2, GameTestSupport.logs("adjustTrackEvent").size());

        // A revenue event logs its name, currency and value, then one key/value line for each
        // exParam entry.
        SdkJava.OnTs2TraceRevenueEvent("{\"eventName\":\"buy\",\"currency\":\"USD\",\"productValue\":\"4.99\",\"exParam\":{\"sku\":\"gold\"}}");
        assertEquals(List.of("eventName, currency, productValue:buy,USD,4.99", "key, value:sku,gold"), GameTestSupport.logs("traceRevenueEven"));
        // Without productValue the call logs "error" under "setRevenue" and adds nothing under
        // "traceRevenueEven", which keeps the two lines from the first call.
        SdkJava.OnTs2TraceRevenueEvent("{\"eventName\":\"buy\",\"currency\":\"USD\",\"exParam\":{}}");
        assertEquals(List.of("error"), GameTestSupport.logs("setRevenue"));
        assertEquals(2, GameTestSupport.logs("traceRevenueEven").size());

        SdkJava.OnTs2JavaGotGoogleAdId();
        // The ad id arrives asynchronously, so the test polls up to 100 times every 100 ms, about
        // ten seconds; here the answer is an empty id.
        for (int i = 0; i < 100 && GameTestSupport.lastScript() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("SdkUtil.ResponseGetGoogleAdId('')", GameTestSupport.lastScript());
    }
}
