/*
 * Holds the application context in a static field that onCreate fills, so getAppContext() returns
 * null until the application has been created. On Android 8.0 and later, it also registers both
 * notification channels at each start, at low importance.
 */
package com.seldalio.soundamplifier;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The application. Keeps the application context for getAppContext() and creates "channel1"
 * (amplifier) and "channel2" (recorder), which AmplifierFragment posts its notifications on.
 */
public class Notifications extends Application {

    /**
     * The channel ids that notifications name when they are posted; a notification on an id that
     * was never created is not shown on Android 8.0 and later.
     */
    private static final String CHANNEL_1_ID = "channel1";
    private static final String CHANNEL_2_ID = "channel2";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        createNotificationChannels();
    }

    public static Context getAppContext() {
        return context;
    }

    private void createNotificationChannels() {
        // Notification channels only exist from API 26, so on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_1_ID, "Amplifier", NotificationManager.IMPORTANCE_LOW);
            NotificationChannel channel2 = new NotificationChannel(CHANNEL_2_ID, "Recorder", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel1);
            manager.createNotificationChannel(channel2);
        }
    }
}
