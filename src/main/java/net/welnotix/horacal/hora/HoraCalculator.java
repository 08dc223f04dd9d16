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
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.PrefsStore;
import net.welnotix.horacal.util.SunTimeCalculator;

@SuppressWarnings("WeakerAccess")
public class HoraCalculator {

    private final String tag = HoraCalculator.class.getSimpleName();
    private String [] horaNames = new String [7];
    private int year;
    private int month;
    private int day;
    private double latitude;
    private double longitude;
    private double sunriseTime;
    private double sunsetTime;
    private double nextSunriseTime;
    private double dayHoraSpan;
    private double nightHoraSpan;
    private double dayHoraLength;
    private double nightHoraLength;
    private Calendar sunriseCal;
    private Calendar sunsetCal;
    private Calendar nextSunriseCal;
    private Calendar horaStartCal;
    private Calendar horaEndCal;
    private Calendar hora1Start;
    private Calendar hora1End;
    private Calendar hora2Start;
    private Calendar hora2End;
    private Calendar hora3Start;
    private Calendar hora3End;
    private Calendar hora4Start;
    private Calendar hora4End;
    private Calendar hora5Start;
    private Calendar hora5End;
    private Calendar hora6Start;
    private Calendar hora6End;
    private SharedPreferences prefs;
    private net.welnotix.horacal.model.Hora schedule;
    private Context context;
    private AppHelper helpers;
    private PrefsStore settings;
    private SunTimeCalculator sunTimes;
    private SunTimeCalculator nextSunTimes;

    /**
     * horaOrderDay maps a position 0..6 of the repeating sequence to an index into horaNames.
     * getHoraName adds weekdayOffsets[weekday] to the hour count and reduces it modulo 7 before
     * looking up this table.
     */
    private int[] horaOrderDay = { 0, 5, 3, 1, 6, 4, 2 };
    private int[] weekdayOffsets = { 0, 3, 6, 2, 5, 1, 4 };
    private int[] horaOrderNight = { 8, 2, 7, 5, 6, 4, 3 };
    private int[] weekdayOrder = { 7, 6, 5, 4, 3, 2, 1 };
    private int[] horaOrderReversed = { 5, 4, 3, 2, 1, 7, 6 };

    /**
     * The weekday argument must be 0..6, or the array lookup throws. Despite the name, this reads
     * horaOrderNight, and the value is used as a 1-based slot number.
     */
    private int horaIndexForDay(int i) { return horaOrderNight[i]; };
    /**
     * Returns a 1-based slot from horaOrderReversed; the weekday must be 0..6.
     */
    private int horaIndexForNight(int i) { return horaOrderReversed[i]; };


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

