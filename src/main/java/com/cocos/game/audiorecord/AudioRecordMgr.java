/*
 * Records microphone audio to per-id ".amr" files and plays voice files back for the Cocos game,
 * reporting playback end to script code. The singleton holds the activity and context, which the
 * permission methods read through the static instance, so getInstance and initMgr must run before
 * them. Recording and playback state live in static fields. startRecord marks recording active,
 * recording() is polled to stop it once the time limit passes, and stopRecord ends it only while
 * it is active. playVoice refuses to start while playState is set; completion or stopPlayVoice
 * releases the player and clears that flag.
 */
package com.cocos.game.audiorecord;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.io.IOException;

public class AudioRecordMgr {
    private static volatile AudioRecordMgr instance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance.
     */
    public static AudioRecordMgr getInstance() {
        if (instance == null) {
            synchronized (AudioRecordMgr.class) {
                if (instance == null) {
                    instance = new AudioRecordMgr();
                }
            }
        }
        return instance;
    }

    private AppActivity m_pMainActivity = null;
    private Context m_pContext = null;

    public void initMgr(AppActivity activity) {
        m_pMainActivity = activity;
        m_pContext = activity.getApplication().getApplicationContext();
    }

    public AppActivity getAppActivity() {
        return m_pMainActivity;
    }

    public Context getContext() {
        return m_pContext;
    }

    ///////////////////////////////////////// 录音管理器 /////////////////////////////////////////////

    // 开始录音状态
    private static final int RECORD_ING = 1;

    // 录音结束状态
    private static final int RECODE_ED = 2;

    /**
     * Starts at 0, which is neither RECORD_ING nor RECODE_ED, so stopRecord does nothing before
     * the first startRecord.
     */
    private static int RECODE_STATE = 0; // 录音的状态

    /**
     * Holds elapsed milliseconds, not seconds, once recording() has run.
     */
    private static float recordTime = 0; // 录音的时间

    private static long startRecTime; // 开始录音的时间

    private static final int LIMITED_TIME = 10; // 上限

    private static MediaPlayer mediaPlayer;

    private static boolean playState;
    private static AudioRecorder mr;

    private static String fileDir;

    private static String playerId;

    private static String getRecordFileName(String id) {
        // No separator is inserted, so the directory must end with one: "/rec/" and "p1" give
        // "/rec/p1.amr".
        return fileDir + id + ".amr";
    }

    public static void setRecordConfig(String dir)
    {
        playerId = "";
        fileDir = dir;

        System.out.println("setRecordConfig fileDir:" + fileDir);
    }

    // 是否已获得麦克风权限
    public static boolean isMicrophonePermissionGranted()
    {
        if (ActivityCompat.checkSelfPermission(instance.m_pContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static void requestMicroPhonePermission()
    {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        // The answer comes back to the activity asynchronously, so this returns before the user
        // decides.
        ActivityCompat.requestPermissions(instance.getAppActivity(), perms, 100001);
    }

    public static void startRecord(String id) {
        playerId = id;

        // 首先检查文件是否已经存在，如果存在删除掉
        String fileName = getRecordFileName(id);
        File pFile = new File(fileName);
        // Deletes the previous file for this id so the recorder starts from an empty file.
        if (pFile.exists()) {
            boolean ret = pFile.delete();
            System.out.println("start record file delete:" + ret);
        }

        System.out.println("start record voice fileName:" + fileName);

        mr = new AudioRecorder();
        try {
            // The state is set before start so a started recording is already stoppable; the catch
            // resets it if start throws.
            RECODE_STATE = RECORD_ING;
            recordTime = 0;
            startRecTime = System.currentTimeMillis();
            mr.start(fileName);

        } catch (IOException | RuntimeException e) {
            // No recording runs, so stopRecord and recording() have nothing to stop.
            RECODE_STATE = RECODE_ED;
            Log.d("exception startRecord", e.getMessage());
        }
    }

    /**
     * Returns only the file name, without fileDir; after setRecordConfig and before any
     * startRecord this is ".amr", and it is "" only while playerId is still null.
     */
    public String getVoicePath() {
        if (playerId != null)
            return playerId +  ".amr";
        return "";
    }

    public void recording() {
        // With LIMITED_TIME 10 the limit is 10000 ms: a start 12000 ms ago gives 12000 > 10000, so
        // recording stops.
        recordTime = System.currentTimeMillis() - startRecTime;
        if (recordTime > (LIMITED_TIME * 1000) && RECODE_STATE == RECORD_ING) {
            stopRecord();
        }
    }

    /**
     * 停止时调用
     *
     */
    public static void stopRecord() {
        // The guard makes repeated calls no-ops, since the state leaves RECORD_ING and mr is
        // cleared below.
        if ((RECODE_STATE == RECORD_ING) && (mr != null)) {
            System.out.println("stopRecord------------------------------");
            try {
                mr.stop();
            } catch (Exception e) {
                Log.d("exception stopRecord", e.getMessage());
            }
            RECODE_STATE = RECODE_ED;
            recordTime = 0;
            mr = null;
        }
    }

    ///////////////////////////////////////// 播放管理器 /////////////////////////////////////////////

    public static int playVoice(String filePath) {
        int ret = 0;
        System.out.println("playVoice file name = " + filePath);
        // While a voice is already playing, the call starts nothing and returns 0.
        if (!playState) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();

                mediaPlayer.start();
                // Integer division truncates the duration to whole seconds: 2500 ms gives 2.
                ret = mediaPlayer.getDuration() / 1000;

                // The flag is set only after start succeeds, so a failed prepare leaves playback
                // available.
                playState = true;
                // On natural completion the player is released and the flag and player reference
                // are cleared before the script callback is posted to the game thread.
                mediaPlayer.setOnCompletionListener(media -> {
                    if (playState) {
                        media.release();
                        playState = false;
                        mediaPlayer = null;
                    }
                    System.out.println("playerMedia end-----------------------------");
                    // The script callback is posted to the game thread because the completion
                    // listener runs on the player's thread.
                    CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString("VoiceManager.instance.endCallback()"));

                });
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d("Audio", e.getMessage());
            }
        }
        return ret;
    }

    public static void stopPlayVoice() {
        // After natural completion mediaPlayer is already null, so this does nothing.
        if (mediaPlayer != null && playState) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // The player is released and the flag cleared, so the next playVoice creates a new one.
            mediaPlayer.release();
            mediaPlayer = null;
            playState = false;
        }
    }

}
