/*
 * Unit tests of the calculation rules behind the jobs: sunrise and sunset against published table
 * times, hora order and boundaries, the weekday eighths taken by Raahu, Gulika and Yamagandam,
 * clock strings in both time formats, and countdown text. Each calculator is built for a chosen
 * time zone, date and coordinates, and calculateTimes runs before any getter is read. The hora and
 * slot tests rebuild the expected times from that calculator's own sunrise and sunset, so they
 * test the division rules and not the solar maths. Tolerances separate the two: minutes for the
 * solar figures, a second or less for the derived ones.
 */
package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.util.AppHelper;
import net.welnotix.horacal.util.HoraCountdown;

/** The rules under the jobs: sun times, horas, moment slots, time formats, countdown text. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HoracalHost {

    /**
     * Indexed by weekday with 0 as Sunday; each entry is the lord of that day's first hora.
     */
    private static final String[] LORDS = { "Ravi", "Chandra", "Kuja", "Budha", "Guru", "Shukra", "Shani" };
    /** Each hora's successor: Sun, Venus, Mercury, Moon, Saturn, Jupiter, Mars, and round again. */
    private static final String[] CHALDEAN = { "Ravi", "Shukra", "Budha", "Chandra", "Shani", "Guru", "Kuja" };

    /**
     * Writes TIME_FORMAT into the app's shared preference file before returning it; the tests use
     * 0 for 12-hour and 1 for 24-hour output.
     */
    private SharedPreferences prefs(int timeFormat) {
        SharedPreferences prefs = app.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        prefs.edit().putInt("TIME_FORMAT", timeFormat).commit();
        return prefs;
    }

    private HoraCalculator day(String zone, int y, int m, int d, double lat, double lon) {
        // The default zone is set before the calculator is built, so any local-date or local-time
        // work inside it uses that city's zone; it stays changed for later code in the same run.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        HoraCalculator hc = new HoraCalculator(app, y, m, d, lat, lon);
        hc.calculateTimes();
        return hc;
    }

    private void assertNear(String zone, String expected, Date actual) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
        cal.setTime(actual);
        // Compares minutes of the day in the city's zone, within 10 minutes; e.g. expected 04:43
        // is 283, and an actual 04:50 is 290, a gap of 7, which passes. The difference is taken
        // inside one day and does not wrap past midnight.
        int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        String[] hm = expected.split(":");
        int want = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
        assertTrue(expected + " vs " + cal.getTime(), Math.abs(minutes - want) <= 10);
    }

    @Test
    public void sunriseAndSunsetMatchPublishedTables() {
        // London, summer solstice 2024 (BST): 04:43 and 21:21
        HoraCalculator london = day("Europe/London", 2024, 6, 21, 51.5074, -0.1278);
        assertNear("Europe/London", "04:43", london.getSunrise());
        assertNear("Europe/London", "21:21", london.getSunset());
        // New York, winter solstice 2024 (EST): 07:16 and 16:32
        HoraCalculator newYork = day("America/New_York", 2024, 12, 21, 40.7128, -74.0060);
        assertNear("America/New_York", "07:16", newYork.getSunrise());
        assertNear("America/New_York", "16:32", newYork.getSunset());
        // Chennai, 1 January 2025 (IST): 06:26 and 17:52
        HoraCalculator chennai = day("Asia/Kolkata", 2025, 1, 1, 13.0827, 80.2707);
        assertNear("Asia/Kolkata", "06:26", chennai.getSunrise());
        assertNear("Asia/Kolkata", "17:52", chennai.getSunset());
    }

    @Test
    public void twentyFourHorasRunFromTheWeekdayLordInChaldeanOrder() {
        // 5 to 11 January 2025 run Sunday to Saturday
        for (int weekday = 0; weekday < 7; weekday++) {
            // January 5 plus weekday, so weekday 0 is a Sunday and each later index is the next
            // day.
            HoraCalculator hc = day("Asia/Kolkata", 2025, 1, 5 + weekday, 13.0827, 80.2707);
            long sunrise = hc.getSunrise().getTime(), sunset = hc.getSunset().getTime();
            List<HashMap<String, Date>> horas = hc.buildHoraList(weekday);
            assertEquals(24, horas.size());
            // The first hora always belongs to the weekday's lord.
            assertEquals(LORDS[weekday], hc.getHoraName(weekday, 0));
            for (int i = 0; i < 24; i++) {
                String name = hc.getHoraName(weekday, i);
                if (i < 23) {
                    // Each next hora is the Chaldean successor of the current one; e.g. Ravi at
                    // index 0 is followed by Shukra at index 1, and Kuja at index 6 wraps to Ravi.
                    int at = java.util.Arrays.asList(CHALDEAN).indexOf(name);
                    assertEquals(CHALDEAN[(at + 1) % 7], hc.getHoraName(weekday, i + 1));
                }
                long start = horas.get(i).get(name + "HoraStartTime").getTime();
                // Day horas are twelfths of sunrise to sunset, so with sunrise 06:00 and sunset
                // 18:00 hora 3 starts at 09:00. Night horas start at sunset and step by the length
                // of hora 12, taken as its end minus sunset.
                long expected = i < 12 ? sunrise + i * ((sunset - sunrise) / 12) : sunset + (i - 12) * (horas.get(12).get(hc.getHoraName(weekday, 12) + "HoraEndTime").getTime() - sunset);
                assertEquals(expected, start, 1);
            }
        }
    }

    @Test
    public void raahuGulikaAndYamagandamTakeTheirWeekdaySlots() {
        // One-based eighth of the day, or of the night, for each weekday from Sunday; e.g.
        // Sunday's Raahu is 8, the last eighth before sunset.
        int[] raahu = { 8, 2, 7, 5, 6, 4, 3 };
        int[] gulika = { 7, 6, 5, 4, 3, 2, 1 };
        int[] yamagandam = { 5, 4, 3, 2, 1, 7, 6 };
        for (int weekday = 0; weekday < 7; weekday++) {
            HoraCalculator hc = day("Asia/Kolkata", 2025, 1, 5 + weekday, 13.0827, 80.2707);
            // The night runs to the next day's sunrise, so a second calculator for the following
            // date supplies it.
            HoraCalculator next = day("Asia/Kolkata", 2025, 1, 6 + weekday, 13.0827, 80.2707);
            long sunrise = hc.getSunrise().getTime(), sunset = hc.getSunset().getTime();
            // Integer division drops up to 7 ms, which the tolerances below absorb.
            long dayEighth = (sunset - sunrise) / 8;
            long nightEighth = (next.getSunrise().getTime() - sunset) / 8;
            // Each compute call has to run before its getters are read.
            hc.computeRahuDay(weekday); hc.computeRahuNight(weekday);
            hc.computeGulikaDay(weekday); hc.computeGulikaNight(weekday);
            hc.computeYamagandamDay(weekday); hc.computeYamagandamNight(weekday);
            // Raahu getters return Calendar, while Gulika and Yamagandam return Date, hence the
            // two accessor forms.
            assertEquals(sunrise + (raahu[weekday] - 1) * dayEighth, hc.getRahuDayStart().getTimeInMillis(), 1000);
            assertEquals(dayEighth, hc.getRahuDayEnd().getTimeInMillis() - hc.getRahuDayStart().getTimeInMillis(), 1);
            assertEquals(sunset + (raahu[weekday] - 1) * nightEighth, hc.getRahuNightStart().getTimeInMillis(), 1000);
            assertEquals(sunrise + (gulika[weekday] - 1) * dayEighth, hc.getGulikaDayStart().getTime(), 1000);
            assertEquals(sunset + (gulika[weekday] - 1) * nightEighth, hc.getGulikaNightStart().getTime(), 1000);
            assertEquals(sunrise + (yamagandam[weekday] - 1) * dayEighth, hc.getYamagandamDayStart().getTime(), 1000);
            assertEquals(sunset + (yamagandam[weekday] - 1) * nightEighth, hc.getYamagandamNightStart().getTime(), 1000);
        }
    }

    @Test
    public void timesFormatIn12And24Hours() {
        AppHelper helper = AppHelper.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(2025, Calendar.JANUARY, 5, 21, 5, 7);
        Calendar noon = (Calendar) cal.clone();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        Calendar midnight = (Calendar) cal.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);

        SharedPreferences twelve = prefs(0);
        // formatClock gives an hour without a leading zero and an upper-case marker, while the
        // other two formatters give two-digit hours and a lower-case marker.
        assertEquals("9:05:07 PM", helper.formatClock(cal, twelve));
        assertEquals("12:05:07 PM", helper.formatClock(noon, twelve));
        assertEquals("09:05:07 pm", helper.formatDateTime(cal.getTime(), twelve));
        // Midnight shows as 12 in 12-hour form.
        assertEquals("12:05:07 am", helper.formatTimeMillis(midnight.getTimeInMillis(), twelve));

        SharedPreferences twentyFour = prefs(1);
        // In 24-hour form all three formatters keep a trailing space where the marker would be.
        assertEquals("21:05:07 ", helper.formatClock(cal, twentyFour));
        assertEquals("00:05:07 ", helper.formatDateTime(midnight.getTime(), twentyFour));
        assertEquals("21:05:07 ", helper.formatTimeMillis(cal.getTimeInMillis(), twentyFour));
    }

    @Test
    public void countdownShowsHoursMinutesAndSeconds() {
        TextView view = new TextView(app);
        HoraCountdown countdown = new HoraCountdown(10000000, 1000, app, view, "Raahu Kaala ends in", "END");
        // 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, shown after the label as
        // 1:02:05.
        countdown.onTick(3725000);
        assertEquals("Raahu Kaala ends in 1:02:05", view.getText().toString());
        // Finishing clears the label rather than showing a final value.
        countdown.onFinish();
        assertEquals("", view.getText().toString());
    }
}
