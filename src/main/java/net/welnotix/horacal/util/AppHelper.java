/*
 * A process-wide singleton of stateless helpers that formats calendar values and epoch times as
 * date and clock strings and derives the device's time-zone offset in hours. It also maps hora
 * names to hex colours and builds the labels and table rows for the enabled moments from
 * preferences plus a HoraCalculator. The remaining helpers wrap analytics logging, toasts and
 * switching activities. The clock formatters share one rule: TIME_FORMAT equal to 1 selects a
 * 24-hour clock, and any other value, including an absent key, selects a 12-hour clock with an
 * AM/PM marker. getMomentLabels and buildMomentTable test the same preference keys under the same
 * conditions, and each label string equals the matching table key.
 */
package net.welnotix.horacal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.welnotix.horacal.R;
import net.welnotix.horacal.hora.HoraCalculator;

public class AppHelper
{
    /**
     * Created lazily; because getInstance is synchronized, concurrent first calls still produce a
     * single instance.
     */
    private static AppHelper instance;
    private final String tag = AppHelper.class.getSimpleName();

    // Suppress for singleton
    private AppHelper()
    {
    }; 

    public static synchronized AppHelper getInstance()
    {
        if (instance == null)
        {   
            instance = new AppHelper();
        }   

        return instance;
    }   

    /**
     * No zero padding is applied, so the fifth day of March yields YYYY-3-5.
     */
    public String formatDate(Calendar cal)
    {
        int YYYY = cal.get(Calendar.YEAR);
        // Offset month by 1
        int MM = cal.get(Calendar.MONTH) + 1;
        int DD = cal.get(Calendar.DAY_OF_MONTH);

        return YYYY + "-" + MM + "-" + DD;
    }