        // Runs before the helpers and preferences are set up.
        d.a.a.a.c_2.x(context);
        helpers = AppHelper.getInstance();
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        settings = PrefsStore.getInstance(prefs);
        initCalendars();
    }

    private void initCalendars() {
        sunriseCal = Calendar.getInstance();
        sunsetCal = Calendar.getInstance();
        nextSunriseCal = Calendar.getInstance();
        horaStartCal = Calendar.getInstance();
        horaEndCal = Calendar.getInstance();
        hora1Start = Calendar.getInstance();
        hora1End = Calendar.getInstance();
        hora2Start = Calendar.getInstance();
        hora2End = Calendar.getInstance();
        hora3Start = Calendar.getInstance();
        hora3End = Calendar.getInstance();
        hora4Start = Calendar.getInstance();
        hora4End = Calendar.getInstance();
        hora5Start = Calendar.getInstance();
        hora5End = Calendar.getInstance();
        hora6Start = Calendar.getInstance();
        hora6End = Calendar.getInstance();
    }

    /**
     * Converts a fractional hour to a local wall-clock instant on y/m/d, where m is 1-based. For
     * example, 6.5125 gives 6 hours, 30 minutes and 45 seconds. Milliseconds are left at the
     * current time's value, because the calendar is not cleared.
     */
    private long toMillis(int y, int m, int d, double time) {
        Calendar cal = Calendar.getInstance();
        double hours = Math.floor(time);
        double mins = time-hours;
        mins = Math.floor(mins*60);
        double secs = (time-hours)*60 - mins;
        secs = Math.round(secs*60);
        // Calendar months are 0-based, hence m - 1. A seconds value rounded up to 60 rolls over
        // into the next minute through lenient Calendar handling.
        cal.set(y, m - 1, d, (int) hours, (int) mins, (int) secs);
        return cal.getTimeInMillis();
    }

    private int weekdayIndex(int i) { return weekdayOrder[i]; };

    public Calendar getHora2End() {
        return hora2End;
    }

    public Calendar getHora2Start() {
        return hora2Start;
    }

    public Date getHora6End() {
        return hora6End.getTime();
    }

    public Date getHora6Start() {
        return hora6Start.getTime();
    }

    public String formatHora6End() {
        return helpers.formatDateTime(hora6End.getTime(), prefs);
    }

    public String formatHora6Start() {
        return helpers.formatDateTime(hora6Start.getTime(), prefs);
    }
    /**
     * Sets hora1 to one eighth-of-day slot after sunrise. The loop matches only indices 1..16, so
     * index 8 (weekday 0) places the slot at 7/8 of the day. A value outside 1..16 leaves hora1
     * unchanged.
     */
    public void computeFirstHoras(int weekday) {
        int index = horaIndexForDay(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora1Start.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayHoraLength * (index - 1)));
                hora1End.setTimeInMillis(hora1Start.getTimeInMillis() + (long) dayHoraLength);
            }
        }
    }

    /**
     * Same slot lookup as computeFirstHoras, but measured from sunset in eighths of the night.
     */
    public void computeSecondHoras(int weekday) {
        int index = horaIndexForDay(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora2Start.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightHoraLength * (index - 1)));
                hora2End.setTimeInMillis(hora2Start.getTimeInMillis() + (long) nightHoraLength);
            }
        }
    }

    public Date getSunrise() {
        return sunriseCal.getTime();
    }

    public String formatSunrise() {
        return helpers.formatClock(sunriseCal, prefs);
    }

    public Date getSunset() {
        return sunsetCal.getTime();
    }

    public String formatSunset() {
        return helpers.formatClock(sunsetCal, prefs);
    }

    /**
     * Uses the horaOrderReversed slot, counted in eighths of the day from sunrise.
     */
    public void computeFifthHoras(int weekday) {
        int index = horaIndexForNight(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora5Start.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayHoraLength * (index - 1)));
                hora5End.setTimeInMillis(hora5Start.getTimeInMillis() + (long) dayHoraLength);
            }
        }
    }

    /**
     * Uses the horaOrderReversed slot, counted in eighths of the night from sunset.
     */
    public void computeSixthHoras(int weekday) {
        int index = horaIndexForNight(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora6Start.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightHoraLength * (index - 1)));
                hora6End.setTimeInMillis(hora6Start.getTimeInMillis() + (long) nightHoraLength);
            }
        }
    }

    /**
     * Must run before buildHoraList or any compute method. All times use the timezone offset of
     * the requested date, including the next sunrise.
     */
    public void calculateTimes() {
        double tzOffsetHours = helpers.getTimeZoneOffsetHours(year, month, day);

        sunTimes = new SunTimeCalculator(year, month, day, latitude, longitude);
        // day + 1 may exceed the month length; it is passed as is to SunTimeCalculator and to
        // toMillis, where lenient Calendar rolls it over.
        nextSunTimes = new SunTimeCalculator(year, month, day+1, latitude, longitude);

        sunriseTime = sunTimes.getSunrise(tzOffsetHours);
        sunsetTime = sunTimes.getSunset(tzOffsetHours);
        nextSunriseTime = nextSunTimes.getSunrise(tzOffsetHours);

        sunriseCal.setTimeInMillis(toMillis(year, month, day, sunriseTime));
        sunsetCal.setTimeInMillis(toMillis(year, month, day, sunsetTime));
        nextSunriseCal.setTimeInMillis(toMillis(year, month, day +1, nextSunriseTime));

        // Spans are twelfths of day or night and feed buildHoraList. Lengths are eighths and feed
        // the compute methods. The long division truncates before the double is stored, so a 12 h
        // day gives exactly 3,600,000 ms per span.
        dayHoraSpan = (sunsetCal.getTimeInMillis() - sunriseCal.getTimeInMillis()) / 12;
        nightHoraSpan = (nextSunriseCal.getTimeInMillis() - sunsetCal.getTimeInMillis()) / 12;
        dayHoraLength = (sunsetCal.getTimeInMillis() - sunriseCal.getTimeInMillis()) / 8;
        nightHoraLength = (nextSunriseCal.getTimeInMillis() - sunsetCal.getTimeInMillis()) / 8;
    }

    public Date getHora3End() {
        return hora3End.getTime();
    }

    public Date getHora3Start() {
        return hora3Start.getTime();
    }

    public String formatHora3End() {
        return helpers.formatDateTime(hora3End.getTime(), prefs);
    }

    public String formatHora3Start() {
        return helpers.formatDateTime(hora3Start.getTime(), prefs);
    }

    public String formatHora1End() {
        return helpers.formatDateTime(hora1End.getTime(), prefs);
    }

    public String formatHora1Start() {
        return helpers.formatDateTime(hora1Start.getTime(), prefs);
    }

    public Calendar getHora1End() {
        return hora1End;
    }

    public Calendar getHora1Start() {
        return hora1Start;
    }

    public Date getHora5End() {
        return hora5End.getTime();
    }

    public Date getHora5Start() {
        return hora5Start.getTime();
    }

    public String formatHora5End() {
        return helpers.formatDateTime(hora5End.getTime(), prefs);
    }

    public String formatHora5Start() {
        return helpers.formatDateTime(hora5Start.getTime(), prefs);
    }


    /**
     * Slot comes from weekdayOrder, so weekday 0 maps to slot 7, and so on down to weekday 6
     * mapping to slot 1.
     */
    public void computeThirdHoras(int weekday) {
        int index = weekdayIndex(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora3Start.setTimeInMillis(sunriseCal.getTimeInMillis() + (long) (dayHoraLength * (index - 1)));
                hora3End.setTimeInMillis(hora3Start.getTimeInMillis() + (long) dayHoraLength);
            }
        }
    }

    public void computeFourthHoras(int weekday) {
        int index = weekdayIndex(weekday);
        for (int i = 1; i<=16; i++) {
            if (index == i) {
                hora4Start.setTimeInMillis(sunsetCal.getTimeInMillis() + (long) (nightHoraLength * (index - 1)));
                hora4End.setTimeInMillis(hora4Start.getTimeInMillis() + (long) nightHoraLength);
            }
        }
    }

    /**
     * hourOfDay is 0..23 and weekday 0..6. The name cycles with period 7 through horaOrderDay,
     * starting from the weekday's offset.
     */
    public String getHoraName(int weekday, int hourOfDay) {
        int i = hourOfDay + weekdayOffsets[weekday];
        return horaNames[horaOrderDay[i % 7]];
    }

    public net.welnotix.horacal.model.Hora getSchedule() {
        return schedule;
    }

    /**
     * Builds 24 entries: 12 day horas from sunrise, then 12 night horas from sunset. This advances
     * sunriseCal and sunsetCal by 12 spans each, so after the call they hold sunset and next
     * sunrise. A second call, or getSunrise afterwards, therefore sees shifted values unless
     * calculateTimes runs again.
     */
    public List<HashMap<String,Date>> buildHoraList(int weekday) {
        List<HashMap<String,Date>> list = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();
        boolean showNext = false;
        schedule = new net.welnotix.horacal.model.Hora();

        for (int i = 1; i<=24; i++) {
            if (i<=12) {
                horaStartCal.setTime(sunriseCal.getTime());
                horaEndCal.setTimeInMillis((long) (sunriseCal.getTimeInMillis() + dayHoraSpan));
                sunriseCal.setTimeInMillis((long) (sunriseCal.getTimeInMillis() + dayHoraSpan));
            } else {
                horaStartCal.setTime(sunsetCal.getTime());
                horaEndCal.setTimeInMillis((long) (sunsetCal.getTimeInMillis() + nightHoraSpan));
                sunsetCal.setTimeInMillis((long) (sunsetCal.getTimeInMillis() + nightHoraSpan));
            }

            String horaName = getHoraName(weekday, i-1);
            HashMap<String, Date> hammap = new HashMap<>();
            hammap.put(horaName + "HoraStartTime", horaStartCal.getTime());
            hammap.put(horaName + "HoraEndTime", horaEndCal.getTime());

            // Set on the iteration after the current hora is found, so the next hora is captured
            // once. If the current hora is the 24th, no next hora is recorded.
            if (showNext) {
                net.welnotix.horacal.model.NextHora hora = new net.welnotix.horacal.model.NextHora();
                hora.setName(horaName);
                hora.setColor(helpers.getHoraColor(context, horaName));
                hora.setStartTimeInMillis(horaStartCal.getTimeInMillis());
                hora.setEndTimeInMillis(horaEndCal.getTimeInMillis());
                schedule.setNextHora(hora);
                showNext = false;
            }

            Crashlytics.log(Log.INFO, tag, "now: " + currentTime.getTime() + " horaStart: " + horaStartCal.getTime() + " horaEnd: " + horaEndCal.getTime());


            // Both bounds are strict, so at exactly a boundary instant no hora is current.
            if ( (horaStartCal.getTime().before(currentTime.getTime())) && (horaEndCal.getTime().after(currentTime.getTime())) ) {
                settings.putString("CURRENT_HORA", horaName);
                settings.putString("CURRENT_HORA_COLOR", helpers.getHoraColor(context, horaName));
                settings.putLong("CURRENT_HORA_START", horaStartCal.getTimeInMillis());
                settings.putLong("CURRENT_HORA_END", horaEndCal.getTimeInMillis());
                net.welnotix.horacal.model.CurrentHora hora = new net.welnotix.horacal.model.CurrentHora();
                hora.setName(horaName);
                hora.setColor(helpers.getHoraColor(context, horaName));
                hora.setStartTimeInMillis(horaStartCal.getTimeInMillis());
                hora.setEndTimeInMillis(horaEndCal.getTimeInMillis());
                schedule.setCurrentHora(hora);
                showNext = true;
            }
            // Always true here, since two keys were just added.
            if (!hammap.isEmpty()) {
                list.add (hammap);
            }
        }
        return list;
    }

    public Date getHora4End() {
        return hora4End.getTime();
    }

    public Date getHora4Start() {
        return hora4Start.getTime();
    }

    public String formatHora4End() {
        return helpers.formatDateTime(hora4End.getTime(), prefs);
    }

    public String formatHora4Start() {
        return helpers.formatDateTime(hora4Start.getTime(), prefs);
    }

    public String formatHora2End() {
        return helpers.formatDateTime(hora2End.getTime(), prefs);
    }

    public String formatHora2Start() {
        return helpers.formatDateTime(hora2Start.getTime(), prefs);
    }
}
