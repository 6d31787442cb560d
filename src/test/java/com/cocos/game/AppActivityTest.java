/*
 * Starts AppActivity through Robolectric with a deep-link intent, checks what onCreate set up,
 * then runs the rest of the lifecycle.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cocos.game.audiorecord.AudioRecordMgr;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startRunsTheLifecycleWithEveryManager() {
        ActivityController<AppActivity> controller = GameTestSupport.start(GameTestSupport.deepLink("gameapp://open/room?id=7&from=mail"));
        AppActivity activity = controller.get();

        assertSame(activity, DeviceMgr.getInstance().getAppActivity());
        assertSame(activity, AdjustMgr.getInstance().getAppActivity());
        assertSame(activity, FileMgr.getInstance().getAppActivity());
        assertSame(activity, HeadMgr.getInstance().getAppActivity());
        assertSame(activity, FcmMgr.getInstance().getAppActivity());
        assertSame(activity, UnifiedLocationManager.getInstance().getAppActivity());
        assertSame(activity, AudioRecordMgr.getInstance().getAppActivity());
        assertTrue(DisplayMetricsHolder.getScreenDisplayMetrics().widthPixels > 0);

        Map<String, String> link = new Gson().fromJson(SdkJava.getUriData(), new TypeToken<Map<String, String>>() { }.getType());
        assertEquals("gameapp://open/room?id=7&from=mail", link.get("url"));
        assertEquals("/room", link.get("path"));

        // Pausing, stopping and destroying must send no script to the game; lastScript runs posted
        // work first, so a delayed reply would also show up.
        controller.pause().stop().destroy();
        assertNull(GameTestSupport.lastScript());
    }
}