    /**
     * The hour is unpadded while minutes and seconds are padded, and a trailing space always
     * follows: 13:05:09 gives "1:05:09 " plus a marker in 12-hour mode and "13:05:09 " in 24-hour
     * mode.
     */
    public String formatClock(Calendar cal, SharedPreferences prefs)
    {
        int hour;
        String am_pm = "";

        // Convert time to 12h clock
        if (prefs.getInt("TIME_FORMAT", 0) != 1)
        {
            // Calendar.HOUR runs from 0 to 11, so both midnight and noon give 0, which is then
            // shown as 12.
            hour = cal.get(Calendar.HOUR);
            // AM_PM is 0 for AM and 1 for PM and serves as the index into the marker array.
            am_pm = Constants.AM_PM_MARKERS[cal.get(Calendar.AM_PM)];

            if (hour == 0)
            {
                hour = 12;
            }
        }
        // Convert time to 24h clock
        else
        {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }

        return hour + ":"
            + String.format(
                    "%02d:%02d",
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND)) + " "
            + am_pm;
    }

    /**
     * Only the time of day is returned, with a two-digit hour; for example, 00:30:00 in 12-hour
     * mode becomes "12:30:00 " followed by the AM suffix.
     */
    public String formatDateTime(Date date, SharedPreferences prefs)
    {
        int hour;
        String am_pm = "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Convert time to 12h clock
        if (prefs.getInt("TIME_FORMAT", 0) != 1)
        {
            hour = cal.get(Calendar.HOUR);
            am_pm = Constants.AM_PM_SUFFIXES[cal.get(Calendar.AM_PM)];

            if (hour == 0)
            {
                hour = 12;
            }
        }
        // Convert time to 24h clock
        else
        {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }

        return String.format(
                "%02d:%02d:%02d",
                hour,
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)) + " "
            + am_pm;
    }

    /**
     * Works like formatDateTime but takes epoch milliseconds and renders them in the default time
     * zone, so a value of 0 shows the epoch instant in local time.
     */
    public String formatTimeMillis(long timeMillis, SharedPreferences prefs)
    {
        int hour;
        String am_pm = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);

        // Convert time to 12h clock
        if (prefs.getInt("TIME_FORMAT", 0) != 1)
        {
            hour = cal.get(Calendar.HOUR);
            am_pm = Constants.AM_PM_SUFFIXES[cal.get(Calendar.AM_PM)];

            if (hour == 0)
            {
                hour = 12;
            }
        }
        // Convert time to 24h clock
        else
        {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }

        return String.format(
                "%02d:%02d:%02d",
                hour,
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)) + " "
            + am_pm;
    }

    public String getAppVersion(Context context)
    {
        // "0" is returned whenever the package lookup throws.
        String version = "0";

        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Log.w(tag, nnfe.getMessage() + "");
        }
        catch (Exception e)
        {
            Log.w(tag, e.getMessage() + "");
        }

        return version;
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the result runs from 0 for Sunday
     * to 6.
     */
    public int getDayOfWeek(Calendar cal)
    {
        // Offset to begin with zero
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Takes a 1-based month. For example, a raw offset of 19800000 ms gives 5.5 hours, and while
     * daylight time applies the DST savings are added, so 3600000 ms adds 1.0.
     */
    public double getTimeZoneOffsetHours(int year, int month, int day)
    {
        double tzoffset = 0.0;

        // Calendar month begins with 0
        month -= 1;

        Calendar cal = Calendar.getInstance();
        // set changes only the date fields, so the daylight-time check happens at the current
        // clock time on the requested day.
        cal.set(year, month, day);

        TimeZone tz = TimeZone.getDefault();

        if (tz.inDaylightTime(cal.getTime()))
        {
            // Get offset and dst in milliseconds
            double offset = tz.getRawOffset();
            double dst = tz.getDSTSavings();

            // Get offset in hours
            tzoffset = (offset / 3600000.0) +
                (dst / 3600000.0);
        }
        else
        {
            double offset = tz.getRawOffset();
            // Get offset in hours
            tzoffset = offset / 3600000.0;
        }

        return tzoffset;
    }

    public String getHoraColor(Context context, String hora)
    {
        // This default colour is kept when the name matches none of the seven localized hora
        // strings.
        String color = "#0db0c8";

        if (hora.equals(context.getString(R.string.txt_ravi_hora)))
            color = "#b87333";
        else if (hora.equals(context.getString(R.string.txt_chandhra_hora)))
            color = "#cdc9c9";
        else if (hora.equals(context.getString(R.string.txt_kuja_hora)))
            color = "#cd2626";
        else if (hora.equals(context.getString(R.string.txt_budha_hora)))
            color = "#92d050";
        else if (hora.equals(context.getString(R.string.txt_guru_hora)))
            color = "#ffc125";
        else if (hora.equals(context.getString(R.string.txt_shukra_hora)))
            color = "#e5e500";
        else if (hora.equals(context.getString(R.string.txt_shani_hora)))
            color = "#0d0d0d";

        return color;
    }

    /**
     * A moment's label is added when either its day flag or its night flag equals 1. The current
     * planetary period label is added only while FUTURE_DATE is 0, and it is built from the same
     * text that buildMomentTable uses as its key.
     */
    public ArrayList<String> getMomentLabels(
            Context context,
            SharedPreferences prefs)
    {
        ArrayList<String> momentLabels = new ArrayList<String>();

        // Rahu Kalam
        if (prefs.getInt(context.getString(R.string.pref_moments_rahu)
                + context.getString(R.string.pref_moments_day), 0)
                == 1 ||
            prefs.getInt(context.getString(R.string.pref_moments_rahu)
                + context.getString(R.string.pref_moments_night), 0)
                == 1)
        {
            momentLabels.add(context.getString(R.string.pref_moments_rahu));
        }

        // Gulika Kalam
        if (prefs.getInt(context.getString(R.string.pref_moments_gulika)
                + context.getString(R.string.pref_moments_day), 0)
                == 1 ||
            prefs.getInt(context.getString(R.string.pref_moments_gulika)
                + context.getString(R.string.pref_moments_night), 0)
                == 1)
        {
            momentLabels.add(context.getString(R.string.pref_moments_gulika));
        }

        // Yamagandam
        if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam)
                + context.getString(R.string.pref_moments_day), 0)
                == 1 ||
            prefs.getInt(context.getString(R.string.pref_moments_yamagandam)
                + context.getString(R.string.pref_moments_night), 0)
                == 1)
        {
            momentLabels.add(context.getString(R.string.pref_moments_yamagandam));
        }

        if (prefs.getInt("FUTURE_DATE", 0) == 0)
        {
            momentLabels.add(
                    context.getString(R.string.current_planetary_period) +
                    "\n" + prefs.getString(
                        "CURRENT_HORA",
                        ""));
        }

        return momentLabels;
    }

    /**
     * All enabled moments go into one map, so the returned list has at most one row, keyed by
     * label and holding the time ranges.
     */
    public ArrayList<HashMap<String, String>> buildMomentTable(
            Context context,
            HoraCalculator hc,
            SharedPreferences prefs)
    {
        String str = "";
        String range;
        ArrayList<HashMap<String, String>> momentTable = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> hashMap = new HashMap<String, String>();

        // Rahu Kalam
        if (prefs.getInt(context.getString(R.string.pref_moments_rahu)
                + context.getString(R.string.pref_moments_day), 0)
                == 1)
        {
            hashMap.put(
                    context.getString(R.string.pref_moments_rahu),
                    hc.formatRahuDayStart() + " - " + hc.formatRahuDayEnd());
        }

        if (prefs.getInt(context.getString(R.string.pref_moments_rahu)
                + context.getString(R.string.pref_moments_night), 0)
                == 1)
        {
            // When both the day and night flags are on, the night range is appended after a
            // newline, giving "dayStart - dayEnd\nnightStart - nightEnd"; with only the night flag
            // on, the range stands alone.
            str = hashMap.get(context.getString(R.string.pref_moments_rahu));
            range = hc.formatRahuNightStart() + " - " + hc.formatRahuNightEnd();
            hashMap.put(
                    context.getString(R.string.pref_moments_rahu),
                    (str != null ? str + "\n" + range : range));
        }

        // Gulika Kalam
        if (prefs.getInt(context.getString(R.string.pref_moments_gulika)
                + context.getString(R.string.pref_moments_day), 0) ==
                1)
        {
            hashMap.put(
                    context.getString(R.string.pref_moments_gulika),
                    hc.formatGulikaDayStart() + " - " + hc.formatGulikaDayEnd());
        }

        if (prefs.getInt(context.getString(R.string.pref_moments_gulika)
                + context.getString(R.string.pref_moments_night), 0) ==
                1)
        {
            str = hashMap.get(context.getString(R.string.pref_moments_gulika));
            range = hc.formatGulikaNightStart() + " - " + hc.formatGulikaNightEnd();
            hashMap.put(
                    context.getString(R.string.pref_moments_gulika),
                    (str != null ? str + "\n" + range : range));
        }

        // Yamagandam
        if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam)
                + context.getString(R.string.pref_moments_day), 0)
                == 1)
        {
            hashMap.put(
                    context.getString(R.string.pref_moments_yamagandam),
                    hc.formatYamagandamDayStart() + " - " + hc.formatYamagandamDayEnd());
        }

        if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam)
                + context.getString(R.string.pref_moments_night), 0)
                == 1)
        {
            str = hashMap.get(context.getString(R.string.pref_moments_yamagandam));
            range = hc.formatYamagandamNightStart() + " - " + hc.formatYamagandamNightEnd();
            hashMap.put(
                    context.getString(R.string.pref_moments_yamagandam),
                    (str != null ? str + "\n" + range : range));
        }

        // The key embeds the stored CURRENT_HORA name. Its value is formatted from the stored
        // start and end millis, and each of these defaults to 0, which is then rendered as the
        // epoch instant.
        if (prefs.getInt("FUTURE_DATE", 0) == 0)
        {
            hashMap.put(
                    context.getString(R.string.current_planetary_period) +
                    "\n" + prefs.getString(
                        "CURRENT_HORA",
                        ""),
                    formatTimeMillis(
                        prefs.getLong("CURRENT_HORA_START", 0l),
                        prefs) +
                    " - " + formatTimeMillis(
                        prefs.getLong("CURRENT_HORA_END", 0l),
                        prefs));
        }

        // An empty map is left out, so the caller receives an empty list when no moment is
        // enabled.
        if (!hashMap.isEmpty())
        {
            momentTable.add(hashMap);
        }

        return momentTable;
    }

    public void logEvent(Context context, String type, String message)
    {
        // The event name is the type plus "_custom_event", for example "Receiver_custom_event";
        // the type also goes into ITEM_ID and the message into ITEM_NAME.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, message);
        analytics.logEvent(
                type + "_custom_event", bundle);
    }

    /**
     * Only Toast.LENGTH_LONG means long; every other value gives a short toast. The toast is
     * returned without being shown.
     */
    public Toast makeToast(Context context, CharSequence message, int duration)
    {
        Toast toast = null;

        if (duration == Toast.LENGTH_LONG)
        {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        }
        else
        {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }

        return toast;
    }

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException after the new
     * activity has already been started; the current activity is finished only after the new one
     * is started.
     */
    public void startActivityAndFinish(
            Context context,
            Class<?> activity)
    {
        Intent intent = new Intent(
                context,
                activity);
        context.startActivity(intent);
        ((Activity) context).finish();
    }
}
