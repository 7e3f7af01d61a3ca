/*
 * Turns incoming push messages into a local notification that opens the maps screen when tapped.
 * onMessageReceived takes the title and body from the message's notification part and hands them
 * to sendNotification. That method makes sure the channel exists, wraps an intent for MapsActivity
 * in a PendingIntent and posts the notification on channel "default_channel_id".
 */
package com.peldenex.wifox.wifox.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.peldenex.wifox.wifox.MapsActivity;
import com.peldenex.wifox.wifox.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the notification payload is read; a message carrying data alone has no notification
        // part and posts nothing.
        if (remoteMessage.getNotification() != null)
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }

    private void sendNotification(String title, String body) {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0. Running this on every message does not add a
        // second channel, because creating a channel whose id already exists makes no new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, MapsActivity.class);
        // FLAG_IMMUTABLE is accepted on all releases and is required for apps targeting Android 12
        // or later.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The id is always 0, so each message replaces the previous notification instead of adding
        // another. Auto-cancel removes the notification once it is tapped.
        mNotifyManager.notify(0, new NotificationCompat.Builder(this, "default_channel_id")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
