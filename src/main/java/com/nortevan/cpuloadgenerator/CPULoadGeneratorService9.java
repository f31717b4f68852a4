/*
 * Runs as foreground service number 9, showing notification 1009 from makeNotification on create
 * and removing it on destroy.
 */
package com.nortevan.cpuloadgenerator;

public class CPULoadGeneratorService9 extends CPULoadGeneratorService {
    private static final int ID = 9;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1000 + ID, makeNotification(ID, CPULoadGeneratorService9.class)); // 通知作成
    }

    public void onDestroy() {
        super.onDestroy();

        stopForeground(true); // 通知削除
    }
}
