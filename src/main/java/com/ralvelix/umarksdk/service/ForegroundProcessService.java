/*
 * A started, unbound service: each start posts a low-importance notification with the app's icon
 * and label and moves the service into the foreground, and destroying it removes that
 * notification.
 */
package com.ralvelix.umarksdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the game's process in the foreground, with a notification, while the player pays in
 * another app.
 */
public class ForegroundProcessService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "umark_pay";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating the same id again on a later start
        // leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "充值",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("充值进行中");
        startForeground(NOTIFICATION_ID, builder.build());
        // The system does not recreate the service after it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
