/*
 * Robolectric tests for AudioRecordMgr, the static voice recorder and player the game uses. Each
 * test launches AppActivity, makes a voice folder in the cache dir and passes it, with a trailing
 * slash, to setRecordConfig. After each test, recording and playback are stopped, because the
 * manager's static state survives between tests. The recorder inside the manager is reached by
 * reflection so its shadow's settings and state can be read. Time is advanced with the main
 * looper's idleFor, and scripts sent to the game are read from the bridge stub's log tag.
 */
package com.cocos.game.audiorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

// App classes are not instrumented by default, so their System.currentTimeMillis() is the wall
// clock; instrumenting this package makes it Robolectric's clock, which idleFor() advances.
@Config(instrumentedPackages = "com.cocos.game.audiorecord")
@RunWith(RobolectricTestRunner.class)
public class AudioRecordMgrTest {
    /**
     * Folder handed to setRecordConfig; recordings are named after their id, such as 42.amr.
     */
    private File dir;

    @Before
    public void startApp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice");
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps that
        // case from failing.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        AudioRecordMgr.setRecordConfig(dir + "/");
    }

    @After
    public void endRecordingAndPlayback() { // AudioRecordMgr's statics outlive a test in the sandbox
        AudioRecordMgr.stopRecord();
        AudioRecordMgr.stopPlayVoice();
    }

    @Test
    public void recordsAmrFromTheMicIntoItsFileAndStopsOnce() throws Exception {
        // A leftover file with the id's name must be deleted when recording starts, and the new
        // recording then writes to that same path.
        File old = new File(dir, "42.amr");
        assertTrue(old.createNewFile());
        AudioRecordMgr.startRecord("42");
        assertFalse(old.exists());
        ShadowMediaRecorder rec = shadowOf(recorder());
        assertEquals(old.getPath(), rec.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, rec.getAudioEncoder());
        assertEquals(STATE_RECORDING, rec.getState());

        // Stopping releases the recorder; the second stop must not fail, which shows as no log
        // under "exception stopRecord".
        AudioRecordMgr.stopRecord();
        assertEquals(STATE_RELEASED, rec.getState());
        AudioRecordMgr.stopRecord();
        assertTrue(ShadowLog.getLogsForTag("exception stopRecord").isEmpty());
    }

    @Test
    public void recordingStopsOnlyPastTheTenSecondLimit() throws Exception {
        AudioRecordMgr.startRecord("7");
        ShadowMediaRecorder rec = shadowOf(recorder());
        // At exactly 10 000 ms the recording goes on and at 10 001 ms it stops, so the limit is a
        // strict greater-than on elapsed time.
        idle(10_000);
        // recording() is called by hand after each idle, and the state is read right after it.
        AudioRecordMgr.getInstance().recording();
        assertEquals(STATE_RECORDING, rec.getState());
        idle(1);
        AudioRecordMgr.getInstance().recording();
        assertEquals(STATE_RELEASED, rec.getState());
    }

    @Test
    public void playsOneVoiceAtATimeAndTellsTheGameWhenItEnds() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects every MediaPlayer the manager makes, so the test can
        // inspect the one it played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String path = voice("a.amr");
        // playVoice returns 2 when playback starts and 0 while a voice is already playing.
        assertEquals(2, AudioRecordMgr.playVoice(path));
        assertEquals(0, AudioRecordMgr.playVoice(path));
        // The registered duration is 2500 ms: at 2499 ms nothing has reached the game, and at 2500
        // ms the end callback is sent and the player is released (END), after which a new play
        // starts.
        idle(2499);
        assertEquals(List.of(), scripts());
        idle(1);
        assertEquals(List.of("VoiceManager.instance.endCallback()"), scripts());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(2, AudioRecordMgr.playVoice(path));
    }

    @Test
    public void stopPlayVoiceStopsThePlaybackAndANewOneStarts() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String path = voice("b.amr");
        assertEquals(2, AudioRecordMgr.playVoice(path));
        AudioRecordMgr.stopPlayVoice();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(2, AudioRecordMgr.playVoice(path));
        // The new play creates a second player rather than reusing the stopped one.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void microphonePermissionFollowsTheGrant() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(AudioRecordMgr.isMicrophonePermissionGranted());
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(AudioRecordMgr.isMicrophonePermissionGranted());
    }

    private String voice(String name) {
        String path = new File(dir, name).getPath();
        // Registers a 2500 ms duration with no preparation delay for this path; no file is
        // created, because the shadow player uses only this registered info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
        return path;
    }

    private static void idle(long ms) {
        // Runs everything due on the main looper within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> scripts() {
        // Each evalString call logs one message under the bridge tag, so scripts come back in the
        // order they were sent.
        return ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).stream().map(item -> item.msg).toList();
    }

    /** AudioRecordMgr.mr.recorder: the recording's MediaRecorder has no public way out. */
    private static MediaRecorder recorder() throws Exception {
        // mr is static, so it is read with a null target; the MediaRecorder is then read from that
        // AudioRecorder's recorder field.
        Field mr = AudioRecordMgr.class.getDeclaredField("mr"), rec = AudioRecorder.class.getDeclaredField("recorder");
        mr.setAccessible(true);
        rec.setAccessible(true);
        return (MediaRecorder) rec.get(mr.get(null));
    }
}
