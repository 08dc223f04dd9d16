/*
 * Works out, for one date and location, sunrise, sunset and the next sunrise. It then splits
 * daytime and nighttime into twelve equal horas each, and into eight equal parts used for the
 * Rahu, Gulika and Yamagandam slots. The expected order is: construct, calculateTimes, the compute
 * Day/Night methods, then buildHoraList. The compute methods read sunriseCal and sunsetCal, which
 * buildHoraList advances in place. buildHoraList also marks the hora containing the current time
 * and stores it in preferences and in the Hora object returned by getSchedule.
 */
package net.welnotix.horacal.hora;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.welnotix.horacal.R;
import net.welnotix.horacal.model.CurrentHora;
import net.welnotix.horacal.model.Hora;
import net.welnotix.horacal.model.NextHora;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.PrefsStore;
import net.welnotix.horacal.util.SunTimeCalculator;

@SuppressWarnings("WeakerAccess")
public class HoraCalculator {

    /**
     * Log tag for the per-hora Crashlytics lines in buildHoraList.
     */
    private final String tag = HoraCalculator.class.getSimpleName();
    /**
     * Filled in the constructor; the order there fixes which name each horaOrder value picks.
     */
    private String [] horaNames = new String [7];
    private int year;
    /**
     * month is 1-based; toMillis subtracts one before handing it to Calendar.
     */
    private int month;
    private int day;
    private double latitude;
    private double longitude;
    /**
     * Decimal local hours from SunTimeCalculator, turned into instants by toMillis.
     */
    private double sunriseTime;
    private double sunsetTime;
    private double nextSunriseTime;
    /**
     * Length in milliseconds of one of the twelve day horas and of one of the twelve night horas,
     * set by calculateTimes.
     */
    private double dayHoraSpan;
    private double nightHoraSpan;
    /**
     * One eighth of daytime or nighttime in milliseconds, the unit for the Rahu, Gulika and
     * Yamagandam slots.
     */
    private double dayEighthLength;
    private double nightEighthLength;
    private Calendar sunriseCal;
    private Calendar sunsetCal;
    private Calendar nextSunriseCal;
    /**
     * Reused for every hora in buildHoraList; the maps store getTime() results, which are new Date
     * objects, so later iterations do not change earlier entries.
     */
    private Calendar horaStartCal;
    private Calendar horaEndCal;
    /**
     * These slot boundaries hold the construction time until the matching compute method sets
     * them.
     */
    private Calendar rahuDayStart;
    private Calendar rahuDayEnd;
    private Calendar rahuNightStart;
    private Calendar rahuNightEnd;
    private Calendar gulikaDayStart;
    private Calendar gulikaDayEnd;
    private Calendar gulikaNightStart;
    private Calendar gulikaNightEnd;
    private Calendar yamagandamDayStart;
    private Calendar yamagandamDayEnd;
    private Calendar yamagandamNightStart;
    private Calendar yamagandamNightEnd;
    private SharedPreferences prefs;
    /**
     * Null until buildHoraList runs, and replaced by a new Hora on each call.
     */
    private Hora schedule;
    private Context context;
    private AppHelper helpers;
    private PrefsStore settings;
    private SunTimeCalculator sunTimes;
    private SunTimeCalculator nextSunTimes;

    /**
     * horaOrder maps a position 0..6 of the repeating sequence to an index into horaNames.
     * getHoraName adds weekdayOffsets[weekday] to the hour count and reduces it modulo 7 before
     * looking up this table.
     */
    private int[] horaOrder = { 0, 5, 3, 1, 6, 4, 2 };
    /**
     * Starting offset into horaOrder for each weekday. For weekday 2 at hour 0, 0 + 6 = 6, and
     * horaOrder[6] = 2 picks horaNames[2].
     */
    private int[] weekdayOffsets = { 0, 3, 6, 2, 5, 1, 4 };
    /**
     * 1-based eighth numbers per weekday for Rahu, all within 2..8, so every weekday matches the
     * loop in the compute methods.
     */
    private int[] rahuSlots = { 8, 2, 7, 5, 6, 4, 3 };
    /**
     * Slot 1 starts at sunrise (or at sunset for the night variant), and slot 7 ends one eighth
     * before sunset (or before the next sunrise).
     */
    private int[] gulikaSlots = { 7, 6, 5, 4, 3, 2, 1 };
    /**
     * Same scale as rahuSlots; weekday 4 gives slot 1, which starts at sunrise.
     */
    private int[] yamagandamSlots = { 5, 4, 3, 2, 1, 7, 6 };

