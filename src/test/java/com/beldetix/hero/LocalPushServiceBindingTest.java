/*
 * Robolectric tests that drive LocalPushServiceBinding against a real LocalPushService, playing
 * the system's part by hand. deliver passes each service-start intent the binding queued to the
 * service, and fireAlarm starts the service with the intent saved in the next scheduled alarm.
 * Alarm times are read through the shadow alarm manager and shown notifications through the shadow
 * notification manager. The cases cover one-shot and periodic pushes, which text is shown,
 * cancellation, and tasks carried from one service instance to the next.
 */
package com.beldetix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorrario.LocalPushService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushServiceBindingTest {

    private Application app;
    private ActivityController<Main> main;
    private ServiceController<LocalPushService> service;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private LocalPushServiceBinding binding;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(Main.class).setup();
        Shadows.shadowOf(app).clearStartedServices(); // start-up's own, not the binding's
        // Only create runs here; every test starts the service by command, through deliver or
        // fireAlarm.
        service = Robolectric.buildService(LocalPushService.class).create();
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        binding = new LocalPushServiceBinding();
    }

    @After
    public void tearDown() {
        service.destroy();
        main.pause().stop().destroy();
    }

    /** Plays the system: each service start the binding asked for reaches the service. */
    private void deliver() {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // Each queued start must target LocalPushService, so a stray start fails the test
            // instead of being fed to the service.
            assertEquals(LocalPushService.class.getName(), intent.getComponent().getClassName());
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Plays the system when the alarm goes off: the alarm is taken off, the service started with it. */
    private void fireAlarm() {
        // getNextScheduledAlarm removes the alarm from the shadow's list, as the system does once
        // an alarm fires, whereas peekNextScheduledAlarm only looks at it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        service.withIntent(Shadows.shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 1);
    }

    private Notification shown() {
        // Requires exactly one notification, so a later push in the same test must leave one
        // showing rather than add a second.
        assertEquals(1, notifications.getAllNotifications().size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void pushOfATypeSetsTheAlarmAndShowsOneOfItsTextsOnce() {
        // A time one second in the past, so the alarm is already due when it is fired.
        long when = System.currentTimeMillis() - 1000;
        binding.addText(7, "first");
        binding.addText(7, "second");
        binding.addPushNotification(7, when, LocalPushService.PERIOD_ONCE);
        deliver();

        // The alarm is set for exactly the requested time, and nothing is shown before it fires.
        assertEquals(when, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, notifications.getAllNotifications().size());

        fireAlarm();

        Notification notification = shown();
        assertEquals("Hero", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Arrays.asList("first", "second").contains(notification.extras.getString(Notification.EXTRA_TEXT)));
        // A PERIOD_ONCE push leaves no alarm behind once it has fired.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void periodicPushComesBackAPeriodLater_skippingPeriodsAlreadyPast() throws Exception {
        // Example: a 3000 ms period starting 4000 ms ago. At the first firing when+3000 has
        // already passed, so the next alarm skips it and lands on when+6000.
        long when = System.currentTimeMillis() - 4000;
        binding.addPushNotification(3, when, 3000);
        deliver();

        fireAlarm();
        // The notification carries the scheduled time, not the time of firing.
        assertEquals(when, shown().when);
        assertEquals(when + 6000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Waits until when+6000 has passed, so the second firing finds when+9000 as the next slot
        // still ahead.
        while (System.currentTimeMillis() <= when + 6000)
            Thread.sleep(50);
        fireAlarm();
        assertEquals(when + 6000, shown().when);
        assertEquals(when + 9000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void uniqueTypeKeepsItsLastTextAndNoTextsSayHi() {
        long now = System.currentTimeMillis();
        // Two texts for the UNIQUE_MESSAGE_BASE type: the later one replaces the earlier, whereas
        // type 7 in the first test kept both to choose from.
        binding.addText(LocalPushService.UNIQUE_MESSAGE_BASE, "old");
        binding.addText(LocalPushService.UNIQUE_MESSAGE_BASE, "last");
        binding.addPushNotification(LocalPushService.UNIQUE_MESSAGE_BASE, now - 2000, LocalPushService.PERIOD_ONCE);
        deliver();
        fireAlarm();
        assertEquals("last", shown().extras.getString(Notification.EXTRA_TEXT));

        // Type 8 has no texts, so the default text "Hi!" is expected.
        binding.addPushNotification(8, now - 1000, LocalPushService.PERIOD_ONCE);
        deliver();
        fireAlarm();
        assertEquals("Hi!", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelAllRemovesTheAlarmTheNotificationsAndTheSavedTasks() {
        // A 60000 ms period leaves an alarm scheduled after the first firing, so cancelAll has one
        // to remove.
        binding.addPushNotification(3, System.currentTimeMillis() - 1000, 60000);
        deliver();
        fireAlarm();
        shown();

        binding.cancelAll();
        deliver();

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.getAllNotifications().size());
        // A fresh service loads saved tasks on create, so finding no alarm from it shows the
        // cancelled task was also removed from what was saved.
        ServiceController<LocalPushService> next = Robolectric.buildService(LocalPushService.class).create();
        assertEquals(0, alarms.getScheduledAlarms().size());
        next.destroy();

        // A task later than the cancelled alarm sets its own.
        long later = System.currentTimeMillis() + 120000;
        binding.addPushNotification(3, later, LocalPushService.PERIOD_ONCE);
        deliver();
        assertEquals(later, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void tasksSavedByOneServiceAreLoadedByTheNext() {
        binding.addText(4, "kept");
        binding.addPushNotification(4, System.currentTimeMillis() - 1000, LocalPushService.PERIOD_ONCE);
        deliver();
        // Destroying the service drops its in-memory state, so the next create must read the task
        // and its text back from what the first service saved.
        service.destroy();

        service = Robolectric.buildService(LocalPushService.class).create();
        // The alarm still held by the shadow manager was set by the first service; firing it
        // starts the second.
        fireAlarm();

        assertEquals("kept", shown().extras.getString(Notification.EXTRA_TEXT));
    }
}
