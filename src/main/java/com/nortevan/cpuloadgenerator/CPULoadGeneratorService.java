/*
 * Runs one StressThread from the moment the service is created until it is destroyed, and stops
 * itself when it receives the stop action its own notification sends. onCreate starts the thread,
 * onStartCommand turns the stop action into stopSelf, and onDestroy aborts the thread, so the load
 * lasts exactly as long as the service. makeNotification builds a low-importance notification
 * whose tap sends ACTION_STOP to the class passed in.
 */
package com.nortevan.cpuloadgenerator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CPULoadGeneratorService extends Service {
    static final String ACTION_STOP = "com.nortevan.cpuloadgenerator.action.STOP";
    private static final String CHANNEL_ID = "cpu_load";

    private StressThread mStressThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mStressThread = new StressThread();
        mStressThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's intent stops this service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
        }
        // The system does not recreate the service after killing it, so a killed service does not
        // bring the load back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this abort the thread would keep loading the CPU after the service is gone.
        mStressThread.abort();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The foreground notification of service number nId; tapping it stops the service cls.
     */
    protected Notification makeNotification(int nId, Class<?> cls) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW);
        // Creating a channel whose id already exists is allowed, so this can run for every
        // notification.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        Intent intent = new Intent(this, cls).setAction(ACTION_STOP);
        // Using nId as the request code gives each service its own pending intent, even where the
        // intents otherwise compare equal.
        PendingIntent pendingIntent = PendingIntent.getService(this, nId, intent, PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text, nId))
                .setContentIntent(pendingIntent)
                .build();
    }
}
