/*
 * Turns today's date and the device position into hora and period times and queues notifications
 * for them. scheduleNotifications is the single entry point. It first sets logger, prefs and the
 * location helpers that the private methods read. It then resolves coordinates from the cached
 * location, a fresh fix or the saved LATITUDE and LONGITUDE keys. Next it builds a HoraCalculator
 * for those coordinates and copies its start and end times into the fields. With the NOTIFICATION
 * preference on, it queues the current or next hora, chosen by the argument, plus every day or
 * night period whose start is still ahead.
 */
package net.welnotix.horacal.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.welnotix.horacal.R;
import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.model.CurrentHora;
import net.welnotix.horacal.model.NextHora;
import net.welnotix.horacal.services.LocationStore;
import net.welnotix.horacal.services.NotificationHelper;

/**
 * Process-wide singleton that works out the day's horas and the day and night Rahu, Gulika and
 * Yamagandam periods, and queues notifications for them. Coordinates and the last location are
 * cached on the instance across calls.
 */
public class HoraScheduler {
    private final String TAG = HoraScheduler.class.getSimpleName();
    private static HoraScheduler instance;

    private Context context;
    private AppHelper logger;
    private SharedPreferences prefs;
    private HoraCalculator horaCalculator;
    /**
     * Once this is non-null, later calls skip the lookup and keep using the coordinates already
     * held on the instance.
     */
    private Location location;
    private LocationService locationProvider;
    private LocationStore locationStore;
    private NotificationHelper notificationHelper;

    private CurrentHora currentHora;
    /**
     * Both are taken from the calculator's schedule on each call, and either may be null. Each
     * branch below checks the one it needs before using it.
     */
    private NextHora nextHora;
    private Calendar calendar;

    /**
     * These start at 0.00 and are replaced by a fix or by the saved coordinates. The calculator
     * reads whatever they hold at the time.
     */
    private double latitude = 0.00;
    private double longitude = 0.00;

    /**
     * These hold epoch milliseconds, copied again from the calculator on every
     * scheduleNotifications call.
     */
    private long rahuStart;
    private long rahuNightStart;
    private long gulikaStart;
    private long gulikaNightStart;
    private long yamagandamStart;
    private long yamagandamNightStart;

    private long rahuEnd;
    private long rahuNightEnd;
    private long gulikaEnd;
    private long gulikaNightEnd;
    private long yamagandamEnd;
    private long yamagandamNightEnd;

    private HoraScheduler(Context ctx) {
        this.context = ctx;
        d.a.a.a.c_2.x(ctx);
        this.notificationHelper = new NotificationHelper(context);
    }

