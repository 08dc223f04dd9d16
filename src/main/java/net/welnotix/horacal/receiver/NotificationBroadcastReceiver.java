/*
 * Reacts to system boot broadcasts by rescheduling notifications, and treats every other broadcast
 * as a notification alarm that is shown and then followed by scheduling the next one. Each call to
 * onReceive first logs the action to analytics, then fetches the helpers, the scheduler and the
 * private preferences and stores them in the fields. Scheduling happens only while the boolean
 * NOTIFICATION preference is true. Boot actions pass "CURRENT" to the scheduler, while alarm
 * broadcasts pass "NEXT" after showing the notification.
 */
package net.welnotix.horacal.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import net.welnotix.horacal.services.NotificationHelper;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.HoraScheduler;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    private final String tag = NotificationBroadcastReceiver.class.getSimpleName();
    /**
     * These four fields are reassigned at the start of every onReceive, so they hold nothing
     * useful before the first broadcast arrives.
     */
    private AppHelper utils;
    private HoraScheduler scheduler;
    private SharedPreferences prefs;
    private NotificationHelper notificationHelper;

    @Override
    public void onReceive(
            Context context,
            Intent intent)
    {
        String action = intent.getAction();
        Log.i(tag, "Received action: " + action);

        utils = AppHelper.getInstance();
        utils.logEvent(context, "Receiver", "Received action: " + action);

        scheduler = HoraScheduler.getInstance(context);
        // NOTIFICATION is read with a default of false, so nothing is scheduled until that key has
        // been stored as true in this file.
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref",
                Context.MODE_PRIVATE);
        notificationHelper = new NotificationHelper(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            utils.logEvent(context, "Receiver", "ACTION_BOOT_COMPLETED");

            // Schedule notifications
            if (prefs.getBoolean("NOTIFICATION", false))
            {
                scheduler.scheduleNotifications("CURRENT");
            }
            else
            {
                utils.logEvent(context, "Receiver",
                        "Notification not enabled");
            }
        }
        else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action))
        {
            utils.logEvent(context, "Receiver",
                    "ACTION_LOCKED_BOOT_COMPLETED");

            // Schedule notifications
            if (prefs.getBoolean("NOTIFICATION", false))
            {
                scheduler.scheduleNotifications("CURRENT");
            }
            else
            {
                utils.logEvent(context, "Receiver",
                        "Notification not enabled");
            }
        }
        else
        {
            utils.logEvent(context, "Receiver", "BroadcastReceiver ELSE");

            try
            {
                // The notification and its id travel as intent extras; a missing id falls back to
                // 0.
                Notification notification =
                    intent.getParcelableExtra(
                            "notification");
                int notificationId = intent.getIntExtra(
                        "notification-id",
                        0);

                notificationHelper.show(notificationId, notification);
            }
            catch (NullPointerException npe)
            {
                // If show throws a NullPointerException, it is logged and a "CURRENT" scheduling
                // is attempted; control then still falls through to the "NEXT" scheduling below.
                utils.logEvent(context, "Receiver", npe.getLocalizedMessage());
                // Appending an empty string keeps Log.w from receiving a null message.
                Log.w(tag, npe.getLocalizedMessage() + "");

                if (prefs.getBoolean("NOTIFICATION", false))
                {
                    scheduler.scheduleNotifications("CURRENT");
                }
                else
                {
                    utils.logEvent(context, "Receiver",
                            "Notification not enabled");
                }
            }

            // Schedule the next notification
            if (prefs.getBoolean("NOTIFICATION", false))
            {
                scheduler.scheduleNotifications("NEXT");
            }
            else
            {
                utils.logEvent(context, "Receiver",
                        "Notification not enabled");
            }
        }
    }
}
