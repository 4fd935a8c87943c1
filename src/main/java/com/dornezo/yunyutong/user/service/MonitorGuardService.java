/*
 * Holds a foreground notification for as long as the start action is in effect, on a
 * low-importance channel that is created first on Android O and later.
 */
package com.dornezo.yunyutong.user.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dornezo.yunyutong.user.R;

/**
 * Keeps the app in the foreground while MonitorActivity records: "start_foreground_service" shows
 * the ongoing notification, "stop_foreground_service" removes it and stops the service.
 */
public class MonitorGuardService extends Service {
    private static final String CHANNEL_ID = "monitor_guard";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an unknown action, and nothing happens.
        String action = intent == null ? null : intent.getAction();
        if ("start_foreground_service".equals(action)) {
            // Notification channels exist only from Android O, and creating a channel that already
            // exists with the same ID does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.monitor_guard_channel), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.monitor_guard_notice))
                    .setOngoing(true)
                    .build());
        } else if ("stop_foreground_service".equals(action)) {
            // true removes the notification together with the foreground state.
            stopForeground(true);
            stopSelf();
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
