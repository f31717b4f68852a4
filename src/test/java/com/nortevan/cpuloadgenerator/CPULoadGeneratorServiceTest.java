/*
 * Robolectric test that creating service 8 starts exactly one new StressThread and posts
 * foreground notification 1008, whose tap intent targets that service. Delivering that intent must
 * make the service stop itself, and destroying the service must remove the notification and end
 * the thread. stressThreads takes a snapshot of live stress threads, and the test compares
 * snapshots from before and after creation so threads left by other tests are not counted.
 */
package com.nortevan.cpuloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CPULoadGeneratorServiceTest {
    /**
     * Thread.getAllStackTraces covers every live thread in the JVM, not only those started by this
     * test.
     */
    private static Set<Thread> stressThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StressThread && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void notificationTapStopsServiceAndItsLoad() throws Exception {
        Set<Thread> before = stressThreads();
        ServiceController<CPULoadGeneratorService8> controller =
                Robolectric.buildService(CPULoadGeneratorService8.class).create();
        CPULoadGeneratorService8 service = controller.get();
        Set<Thread> load = stressThreads();
        // Taking away the earlier snapshot leaves only the thread this service started.
        load.removeAll(before);
        assertEquals(1, load.size());

        // The id is 1000 plus the service number 8, the same pattern MainActivityTest checks for 7
        // to 9.
        assertEquals(1008, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getNotification(1008);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertEquals(CPULoadGeneratorService8.class.getName(), tap.getComponent().getClassName());

        // Passes the saved tap intent back as a start command, which onStartCommand answers with
        // stopSelf.
        controller.withIntent(tap).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        assertNull(shadowOf(notificationManager).getNotification(1008));
        Thread thread = load.iterator().next();
        // The join is bounded at 5 s, so a thread that never stops fails the assertion instead of
        // hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
