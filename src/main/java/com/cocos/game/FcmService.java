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
     * Does no work and always reports success; scheduleJob enqueues it as a one-time request.
     */
    public static class MyWorker extends Worker {
        public MyWorker(Context context, WorkerParameters workerParameters) {
            super(context, workerParameters);
        }

        public Result doWork() {
            return Result.success();
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The message payload is not read, and no notification is shown from here.
        Log.i("PVL", "MESSAGE RECEIVED!!");
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String str) {
        // Only the event is logged, not the token value.
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(str);
    }

    private void scheduleJob() {
        WorkManager.getInstance(this).beginWith(new OneTimeWorkRequest.Builder(MyWorker.class).build()).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String str) {
    }

    private void sendNotification(String str) {
        Intent intent = new Intent(this, AppActivity.class);
        intent.addFlags(67108864);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 67108864);
        Uri defaultUri = RingtoneManager.getDefaultUri(2);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        NotificationCompat.Builder contentIntent = new NotificationCompat.Builder(this, "fcm_default_channel").setSmallIcon(R.mipmap.icon_notification).setContentTitle("FCM Message").setContentText(str).setAutoCancel(true).setSound(defaultUri).setContentIntent(activity);
        // Channels exist only on API 26 and above. The channel must be created before notify, and
        // its id must match the builder's "fcm_default_channel".
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("fcm_default_channel", "Channel human readable title", 4));
        }
        // The id is fixed at 0, so each notification replaces the previous one.
        notificationManager.notify(0, contentIntent.build());
    }
}
