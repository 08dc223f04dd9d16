/*
 * Drives the main screen, Horacal, under Robolectric. Most tests launch it with location granted
 * and a fixed network fix, then check the sunrise and sunset texts, the dial's arcs, the Raahu
 * countdown, the location prompts, swipes and taps on the dial, the popup menu and the back key.
 * Expected values come from a HoraCalculator built separately for the same day and place, and from
 * the shared preferences the screen reads and writes. Helpers build touch events in window
 * coordinates and advance the main looper so that posted work runs.
 */
package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.hora.RaahuKaalaTimer;
import net.welnotix.horacal.util.LocationService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HoracalHost {

    /**
     * One place shared by open() and the calculators the tests build. The screen's values are
     * compared with a calculator for these same coordinates.
     */
    private static final double LAT = 13.08, LON = 80.27;

    private Horacal main;

    /**
     * Stores the launched activity in main, which text() and the touch helpers read, so it must
     * run before them.
     */
    private Horacal open() throws Exception {
        grantLocation();
        setFix(LAT, LON);
        main = (Horacal) launch().get();
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private HoraCalculator calculatorFor(Calendar day, double lat, double lon) {
        // Calendar.MONTH counts from 0, so 1 is added. For example, a Calendar month of 0 is
        // passed as 1.
        HoraCalculator hc = new HoraCalculator(app, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), lat, lon);
        // Runs before any format or getter call, so the times the test compares are computed.
        hc.calculateTimes();
        return hc;
    }

    private void idle() {
        // Advances the looper's clock by one second, running posted and delayed tasks that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The clock's centre in window coordinates. */
    private float[] clockCentre() {
        View clock = main.findViewById(R.id.clock);
        int[] at = new int[2];
        clock.getLocationInWindow(at);
        // Window position plus half the size. For example, a 400 by 400 view at (0, 200) gives
        // (200, 400).
        return new float[] { at[0] + clock.getWidth() / 2f, at[1] + clock.getHeight() / 2f };
    }

    /** Touches the window at the clock's centre offset by (dx, dy), moving to (dx2, dy2) in 100 ms. */
    private void drag(float dx, float dy, float dx2, float dy2) {
        // Coordinates are window-relative and go through the activity, so the events reach the
        // clock through normal dispatch.
        float x = clockCentre()[0], y = clockCentre()[1];
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + dx, y + dy, 0));
        // Five moves at 20 ms steps, each 1/5 further along the line. For drag(100, 0, -100, 0),
        // the first move is at centre x + 60 and the last at centre x - 100, giving a 200 px
        // leftward swipe.
        for (int i = 1; i <= 5; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x + dx + (dx2 - dx) * i / 5, y + dy + (dy2 - dy) * i / 5, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx2, y + dy2, 0));
    }

    private void tap() {
        long t = SystemClock.uptimeMillis();
        // 40 px below the centre, which the tests treat as inside the dial. Two calls in a row
        // form the double tap in doubleTapAndRefreshReturnToToday.
        float x = clockCentre()[0], y = clockCentre()[1] + 40;
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void menuRow(int id) {
        main.findViewById(R.id.header_right_settings).performClick();
        // The menu is a popup window, so the row is found in the application's latest popup rather
        // than in the activity's views.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    private String dateLine(Calendar day) {
        // Locale.US fixes the English weekday and month names, so this line can be compared with
        // the text in nextDate.
        return new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(day.getTime());
    }

    @Test
    public void launchShowsTheFixSunriseSunsetAndArcs() throws Exception {
        open();
        HoraCalculator expected = calculatorFor(DateCache.getInstance(app).getToday(), LAT, LON);
        // The screen must show the same formatted times as a calculator built independently for
        // today at the fix.
        assertEquals(expected.formatSunrise(), text(R.id.sunrise));
        assertEquals(expected.formatSunset(), text(R.id.sunset));
        assertEquals("Sunrise", text(R.id.sunriseTitle));
        // An empty nextDate marks that today is shown.
        assertEquals("", text(R.id.nextDate));
        // first run: Raahu day on by default, so the day arc and the Raahu arc
        assertEquals(1, prefs().getInt("Raahu Kaala Day", 0));
        assertEquals(2, overlays(main));
        assertTrue(main.getWindow().getDecorView().findViewById(R.id.header_middle).isShown());
    }

    @Test
    public void firstRunWipesThePreferencesOnceAndAsksForLocation() throws Exception {
        assertTrue(app instanceof HoracalApplication);
        prefs().edit().putInt("Ravi", 1).commit();
        main = (Horacal) launch().get();
        // A value set before the first launch is cleared, and HORACAL_FIRST is written as 0; the
        // default of 1 makes a missing key fail the check.
        assertEquals(0, prefs().getInt("Ravi", 0));
        assertEquals(0, prefs().getInt("HORACAL_FIRST", 1));
        // 123 is the request code the screen uses when it asks for location.
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);

        prefs().edit().putInt("Ravi", 1).commit();
        launch();
        // The value set after the first run survives a second launch, so the wipe happens only
        // once.
        assertEquals(1, prefs().getInt("Ravi", 0));
    }

    @Test
    public void everySwitchedOnPlanetAndMomentGetsAnArc() throws Exception {
        open();
        SharedPreferences.Editor edit = prefs().edit();
        for (String moment : new String[] { "Raahu Kaala", "Gulika Kaala", "Yamagandam" }) {
            edit.putInt(moment + " Day", 1).putInt(moment + " Night", 1);
        }
        edit.putInt("Ravi", 1).commit();
        // header_right makes the screen read the preferences again and redraw the dial.
        main.findViewById(R.id.header_right).performClick();

        Calendar today = DateCache.getInstance(app).getToday();
        HoraCalculator hc = calculatorFor(today, LAT, LON);
        int raviHoras = 0;
        for (int i = 0; i < 24; i++) {
            if (hc.getHoraName(today.get(Calendar.DAY_OF_WEEK) - 1, i).equals("Ravi")) raviHoras++;
        }
        // One day arc, six moment arcs (three moments, each day and night) and one per Ravi hora
        // among today's 24. For example, if Ravi rules 3 horas, the dial has 10 arcs.
        assertEquals(1 + 6 + raviHoras, overlays(main));
    }

    @Test
    public void raahuCountdownRunsWhileRaahuDayIsOnAndNightOff() throws Exception {
        // Puts the local time between 7 and 8 in the morning at the fix.
        placeAt(7);
        main = (Horacal) launch().get();
        idle();
        assertTrue(text(R.id.raahu), text(R.id.raahu).matches("Raahu Kaala (starts|ends) in \\d+:\\d\\d:\\d\\d"));

        // With the night toggle also on, the countdown text is expected to be blank after the
        // refresh.
        prefs().edit().putInt("Raahu Kaala Night", 1).commit();
        main.findViewById(R.id.header_right).performClick();
        idle();
        assertEquals("", text(R.id.raahu));
    }

    @Test
    public void raahuCountdownCountsFromItsStartAndARestartLeavesOneToStop() throws Exception {
        placeAt(7);
        main = (Horacal) launch().get();
        HoraCalculator hc = shownCalculator(main);
        TextView countdown = new TextView(main);
        RaahuKaalaTimer timer = new RaahuKaalaTimer(main, hc, countdown);
        // now is read after this pause and before the countdown starts, so it is earlier than any
        // time the timer measures from.
        Thread.sleep(1500);
        long now = System.currentTimeMillis();
        timer.startBeginCountdown();
        // A second start before idling; stopCountdown is later called once and must still leave
        // the text empty.
        timer.startBeginCountdown();
        shadowOf(Looper.getMainLooper()).idle();
        long start = hc.getRahuDayStart().getTimeInMillis();
        // The time to the day Raahu start if it is still ahead, or to its end otherwise. For
        // example, a start 30 minutes after now gives 1,800,000 ms.
        long left = (start > now ? start : hc.getRahuDayEnd().getTimeInMillis()) - now;
        // Keeps the text after the last space and splits h:mm:ss. For example, "0:29:59" gives
        // 1799 seconds, which must not exceed left / 1000.
        String[] hms = countdown.getText().toString().replaceAll(".* ", "").split(":");
        long seconds = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        assertTrue(countdown.getText() + " with " + left + " ms left", seconds <= left / 1000);

        timer.stopCountdown();
        idle();
        assertEquals("", countdown.getText().toString());
    }

    @Test
    public void aLocationUpdateAfterTheFixIsTheLocationGiven() throws Exception {
        grantLocation();
        setFix(LAT, LON);
        LocationService helper = new LocationService(app);
        helper.requestLocation();
        Location moved = new Location(LocationManager.NETWORK_PROVIDER);
        moved.setLatitude(28.61);
        moved.setLongitude(77.21);
        // A simulated update after the initial fix must replace it; a delta of 0 requires the
        // exact values.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        idle();
        assertEquals(28.61, helper.getLatitude(), 0);
        assertEquals(77.21, helper.getLongitude(), 0);
    }

    @Test
    public void noPermissionBlanksTheSunTitlesAndSaysSo() throws Exception {
        // No permission is granted here, so the screen has no location.
        main = (Horacal) launch().get();
        assertEquals("", text(R.id.sunriseTitle));
        assertEquals("", text(R.id.sunsetTitle));
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providersOffAskToOpenTheLocationSettings() throws Exception {
        grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off and permission granted; the screen is expected to show a toast and a
        // dialog leading to the system location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main = (Horacal) launch().get();
        assertEquals("", text(R.id.sunriseTitle));
        assertTrue(ShadowToast.showedToast("No location provider is on"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location settings", shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsOnWithoutFixSaysTheLocationIsComing() throws Exception {
        grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on but no last-known fix is set, so only the waiting toast is expected.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = (Horacal) launch().get();
        assertEquals("", text(R.id.sunriseTitle));
        assertEquals("Getting your location…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flingsShowTheNextAndPreviousDay() throws Exception {
        open();
        Calendar today = DateCache.getInstance(app).getToday();
        String todaySunrise = text(R.id.sunrise);

        // A leftward swipe shows the next day. FUTURE_DATE is read with a default of -1, so a
        // missing key fails the check just as a wrong value does.
        drag(100, 0, -100, 0);
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(dateLine(tomorrow), text(R.id.nextDate));
        assertEquals(calculatorFor(tomorrow, LAT, LON).formatSunrise(), text(R.id.sunrise));
        assertEquals(1, prefs().getInt("FUTURE_DATE", -1));
        // The Raahu countdown is blank while another day is shown.
        assertEquals("", text(R.id.raahu));

        // A rightward swipe goes back one day, first to today and then to yesterday.
        drag(-100, 0, 100, 0);
        assertEquals("", text(R.id.nextDate));
        assertEquals(todaySunrise, text(R.id.sunrise));
        assertEquals(0, prefs().getInt("FUTURE_DATE", -1));

        drag(-100, 0, 100, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(dateLine(yesterday), text(R.id.nextDate));
    }

    @Test
    public void doubleTapAndRefreshReturnToToday() throws Exception {
        open();
        drag(100, 0, -100, 0);
        assertFalse(text(R.id.nextDate).isEmpty());
        // Two quick taps on the dial return to today from a swiped day.
        tap();
        tap();
        assertEquals("", text(R.id.nextDate));
        assertEquals(0, prefs().getInt("FUTURE_DATE", -1));

        drag(100, 0, -100, 0);
        idle();
        assertFalse(text(R.id.nextDate).isEmpty());
        // The refresh in the header also resets to today.
        main.findViewById(R.id.header_right).performClick();
        assertEquals("", text(R.id.nextDate));
        assertEquals(0, prefs().getInt("FUTURE_DATE", -1));
    }

    @Test
    public void tapInsideTheDialListsTheMoments() throws Exception {
        open();
        // Raahu day is already on from the first run, so the list holds Raahu day and Gulika
        // night, plus a third row for the current period.
        prefs().edit().putInt("Gulika Kaala Night", 1).commit();
        main.findViewById(R.id.header_right).performClick();
        tap();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Moments", shadowOf(dialog).getTitle());
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(3, rows.getCount());
        HoraCalculator hc = shownCalculator(main);
        View raahu = rows.getView(0, null, dialog.getListView());
        assertEquals("Raahu Kaala", ((TextView) raahu.findViewById(R.id.momentList_momentName)).getText().toString());
        // Each moment row shows its start and end joined by " - ".
        assertEquals(hc.formatRahuDayStart() + " - " + hc.formatRahuDayEnd(), ((TextView) raahu.findViewById(R.id.momentList_momentTime)).getText().toString());
        View gulika = rows.getView(1, null, dialog.getListView());
        assertEquals(hc.formatGulikaNightStart() + " - " + hc.formatGulikaNightEnd(), ((TextView) gulika.findViewById(R.id.momentList_momentTime)).getText().toString());
        String current = ((TextView) rows.getView(2, null, dialog.getListView()).findViewById(R.id.momentList_momentName)).getText().toString();
        // The third row is the current period heading and the CURRENT_HORA value on a second line.
        assertEquals("Current planetary period\n" + prefs().getString("CURRENT_HORA", "?"), current);
    }

    @Test
    public void tapOnAChosenDayWithNoMomentsAsksToSelectThem() throws Exception {
        open();
        // With Raahu day off, the swipe to the next day leaves no moment switched on, so a tap
        // only brings the toast.
        prefs().edit().putInt("Raahu Kaala Day", 0).commit();
        drag(100, 0, -100, 0);
        idle();
        tap();
        idle();
        assertEquals("Select moments in the settings first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downwardFlingAndMenuRowListTheSwitchedOnPlanetsHours() throws Exception {
        open();
        // A downward swipe with no planet switched on brings a toast instead of opening the list.
        drag(0, -100, 0, 100);
        assertEquals("Select planets in the settings first", ShadowToast.getTextOfLatestToast());

        prefs().edit().putInt("Ravi", 1).putInt("Shani", 1).commit();
        main.findViewById(R.id.header_right).performClick();
        drag(0, -100, 0, 100);
        // With Ravi and Shani on, the same swipe starts HoraPeriods; its intent is reused below to
        // build that screen.
        Intent hours = shadowOf(app).getNextStartedActivity();
        assertEquals(HoraPeriods.class.getName(), hours.getComponent().getClassName());

        menuRow(R.id.planetary_hours);
        assertEquals(HoraPeriods.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        HoraPeriods screen = org.robolectric.Robolectric.buildActivity(HoraPeriods.class, hours).setup().get();
        ListAdapter rows = screen.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        Calendar today = DateCache.getInstance(app).getToday();
        HoraCalculator hc = calculatorFor(today, LAT, LON);
        int weekday = today.get(Calendar.DAY_OF_WEEK) - 1;
        ArrayList<String> names = new ArrayList<String>();
        // Collects Ravi and Shani in the order they first appear among today's 24 horas, which is
        // the row order the screen is expected to use.
        for (int i = 0; i < 24; i++) {
            String name = hc.getHoraName(weekday, i);
            if (!names.contains(name) && (name.equals("Ravi") || name.equals("Shani"))) names.add(name);
        }
        int raviTimes = 0;
        // Counts every hora of the first-listed planet. HoraPeriodListAdapter writes one line per
        // map that holds the name, so the time text has that many lines.
        for (int i = 0; i < 24; i++) if (hc.getHoraName(weekday, i).equals(names.get(0))) raviTimes++;
        View first = rows.getView(0, null, screen.getListView());
        assertEquals(names.get(0), ((TextView) first.findViewById(R.id.horaList_horaName)).getText().toString());
        assertEquals(raviTimes, ((TextView) first.findViewById(R.id.horaList_horaTime_1)).getText().toString().split("\n").length);

        // a planet with no hours listed
        hours.putExtra("HORA_PERIODS", new ArrayList<HashMap<String, String>>());
        screen = org.robolectric.Robolectric.buildActivity(HoraPeriods.class, hours).setup().get();
        first = screen.getListView().getAdapter().getView(0, null, screen.getListView());
        assertEquals(names.get(0), ((TextView) first.findViewById(R.id.horaList_horaName)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.horaList_horaTime_1)).getText().toString());
    }

    @Test
    public void menuDateRowShowsThePickedDay() throws Exception {
        open();
        menuRow(R.id.event);
        // The picker is a dialog fragment found by its tag, so the test can move its date and
        // press the positive button.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertNotNull(picker);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        Calendar day = DateCache.getInstance(app).getToday();
        day.add(Calendar.DAY_OF_YEAR, 10);
        // Ten days ahead; the screen must show that day's date line and the sunset a separate
        // calculator gives for it.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dateLine(day), text(R.id.nextDate));
        assertEquals(calculatorFor(day, LAT, LON).formatSunset(), text(R.id.sunset));

        menuRow(R.id.event);
        dialog = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The reopened picker is confirmed unchanged, and the test expects today again, with
        // FUTURE_DATE back to 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(R.id.nextDate));
        assertEquals(0, prefs().getInt("FUTURE_DATE", -1));
    }

    @Test
    public void menuSettingsRowOpensSettings() throws Exception {
        open();
        menuRow(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening settings also finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinFiveSecondsExits() throws Exception {
        open();
        // Thirty seconds of looper time lets the screen register for location updates before back
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The first back only shows a toast and keeps the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The second press comes with no clock advance. It finishes the activity and removes every
        // location listener.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
