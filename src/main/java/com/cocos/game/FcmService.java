/*
 * Receives Firebase Cloud Messaging callbacks: incoming messages are only logged, and a refreshed
 * token is passed to sendRegistrationToServer. Its private helpers can enqueue a one-off
 * WorkManager job run by MyWorker, and can post a high-importance notification on the
 * "fcm_default_channel" channel. Tapping that notification reopens AppActivity.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.iom.kkpoker.curacao.R;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "FcmService";

    /**
     * Runs as the one-time WorkManager job; doWork returns success without doing any work, so the
     * job completes immediately.
     */
    public static class MyWorker extends Worker {
        public MyWorker(Context context, WorkerParameters workerParameters) {
            super(context, workerParameters);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("PVL", "MESSAGE RECEIVED!!");
    }

    @Override
    public void onNewToken(String token) {
        // Only the event is logged; the token value itself is never written to the log.
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
        WorkManager.getInstance(this).beginWith(new OneTimeWorkRequest.Builder(MyWorker.class).build()).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, AppActivity.class);
        // With CLEAR_TOP, an existing AppActivity is brought forward and the activities above it
        // are closed, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_IMMUTABLE; Android 12 and later requires the mutability flag on
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fcm_default_channel").setSmallIcon(R.mipmap.icon_notification).setContentTitle("FCM Message").setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);
        // Notification channels exist only from API 26. Creating an existing channel again leaves
        // it unchanged, so doing it on every call is harmless. Below API 26 the builder's channel
        // ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("fcm_default_channel", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH));
        }
        // The notification ID is always 0, so each new notification replaces the one shown before.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
