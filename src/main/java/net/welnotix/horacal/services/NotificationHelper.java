/*
 * Wraps a Context to build notifications on one fixed channel id and either post them now or hand
 * them to AlarmManager for NotificationBroadcastReceiver. scheduleNotification carries the built
 * Notification and its id as intent extras. scheduleDaily sets a daily repeating broadcast with no
 * extras. Both schedule methods create the channel first on Android O and later, while show()
 * relies on it already existing. cancelAlarms rebuilds the same broadcast PendingIntents by
 * request code to remove them.
 */
package net.welnotix.horacal.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import net.welnotix.horacal.R;
import net.welnotix.horacal.receiver.NotificationBroadcastReceiver;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.NotificationIds;

/*
 * Builds, shows, schedules and cancels notifications; creates the channel on Android O and later
 */
public class NotificationHelper extends ContextWrapper {

    private static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Field initializers run after super(context), so getString already has a base context here.
     */
    private final CharSequence channelName = getString(R.string.channel_name);
    private final String channelDescription = getString(R.string.channel_description);
    private NotificationManager manager;
    private AppHelper helpers;

    public NotificationHelper(Context context) {
        super(context);
        helpers = AppHelper.getInstance();
    }

    /**
     * Decodes the bitmap again on every call.
     */
    private Bitmap loadIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);
    }

    /**
     * Fetched once, then cached.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getNotificationIcon() {
        return R.drawable.ic_planetary_hours;
    }

    private void createChannel() {
        // This id must match the one used in buildNotification, or notifications on O and later
        // have no channel to post to.
        NotificationChannel notificationChannel = new NotificationChannel("net.welnotix.horacal.Notification",
                channelName, NotificationManager.IMPORTANCE_HIGH);
        // Sets the user-visible description of the channel
        notificationChannel.setDescription(channelDescription);
        // Sets whether notifications posted to this channel should display notification lights
        notificationChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this channel
        notificationChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        // Creating a channel with an existing id again does not reset settings the user has
        // changed.
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * PendingIntents match on the target component and the request code, not on extras, so this
     * reaches alarms set by either schedule method for each id in NotificationIds.ids.
     */
    public void cancelAlarms() {
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        AlarmManager alarmManager  = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        for (int id :
                NotificationIds.ids) {
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent or creates one, so the cancel
            // calls also run for ids never scheduled.
            PendingIntent cancelIntent = PendingIntent.getBroadcast(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(cancelIntent);
            // Cancels the PendingIntent itself as well as the alarm.
            cancelIntent.cancel();
            String logMessage = "Scheduled Notification " + id + " has been canceled!";
            helpers.logEvent(getApplicationContext(), TAG, logMessage);
        }
    }

    /**
     * color must be a string that Color.parseColor accepts, such as #RRGGBB, or it throws
     * IllegalArgumentException.
     */
    public NotificationCompat.Builder buildNotification(String title, String content, String color) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "net.welnotix.horacal.Notification");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setLargeIcon(loadIcon());
        builder.setSmallIcon(getNotificationIcon());
        builder.setColor(Color.parseColor(color));
        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        return builder;
    }

    /**
     * Posts at once under id; a later call with the same id replaces it.
     */
    public void show(int id, Notification notification) {
        getManager().notify(id, notification);
    }

    /**
     * Schedule notification to be shown
     *
     * @param notificationBuilder builder of the notification to show
     * @param delay delay in milliseconds from now
     * @param id request code and notification id
     */
    public void scheduleNotification(NotificationCompat.Builder notificationBuilder, long delay, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        notificationIntent.putExtra("notification-id", id);
        notificationIntent.putExtra("notification", notificationBuilder.build());
        // Reusing an id reuses that PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new
        // extras, so only the latest notification per id is delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Measured on the elapsed-realtime clock, so wall-clock or time-zone changes do not shift
        // it; a delay of 60000 fires about a minute later and wakes the device.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        String logMessage = "Shedule Created:" + futureInMillis + " " + id;
        helpers.logEvent(getApplicationContext(),TAG, logMessage);
    }

    public void scheduleDaily(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // Seconds and milliseconds are kept from now, so at 14:23:45 the first alarm is at
        // 00:01:45 the next day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);

        Intent notificationIntent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        // No extras are attached, unlike in scheduleNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Repeats every INTERVAL_DAY on wall-clock time and wakes the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        String logMessage = "Recurring Notification Created:" + cal.getTimeInMillis() + " " + id;
        helpers.logEvent(getApplicationContext(),TAG, logMessage);
    }
}
