/*
 * Robolectric tests of hora notifications, driven by boot broadcasts, by the scheduler and by the
 * alarms firing, then read back from the AlarmManager and NotificationManager shadows. A scheduled
 * hora alarm is found by its PendingIntent request code. The Notification it will post travels in
 * the saved intent's "notification" extra, so a title can be checked without firing the alarm.
 * Titles are compared with the CURRENT_HORA preference that scheduling writes, so no hora name is
 * hard-coded. Location and preferences are set up through HoracalHost helpers.
 */
package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import net.welnotix.horacal.services.NotificationHelper;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.HoraScheduler;
import net.welnotix.horacal.util.NotificationIds;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends HoracalHost {

    /**
     * Walks every alarm the shadow holds and returns the operation of the first one whose request
     * code matches, or null when none does; tests use a null result to mean nothing was scheduled.
     */
    private PendingIntent alarm(int requestCode) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getRequestCode() == requestCode) return scheduled.operation;
        }
        return null;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Draining the main looper lets the registered receivers run before the test asserts on
        // alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootWithNotificationsOnSchedulesTheCurrentHora() {
        grantLocation();
        setFix(13.08, 80.27);
        storePlace(13.08, 80.27);
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With notifications on, boot must leave a hora alarm whose carried title is the stored
        // current hora followed by " period".
        Notification current = shadowOf(alarm(NotificationIds.HORA)).getSavedIntent().getParcelableExtra("notification");
        assertEquals(prefs().getString("CURRENT_HORA", "?") + " period", current.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void lockedBootWithoutPermissionTakesTheStoredLocation() {
        // No permission is granted here, so the place stored beforehand is the only location the
        // boot handling can use.
        storePlace(13.08, 80.27);
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNotNull(alarm(NotificationIds.HORA));
    }

    @Test
    public void bootSchedulesNothingWhenNotificationsAreOffOrNoLocationIsKnown() {
        grantLocation();
        setFix(13.08, 80.27);
        // The fix is known but the NOTIFICATION preference is never set, so this boot must
        // schedule nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarm(NotificationIds.HORA));

        // Second case: notifications are on, but permission is denied and no place was stored, so
        // no location is known.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarm(NotificationIds.HORA));
    }

    @Test
    public void schedulingAgainOnALaterHoraDayTakesThatDaysHoras() {
        double lon = placeAt(7);
        // the sun is yet to rise four hours west, so the first boot's hora day is yesterday; it
        // stores the fix, where the sun has risen, so the second boot's is today
        storePlace(0, lon < -120 ? lon + 300 : lon - 60);
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The second boot reschedules; the title check below uses CURRENT_HORA as that boot left
        // it, so the alarm found must carry the later hora day's notification.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Notification current = shadowOf(alarm(NotificationIds.HORA)).getSavedIntent().getParcelableExtra("notification");
        assertEquals(prefs().getString("CURRENT_HORA", "?") + " period", current.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void alarmPostsItsNotificationAndSchedulesTheNextHora() throws Exception {
        storePlace(0, placeAt(7));
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        HoraScheduler.getInstance(app).scheduleNotifications("CURRENT");
        // Hora name and times are read before the alarm fires, because firing schedules the next
        // hora and overwrites these preferences.
        String hora = prefs().getString("CURRENT_HORA", "?");
        AppHelper helper = AppHelper.getInstance();
        String text = "from " + helper.formatTimeMillis(prefs().getLong("CURRENT_HORA_START", 0), prefs())
                + " to " + helper.formatTimeMillis(prefs().getLong("CURRENT_HORA_END", 0), prefs());
        // Sending the PendingIntent stands in for the alarm going off, and idling runs the
        // receiver that posts the notification.
        alarm(NotificationIds.HORA).send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications()).getNotification(NotificationIds.HORA);
        assertEquals(hora + " period", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.extras.getString(Notification.EXTRA_TEXT));
        // The accent colour must be the parsed value of the hora's colour string from AppHelper.
        assertEquals(Color.parseColor(helper.getHoraColor(app, hora)), posted.color);
        assertEquals(R.drawable.ic_planetary_hours, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertEquals("net.welnotix.horacal.Notification", posted.getChannelId());
        assertNotNull(notifications().getNotificationChannel("net.welnotix.horacal.Notification"));

        // After posting, the same request code must hold an alarm for a different hora, which
        // shows the chain moves forward.
        Notification next = shadowOf(alarm(NotificationIds.HORA)).getSavedIntent().getParcelableExtra("notification");
        String nextTitle = next.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(nextTitle, nextTitle.endsWith(" period") && !nextTitle.equals(hora + " period"));
    }

    @Test
    public void dailyAlarmPostsNothingAndSchedulesAgain() throws Exception {
        storePlace(0, placeAt(7));
        prefs().edit().putBoolean("NOTIFICATION", true).commit();
        new NotificationHelper(app).scheduleDaily(NotificationIds.DAILY_NOTIFICATION);
        // Scheduling the daily alarm on its own must not set a hora alarm.
        assertNull(alarm(NotificationIds.HORA));

        alarm(NotificationIds.DAILY_NOTIFICATION).send();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails on any notification posted, so it passes only when the daily alarm posts nothing.
        for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
            assertNull(posted);
        }
        // Firing the daily alarm must start the hora chain again.
        assertNotNull(alarm(NotificationIds.HORA));
    }
}