    /**
     * The weekday argument must be 0..6, or the array lookup throws. The value is used as a
     * 1-based slot number.
     */
    private int rahuSlot(int i) { return rahuSlots[i]; };
    /**
     * Returns a 1-based slot from yamagandamSlots; the weekday must be 0..6.
     */
    private int yamagandamSlot(int i) { return yamagandamSlots[i]; };


    /**
     * The constructor only loads names, helpers and fresh Calendars. calculateTimes must run
     * before any returned time means anything.
     */
    public HoraCalculator(Context context, int year, int month, int day, double latitude, double longitude) {
        this.context = context;
        this.year = year;
        this.month = month;
        this.day = day;
        this.latitude = latitude;
        this.longitude = longitude;

        horaNames[0] = context.getString(R.string.txt_ravi_hora);
        horaNames[1] = context.getString(R.string.txt_chandhra_hora);
        horaNames[2] = context.getString(R.string.txt_kuja_hora);
        horaNames[3] = context.getString(R.string.txt_budha_hora);
        horaNames[4] = context.getString(R.string.txt_guru_hora);
        horaNames[5] = context.getString(R.string.txt_shukra_hora);
        horaNames[6] = context.getString(R.string.txt_shani_hora);

        d.a.a.a.c_2.x(context);
        helpers = AppHelper.getInstance();
        // Same preferences file that LocationStore opens, so both read and write the same keys.
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        settings = PrefsStore.getInstance(prefs);
        // Every Calendar field is non-null from here on, so getters do not throw before
        // calculateTimes; they return the construction time instead.
        initCalendars();
    }

    /**
     * Each field gets its own instance, so setting one never moves another.
     */
    private void initCalendars() {
        sunriseCal = Calendar.getInstance();
        sunsetCal = Calendar.getInstance();
        nextSunriseCal = Calendar.getInstance();
        horaStartCal = Calendar.getInstance();
        horaEndCal = Calendar.getInstance();
        rahuDayStart = Calendar.getInstance();
        rahuDayEnd = Calendar.getInstance();
        rahuNightStart = Calendar.getInstance();
        rahuNightEnd = Calendar.getInstance();
        gulikaDayStart = Calendar.getInstance();
        gulikaDayEnd = Calendar.getInstance();
        gulikaNightStart = Calendar.getInstance();
        gulikaNightEnd = Calendar.getInstance();
        yamagandamDayStart = Calendar.getInstance();
        yamagandamDayEnd = Calendar.getInstance();
        yamagandamNightStart = Calendar.getInstance();
        yamagandamNightEnd = Calendar.getInstance();
    }

    /**
     * Converts decimal hours on a 1-based date to epoch millis in the default time zone. For
     * 6.5125, hours are 6, minutes are floor(30.75) = 30 and seconds are round(0.75*60) = 45,
     * giving 06:30:45. Calendar is lenient by default, so day+1 past the month end, or seconds
     * rounding to 60, roll forward.
     */
    private long toMillis(int y, int m, int d, double time) {
        Calendar cal = Calendar.getInstance();
        double hours = Math.floor(time);
        double mins = time-hours;
        mins = Math.floor(mins*60);
        double secs = (time-hours)*60 - mins;
        secs = Math.round(secs*60);
        cal.set(y, m - 1, d, (int) hours, (int) mins, (int) secs);
        return cal.getTimeInMillis();
    }

    private int gulikaSlot(int i) { return gulikaSlots[i]; };

    /**
     * Returns the field itself, so a caller that changes it also moves this object's Rahu night
     * end.
     */
    public Calendar getRahuNightEnd() {
        return rahuNightEnd;
    }

    public Calendar getRahuNightStart() {
        return rahuNightStart;
    }

