/*
 * Robolectric test that launching MainActivity finishes it at once and queues start requests for
 * services 7, 8 and 9, in that order. The test builds each service from its queued intent, then
 * creates and starts it. Each service must stay running and show notification 1000 plus its
 * number. At the end every service is destroyed, which aborts its stress thread.
 */
package com.nortevan.cpuloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the launcher activity, run under Robolectric, and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchStartsTheThreeLoadServices() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());

        NotificationManager notificationManager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // The queue returns intents in the order they were started, so id follows the launch order
        // 7, 8, 9.
        for (int id = 7; id <= 9; id++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The expected class name is the base class name with the number appended, for example
            // CPULoadGeneratorService7.
            assertEquals(CPULoadGeneratorService.class.getName() + id, intent.getComponent().getClassName());
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The intent carries no stop action, so starting the service must not make it stop
            // itself.
            ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            services.add(service);

            Notification notification = shadowOf(notificationManager).getNotification(1000 + id);
            assertNotNull(notification);
            // The notification text is printed for inspection only and is not asserted.
            System.out.println("notification " + (1000 + id) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }
}
