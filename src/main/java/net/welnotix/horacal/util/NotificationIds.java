package net.welnotix.horacal.util;

import android.Manifest;

/**
 * Request codes of the app's alarms and notifications, the location permissions it asks for, and
 * the names and addresses that the screens show.
 */
public class NotificationIds {

    public static final String[] PERMISSIONS = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };

    public static final String[] WEEKDAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday" };

    public static final String[] MONTH_NAMES = { "January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December" };

    public static final String[] LOG_EMAIL_RECIPIENTS = { "feedback@mail.example" };

    /** The current or next hora. */
    public static final int HORA = 1;

    /** The daily alarm that schedules the day's notifications again. */
    public static final int DAILY_NOTIFICATION = 2;

    /** Every request code scheduled: HORA, Raahu, Gulika, Yamagandam day (9 to 11) and night (12 to 14), daily. */
    public static final int[] ids = { HORA, 9, 10, 11, 12, 13, 14, DAILY_NOTIFICATION };
}
