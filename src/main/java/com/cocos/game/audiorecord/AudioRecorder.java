/*
 * Wraps one MediaRecorder per recording: start builds, prepares and starts it, and stop finishes
 * and releases it, so calls must alternate start then stop.
 */
package com.cocos.game.audiorecord;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone into an AMR (narrow band) file.
 */
public class AudioRecorder {
    private MediaRecorder recorder;

    public void start(String fileName) throws IOException {
        recorder = new MediaRecorder();
        // MediaRecorder needs this order of source, format, encoder, output file, prepare and
        // start; any other order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fileName);
        recorder.prepare();
        recorder.start();
    }

    public void stop() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }
}
