/*
 * Checks FcmMgr through SdkJava's script entry points: launch extras turned into JSON, the
 * notification permission check and settings page, the token reply without Play Services, and what
 * the messaging service logs.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmMgrTest {

    @Test
    public void launchParametersComeFromTheNotificationExtras() {
        GameTestSupport.start(new Intent(Intent.ACTION_MAIN).putExtra("roomId", "7").putExtra("type", "invite"));
        String json = SdkJava.OnTs2JavaGetFcmParamJson();
        assertTrue(json.contains("\"roomId\":\"7\"") && json.contains("\"type\":\"invite\""));

        // The manager is a singleton, so a second launch without extras proves that initMgr clears
        // the earlier JSON.
        GameTestSupport.launch();
        assertEquals("", SdkJava.OnTs2JavaGetFcmParamJson());
    }

    @Test
    public void notificationPermissionCheckAndSettings() {
        AppActivity activity = GameTestSupport.launch();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow NotificationManager decides what areNotificationsEnabled reports.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(SdkJava.OnTs2JavaCheckNotificationPermission());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(SdkJava.OnTs2JavaCheckNotificationPermission());

        SdkJava.OnTs2JavaGotoNotificationPermission();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The API 26+ branch is expected, with the package name passed as an extra rather than as
        // a Uri.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void tokenRequestRepliesEmptyWithoutPlayServices() throws Exception {
        GameTestSupport.launch();
        SdkJava.OnTs2JavaReqToken();
        // The token task finishes off the test thread, so this polls every 100 ms for up to 300
        // tries, about 30 seconds, until a script appears.
        for (int i = 0; i < 300 && GameTestSupport.lastScript() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("SdkUtil.ResponseFcmToken('')", GameTestSupport.lastScript());
    }

    @Test
    public void messagingServiceReceivesMessagesAndTokens() {
        FcmService service = Robolectric.setupService(FcmService.class);
        // A message with an id and a body yields one log line under PVL; a new-token intent logs
        // "Refreshed token" first under FcmService.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1").putExtra("body", "hi"));
        assertEquals(1, GameTestSupport.logs("PVL").size());
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        assertEquals("Refreshed token", GameTestSupport.logs("FcmService").get(0));
    }
}
