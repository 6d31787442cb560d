package com.cocos.game;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the app as Android does and reads what the game's scripts were handed. */
final class GameTestSupport {
    private GameTestSupport() {
    }

    static ActivityController<AppActivity> start(Intent intent) {
        SdkJava._isJsReady = false;
        SdkJava.resetUriData();
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    static AppActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    static Intent deepLink(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Scripts handed to the game so far, after the posted ones have run. */
    static List<String> scripts() {
        return logs(CocosJavascriptJavaBridge.TAG);
    }

    /** Messages logged under tag so far, after the posted work has run. */
    static List<String> logs(String tag) {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastScript() {
        List<String> scripts = scripts();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