    /**
     * getTime() gives a new Date, so callers get a snapshot.
     */
    public Date getYamagandamNightEnd() {
        return yamagandamNightEnd.getTime();
    }

    public Date getYamagandamNightStart() {
        return yamagandamNightStart.getTime();
    }

    /**
     * Formatting is delegated to AppHelper together with the shared preferences.
     */
    public String formatYamagandamNightEnd() {
        return helpers.formatDateTime(yamagandamNightEnd.getTime(), prefs);
    }

    public String formatYamagandamNightStart() {
        return helpers.formatDateTime(yamagandamNightStart.getTime(), prefs);
    }
    /**
     * Sets Rahu day to one eighth-of-day slot after sunrise. The loop matches only indices 1..16,
     * so index 8 (weekday 0) places the slot at 7/8 of the day. A value outside 1..16 leaves it
     * unchanged.
     */
    public void computeRahuDay(int weekday) {
        int index = rahuSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                // For a 12-hour day, dayEighthLength is 5,400,000 ms. Weekday 1 gives slot 2, so
                // Rahu runs from sunrise+1.5h to sunrise+3h.
                rahuDayStart.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayEighthLength * (index - 1)));
                rahuDayEnd.setTimeInMillis(rahuDayStart.getTimeInMillis() + (long) dayEighthLength);
            }
        }
    }

    /**
     * Same slot lookup as computeRahuDay, but measured from sunset in eighths of the night.
     */
    public void computeRahuNight(int weekday) {
        int index = rahuSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                // nightEighthLength spans sunset to the next sunrise, so later slots can fall
                // after midnight.
                rahuNightStart.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightEighthLength * (index - 1)));
                rahuNightEnd.setTimeInMillis(rahuNightStart.getTimeInMillis() + (long) nightEighthLength);
            }
        }
    }

    /**
     * buildHoraList advances sunriseCal by twelve day horas, so after it this returns about the
     * sunset; call it earlier to get the real sunrise.
     */
    public Date getSunrise() {
        return sunriseCal.getTime();
    }

    public String formatSunrise() {
        return helpers.formatClock(sunriseCal, prefs);
    }

    /**
     * After buildHoraList, sunsetCal sits about at the next sunrise.
     */
    public Date getSunset() {
        return sunsetCal.getTime();
    }

    public String formatSunset() {
        return helpers.formatClock(sunsetCal, prefs);
    }

    /**
     * Uses the yamagandamSlots slot, counted in eighths of the day from sunrise.
     */
    public void computeYamagandamDay(int weekday) {
        int index = yamagandamSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                // Weekday 0 maps to slot 5, so the start is sunrise plus four eighths, the middle
                // of the day.
                yamagandamDayStart.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayEighthLength * (index - 1)));
                yamagandamDayEnd.setTimeInMillis(yamagandamDayStart.getTimeInMillis() + (long) dayEighthLength);
            }
        }
    }

    /**
     * Uses the yamagandamSlots slot, counted in eighths of the night from sunset.
     */
    public void computeYamagandamNight(int weekday) {
        int index = yamagandamSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                yamagandamNightStart.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightEighthLength * (index - 1)));
                yamagandamNightEnd.setTimeInMillis(yamagandamNightStart.getTimeInMillis() + (long) nightEighthLength);
            }
        }
    }

    public void calculateTimes() {
        // One offset, taken for the given date, is applied to both today's and tomorrow's sun
        // times.
        double tzOffsetHours = helpers.getTimeZoneOffsetHours(year, month, day);

        sunTimes = new SunTimeCalculator(year, month, day, latitude, longitude);
        // The following day's sunrise closes the night; day+1 is passed as it is.
        nextSunTimes = new SunTimeCalculator(year, month, day+1, latitude, longitude);

        sunriseTime = sunTimes.getSunrise(tzOffsetHours);
        sunsetTime = sunTimes.getSunset(tzOffsetHours);
        nextSunriseTime = nextSunTimes.getSunrise(tzOffsetHours);

        sunriseCal.setTimeInMillis(toMillis(year, month, day, sunriseTime));
        sunsetCal.setTimeInMillis(toMillis(year, month, day, sunsetTime));
        // A day + 1 past the month end rolls over inside toMillis.
        nextSunriseCal.setTimeInMillis(toMillis(year, month, day +1, nextSunriseTime));

        // The subtraction and division are done on long values, so spans are truncated to whole
        // milliseconds before widening to double. A 12-hour day gives 3,600,000 ms per hora and
        // 5,400,000 ms per eighth.
        dayHoraSpan = (sunsetCal.getTimeInMillis() - sunriseCal.getTimeInMillis()) / 12;
        nightHoraSpan = (nextSunriseCal.getTimeInMillis() - sunsetCal.getTimeInMillis()) / 12;
        dayEighthLength = (sunsetCal.getTimeInMillis() - sunriseCal.getTimeInMillis()) / 8;
        nightEighthLength = (nextSunriseCal.getTimeInMillis() - sunsetCal.getTimeInMillis()) / 8;
    }

    public Date getGulikaDayEnd() {
        return gulikaDayEnd.getTime();
    }

    public Date getGulikaDayStart() {
        return gulikaDayStart.getTime();
    }

    public String formatGulikaDayEnd() {
        return helpers.formatDateTime(gulikaDayEnd.getTime(), prefs);
    }

    public String formatGulikaDayStart() {
        return helpers.formatDateTime(gulikaDayStart.getTime(), prefs);
    }

    public String formatRahuDayEnd() {
        return helpers.formatDateTime(rahuDayEnd.getTime(), prefs);
    }

    public String formatRahuDayStart() {
        return helpers.formatDateTime(rahuDayStart.getTime(), prefs);
    }

    public Calendar getRahuDayEnd() {
        return rahuDayEnd;
    }

    public Calendar getRahuDayStart() {
        return rahuDayStart;
    }

    public Date getYamagandamDayEnd() {
        return yamagandamDayEnd.getTime();
    }

    public Date getYamagandamDayStart() {
        return yamagandamDayStart.getTime();
    }

    public String formatYamagandamDayEnd() {
        return helpers.formatDateTime(yamagandamDayEnd.getTime(), prefs);
    }

    public String formatYamagandamDayStart() {
        return helpers.formatDateTime(yamagandamDayStart.getTime(), prefs);
    }


    /**
     * Slot comes from gulikaSlots, so weekday 0 maps to slot 7, and so on down to weekday 6
     * mapping to slot 1.
     */
    public void computeGulikaDay(int weekday) {
        int index = gulikaSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                // Weekday 6 gives slot 1, so Gulika starts right at sunrise.
                gulikaDayStart.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayEighthLength * (index - 1)));
                gulikaDayEnd.setTimeInMillis(gulikaDayStart.getTimeInMillis() + (long) dayEighthLength);
            }
        }
    }

    public void computeGulikaNight(int weekday) {
        int index = gulikaSlot(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                // Night slot counted from sunsetCal in eighths of the night.
                gulikaNightStart.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightEighthLength * (index - 1)));
                gulikaNightEnd.setTimeInMillis(gulikaNightStart.getTimeInMillis() + (long) nightEighthLength);
            }
        }
    }

    /**
     * hourOfDay is 0..23 and weekday 0..6. The name cycles with period 7 through horaOrder,
     * starting from the weekday's offset.
     */
    public String getHoraName(int weekday, int hourOfDay) {
        // For weekday 1 at hour 0, 0 + 3 = 3 and horaOrder[3] = 1, so horaNames[1]. Hour 1 gives
        // 4, which picks horaNames[6].
        int i = hourOfDay + weekdayOffsets[weekday];
        return horaNames[horaOrder[i % 7]];
    }

    public Hora getSchedule() {
        return schedule;
    }

    /**
     * Returns 24 maps, each with two entries keyed by the hora name plus HoraStartTime and
     * HoraEndTime. A hora name recurs across the day, so keys are only unique within one map.
     */
    public List<HashMap<String,Date>> buildHoraList(int weekday) {
        List<HashMap<String,Date>> list = new ArrayList<>();
        // Read once, so every hora is compared against the same instant.
        Calendar currentTime = Calendar.getInstance();
        boolean showNext = false;
        schedule = new Hora();

        // Values 1..12 are day horas and 13..24 are night horas; i-1 is the hour index passed to
        // getHoraName.
        for (int i = 1; i<=24; i++) {
            if (i<=12) {
                // Copies sunriseCal, then moves it forward one span so the next pass starts where
                // this one ends. With sunrise at 06:00 and a 3,600,000 ms span, i=1 covers 06:00
                // to 07:00 and leaves sunriseCal at 07:00.
                horaStartCal.setTime(sunriseCal.getTime());
                horaEndCal.setTimeInMillis((long) (sunriseCal.getTimeInMillis() + dayHoraSpan));
                sunriseCal.setTimeInMillis((long) (sunriseCal.getTimeInMillis() + dayHoraSpan));
            } else {
                // Night horas step from sunsetCal the same way, ending near nextSunriseCal after
                // twelve steps.
                horaStartCal.setTime(sunsetCal.getTime());
                horaEndCal.setTimeInMillis((long) (sunsetCal.getTimeInMillis() + nightHoraSpan));
                sunsetCal.setTimeInMillis((long) (sunsetCal.getTimeInMillis() + nightHoraSpan));
            }

            String horaName = getHoraName(weekday, i-1);
            HashMap<String, Date> horaTimes = new HashMap<>();
            horaTimes.put(horaName + "HoraStartTime", horaStartCal.getTime());
            horaTimes.put(horaName + "HoraEndTime", horaEndCal.getTime());

            // Checked before the current-hora test, so the hora after the current one becomes
            // NextHora. If the current hora is the 24th, no NextHora is set.
            if (showNext) {
                NextHora hora = new NextHora();
                hora.setName(horaName);
                hora.setColor(helpers.getHoraColor(context, horaName));
                hora.setStartTimeInMillis(horaStartCal.getTimeInMillis());
                hora.setEndTimeInMillis(horaEndCal.getTimeInMillis());
                schedule.setNextHora(hora);
                showNext = false;
            }

            Crashlytics.log(Log.INFO, tag, "now: " + currentTime.getTime() + " horaStart: " + horaStartCal.getTime() + " horaEnd: " + horaEndCal.getTime());


            // Both comparisons are strict, so an instant equal to a boundary matches no hora.
            if ( (horaStartCal.getTime().before(currentTime.getTime())) && (horaEndCal.getTime().after(currentTime.getTime())) ) {
                // Persists the current hora through PrefsStore for readers outside this object.
                settings.putString("CURRENT_HORA", horaName);
                settings.putString("CURRENT_HORA_COLOR", helpers.getHoraColor(context, horaName));
                settings.putLong("CURRENT_HORA_START", horaStartCal.getTimeInMillis());
                settings.putLong("CURRENT_HORA_END", horaEndCal.getTimeInMillis());
                CurrentHora hora = new CurrentHora();
                hora.setName(horaName);
                hora.setColor(helpers.getHoraColor(context, horaName));
                hora.setStartTimeInMillis(horaStartCal.getTimeInMillis());
                hora.setEndTimeInMillis(horaEndCal.getTimeInMillis());
                schedule.setCurrentHora(hora);
                showNext = true;
            }
            // Two entries are always put, so every hora is added.
            if (!horaTimes.isEmpty()) {
                list.add (horaTimes);
            }
        }
        return list;
    }

    public Date getGulikaNightEnd() {
        return gulikaNightEnd.getTime();
    }

    public Date getGulikaNightStart() {
        return gulikaNightStart.getTime();
    }

    public String formatGulikaNightEnd() {
        return helpers.formatDateTime(gulikaNightEnd.getTime(), prefs);
    }

    public String formatGulikaNightStart() {
        return helpers.formatDateTime(gulikaNightStart.getTime(), prefs);
    }

    public String formatRahuNightEnd() {
        return helpers.formatDateTime(rahuNightEnd.getTime(), prefs);
    }

    public String formatRahuNightStart() {
        return helpers.formatDateTime(rahuNightStart.getTime(), prefs);
    }
}
