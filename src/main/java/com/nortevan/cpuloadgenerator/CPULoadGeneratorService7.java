/*
 * Runs as foreground service number 7, showing notification 1007 from makeNotification on create
 * and removing it on destroy.
 */
package com.nortevan.cpuloadgenerator;

public class CPULoadGeneratorService7 extends CPULoadGeneratorService {
    private static final int ID = 7;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1000 + ID, makeNotification(ID, CPULoadGeneratorService7.class)); // 通知作成
    }

    public void onDestroy() {
        super.onDestroy();

        stopForeground(true); // 通知削除
    }
}