    /**
     * The first context passed in is kept for the life of the process, and later arguments are
     * ignored.
     */
    public static synchronized HoraScheduler getInstance(Context ctx) {
        if (instance == null)
            instance = new HoraScheduler(ctx);
        return instance;
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for fine location. fetchCoordinates proceeds
     * only on the first.
     */
    private int checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Formats a span as hours, minutes and seconds, with the hours not wrapped at 24. For example,
     * 90,061,000 ms gives "25:01:01".
     */
    private String formatDuration(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Body text reads "from <start> to <end>", formatted with the user's time settings. It reads
     * logger and prefs, so it may only run after scheduleNotifications has set them.
     */
    private void scheduleNotification(String title, long start, long end, String color, long delay, int id) {
        if (notificationHelper != null) {
            NotificationCompat.Builder notificationBuilder = notificationHelper.buildNotification(
                    title,
                    context.getString(R.string.txt_from) + " " + logger.formatTimeMillis(start, prefs)
                            + " " + context.getString(R.string.txt_to) + " " + logger.formatTimeMillis(end, prefs),
                    color
            );
            // A null builder or helper logs a line in place of queuing.
            if (notificationBuilder != null) {
                notificationHelper.scheduleNotification(notificationBuilder, delay, id);
            } else {
                logger.logEvent(context, TAG, "Notification Builder is null");
            }
        } else {
            logger.logEvent(context, TAG, "Notification Helper is null");
        }
        // This line is logged even when no notification was queued. The offset is measured from
        // the current clock.
        logger.logEvent(context, TAG, "Notification scheduled for " + title + " from " + formatDuration(start - System.currentTimeMillis()));
    }

    /**
     * GETTING_LOCATION set to 1 shows the acquiring message. Any other value shows that no
     * location is available.
     */
    private void showLocationUnavailable() {
        String text;
        if (prefs.getInt("GETTING_LOCATION", 0) == 1) {
            text = context.getString(R.string.gps_location_acquiring);
        } else {
            text = context.getString(R.string.location_not_available);
        }
        logger.makeToast(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * With a fix, the coordinates are stored both on the instance and in LocationStore. Without a
     * fix, the user is asked to turn on GPS. Without permission nothing changes, and location
     * stays as it was for the caller's fallback.
     */
    private void fetchCoordinates() {
        logger.logEvent(context, TAG, "getCoordinates");

        if (checkLocationPermission() == PackageManager.PERMISSION_GRANTED) {
            logger.logEvent(context, TAG, "has permission");

            location = locationProvider.requestLocation();

            if (locationProvider.hasFix()) {
                latitude = locationProvider.getLatitude();
                longitude = locationProvider.getLongitude();

                logger.logEvent(context, TAG, "canGetLocation: " + latitude + ", " + longitude);

                locationStore.setLocation(latitude, longitude);
            } else {
                logger.logEvent(context, TAG, "can't get location");
                locationProvider.showGpsPrompt();
            }
        } else {
            logger.logEvent(context, TAG, "no permission");
        }
    }

    /**
     * data picks the hora notification. "NEXT" queues the next hora, and "CURRENT" shows the
     * running one at once. Any other value, null included, queues only the periods. When no
     * coordinates can be found, the method returns early, queuing nothing and showing no toast.
     */
    public void scheduleNotifications(String data) {
        calendar = DateCache.getInstance(context).getToday();

        logger = AppHelper.getInstance();
        logger.logEvent(context, TAG, "getHoraTime");

        // logger and prefs are set here before any private helper runs, since those helpers read
        // both.
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);

        locationProvider = new LocationService(context);
        locationStore = LocationStore.getInstance(context);

        if (location == null) {
            fetchCoordinates();

            if (location == null) {
                showLocationUnavailable();

                logger.logEvent(context, TAG, "location is null");

                logger.logEvent(context, TAG, "get last known location from prefs");

                // Saved coordinates are kept as the raw long bits of a double, the form
                // PrefsStore.putDouble writes. A missing key decodes to 999, which lies outside
                // every valid latitude and longitude, so it marks the value as absent.
                latitude = Double.longBitsToDouble(prefs.getLong("LATITUDE", Double.doubleToLongBits(999)));
                longitude = Double.longBitsToDouble(prefs.getLong("LONGITUDE", Double.doubleToLongBits(999)));

                if (latitude == 999 || longitude == 999) {
                    logger.logEvent(context, TAG, "can't find last known location from prefs");
                    return;
                }
            }
        }

        // day is the value that every compute call and buildHoraList take. The constructor below
        // gets MONTH plus one because Calendar months count from 0, so January arrives as 1.
        int day = logger.getDayOfWeek(calendar);

        // The calculator is built on every call, for the current hora day.
        horaCalculator = new HoraCalculator(
                context,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                latitude,
                longitude
        );

        horaCalculator.calculateTimes();

        horaCalculator.computeRahuDay(day);
        horaCalculator.computeRahuNight(day);
        horaCalculator.computeGulikaDay(day);
        horaCalculator.computeGulikaNight(day);
        horaCalculator.computeYamagandamDay(day);
        horaCalculator.computeYamagandamNight(day);

        horaCalculator.buildHoraList(day);

        currentHora = horaCalculator.getSchedule().getCurrentHora();
        nextHora = horaCalculator.getSchedule().getNextHora();

        // The Rahu pair return Calendars and the rest return Dates, but all are epoch milliseconds.
        rahuStart = horaCalculator.getRahuDayStart().getTimeInMillis();
        rahuEnd = horaCalculator.getRahuDayEnd().getTimeInMillis();
        rahuNightStart = horaCalculator.getRahuNightStart().getTimeInMillis();
        rahuNightEnd = horaCalculator.getRahuNightEnd().getTimeInMillis();

        gulikaStart = horaCalculator.getGulikaDayStart().getTime();
        gulikaEnd = horaCalculator.getGulikaDayEnd().getTime();
        gulikaNightStart = horaCalculator.getGulikaNightStart().getTime();
        gulikaNightEnd = horaCalculator.getGulikaNightEnd().getTime();

        yamagandamStart = horaCalculator.getYamagandamDayStart().getTime();
        yamagandamEnd = horaCalculator.getYamagandamDayEnd().getTime();
        yamagandamNightStart = horaCalculator.getYamagandamNightStart().getTime();
        yamagandamNightEnd = horaCalculator.getYamagandamNightEnd().getTime();

        // now is read once, so every delay below counts from the same instant.
        long now = System.currentTimeMillis();
        long delay;
        String name;
        long start;
        long end;
        String color;

        // With notifications off, only a toast is shown. The times above have still been worked
        // out and stored in the fields.
        if (prefs.getBoolean("NOTIFICATION", false)) {
            // The constant is written first, so a null data falls through without an exception.
            if ("NEXT".equals(data)) {
                if (nextHora == null) {
                    logger.logEvent(context, TAG, "nextHora is null : " + (nextHora == null));
                } else {
                    // The delay counts from the current time. For example, a start at 10:30 at
                    // 09:00 gives 5,400,000 ms.
                    delay = nextHora.getStartTimeInMillis() - now;

                    logger.logEvent(context, TAG, "Next Hora Name: " + nextHora.getName());
                    logger.logEvent(context, TAG, "delay: " + formatDuration(delay));
                    logger.logEvent(context, TAG, "Next Hora Name Inside: " + nextHora.getName());

                    name = nextHora.getName() + context.getString(R.string.txt_hour);
                    start = nextHora.getStartTimeInMillis();
                    end = nextHora.getEndTimeInMillis();
                    color = nextHora.getColor();

                    scheduleNotification(name, start, end, color, delay, NotificationIds.HORA);
                }
            }
            else if ("CURRENT".equals(data)) {
                if (currentHora == null) {
                    logger.logEvent(context, TAG, "currentHora is null : " + (currentHora == null));
                } else {
                    // A delay of zero shows the notification at once, since the current hora has
                    // already started. It uses NotificationIds.HORA, the same id as the next-hora
                    // notification.
                    delay = 0l;

                    logger.logEvent(context, TAG, "Current Hora Name : " + currentHora.getName() + " | " + prefs.getInt(currentHora.getName(), 0));

                    name = currentHora.getName() + context.getString(R.string.txt_hour);
                    start = currentHora.getStartTimeInMillis();
                    end = currentHora.getEndTimeInMillis();
                    color = currentHora.getColor();

                    scheduleNotification(name, start, end, color, delay, NotificationIds.HORA);
                }
            }

            // Offsets are taken from the current time. A period that has already started is
            // negative and is skipped, while zero is queued at once. Each period has its own fixed
            // id: 9 and 12 for Rahu day and night, 10 and 13 for Gulika, 11 and 14 for Yamagandam.
            long rahuDelay = rahuStart - now;
            long rahuNightDelay = rahuNightStart - now;
            long gulikaDelay = gulikaStart - now;
            long gulikaNightDelay = gulikaNightStart - now;
            long yamagandamDelay = yamagandamStart - now;
            long yamagandamNightDelay = yamagandamNightStart - now;

            logger.logEvent(context, TAG, "dayRahuNotificationDelay: " + logger.formatTimeMillis(rahuDelay, prefs));

            if (rahuDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_rahu) + context.getString(R.string.txt_hour),
                        rahuStart,
                        rahuEnd,
                        "#F80000",
                        rahuDelay,
                        9
                );
            }

            if (rahuNightDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_rahu) + context.getString(R.string.txt_hour),
                        rahuNightStart,
                        rahuNightEnd,
                        "#F80000",
                        rahuNightDelay,
                        12
                );
            }

            if (gulikaDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_gulika) + context.getString(R.string.txt_hour),
                        gulikaStart,
                        gulikaEnd,
                        "#00C6F8",
                        gulikaDelay,
                        10
                );
            }

            if (gulikaNightDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_gulika) + context.getString(R.string.txt_hour),
                        gulikaNightStart,
                        gulikaNightEnd,
                        "#00C6F8",
                        gulikaNightDelay,
                        13
                );
            }

            if (yamagandamDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.txt_hour),
                        yamagandamStart,
                        yamagandamEnd,
                        "#A900F8",
                        yamagandamDelay,
                        11
                );
            }

            if (yamagandamNightDelay >= 0) {
                scheduleNotification(
                        context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.txt_hour),
                        yamagandamNightStart,
                        yamagandamNightEnd,
                        "#A900F8",
                        yamagandamNightDelay,
                        14
                );
            }

        } else {
            logger.makeToast(context, "Notification is Disabled", Toast.LENGTH_SHORT).show();
        }
    }

}
