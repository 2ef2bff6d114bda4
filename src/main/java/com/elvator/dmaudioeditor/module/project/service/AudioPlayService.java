/*
 * Runs as a foreground service with an ongoing, low-importance notification that shows playback
 * state. onCreate registers the channel and goes foreground at once with the app name. Bound
 * clients reach the service through AudioPlayBinder and call updateNotification, which reposts
 * under the same id so the existing notification is replaced.
 */
package com.elvator.dmaudioeditor.module.project.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elvator.dmaudioeditor.R;

/**
 * 播放音频时的前台服务：通知栏显示播放状态
 */
public class AudioPlayService extends Service {
    private static final String CHANNEL_ID = "audio_play";
    private static final int NOTIFICATION_ID = 1001;
    private final AudioPlayBinder binder = new AudioPlayBinder();

    /**
     * Hands bound clients the service object itself so they can call updateNotification directly.
     */
    public class AudioPlayBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "音频播放", NotificationManager.IMPORTANCE_LOW));
        // Going foreground inside onCreate, before any update arrives, shows the app name as the
        // title with an empty text line.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.app_name), ""));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void updateNotification(String title, String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(title, text));
    }

    private Notification buildNotification(String title, String text) {
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
