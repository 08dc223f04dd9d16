/*
 * Robolectric tests that walk the settings screen the way a user does: the main screen is opened
 * for a device fix, its header menu opens SettingsActivity, and rows of the preference list are
 * clicked by key. Each test then checks what the click left behind, whether stored preferences,
 * scheduled alarms, dialogs, started intents or toasts, and in several cases rebuilds the main
 * screen to see that it follows the new setting. The field main is set when settings are opened,
 * and shownCalculator and overlays read it later, so openSettings or openSettingsForTheFix must
 * run first. Alarm checks match request codes, with 9 to 14 standing for the day and night Raahu,
 * Gulika and Yamagandam periods.
 */
package net.welnotix.horacal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.util.NotificationIds;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HoracalHost {

    /**
     * Set only by openSettingsForTheFix; tests read the hora calculator and the clock overlays of
     * this instance.
     */
    private Horacal main;

    /** Opens the settings for a fix in Chennai. */
    private SettingsActivity openSettings() throws Exception {
        grantLocation();
        setFix(13.08, 80.27);
        return openSettingsForTheFix();
    }

    /** Opens the main screen for the device's fix, then the settings through its menu. */
    private SettingsActivity openSettingsForTheFix() throws Exception {
        // The header button opens a popup window, and the settings entry inside it starts
        // SettingsActivity, which is then built from the intent the main screen started.
        main = (Horacal) launch().get();
        main.findViewById(R.id.header_right_settings).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.settings).performClick();
        return (SettingsActivity) Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Clicks the preference's row in the settings list, as a user does. */
    private void click(Activity settings, String key) {
        // Idling first lets the preference fragment build its list before the rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // The extra second of idling lets dialogs, started activities and delayed work
                // that the click set off finish before the caller asserts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        // A missing key fails the test at once rather than passing with nothing clicked.
        throw new AssertionError("no preference " + key);
    }

    private Activity follow(Activity from) throws ClassNotFoundException {
        // Builds whatever activity the given one started last; the cast at the call site tells
        // which one is expected.
        return start(shadowOf(from).getNextStartedActivity()).get();
    }

    @Test
    public void timeFormatIsPickedStoredAndFollowed() throws Exception {
        SettingsActivity settings = openSettings();
        // With no format stored the main screen shows 12-hour times.
        assertTrue(((TextView) main.findViewById(R.id.sunrise)).getText().toString().endsWith(" AM"));
        click(settings, "prefTimeFormat");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time format", shadowOf(dialog).getTitle());
        // The dialog must open with the stored choice, 12-hour, checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, prefs().getInt("TIME_FORMAT", -1));

        // Back from settings starts the main screen again, and follow builds that new instance.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Horacal again = (Horacal) follow(settings);
        String sunrise = ((TextView) again.findViewById(R.id.sunrise)).getText().toString();
        // One or two hour digits, minutes, seconds and a trailing space: the 24-hour form with no
        // marker.
        assertTrue(sunrise, sunrise.matches("\\d\\d?:\\d\\d:\\d\\d $"));
        // faceDrawable is private, so reflection is used to compare the clock's face bitmap with
        // the 24-hour face.
        java.lang.reflect.Field face = HoraClock.class.getDeclaredField("faceDrawable");
        face.setAccessible(true);
        BitmapDrawable shown = (BitmapDrawable) face.get(again.findViewById(R.id.clock));
        assertTrue(shown.getBitmap().sameAs(((BitmapDrawable) app.getResources().getDrawable(R.drawable.clock_face_large_24h)).getBitmap()));

        // Reopening the dialog must now check item 1, the value just stored.
        click(settings, "prefTimeFormat");
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    private Set<Integer> scheduledCodes() {
        Set<Integer> codes = new HashSet<Integer>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    @Test
    public void notificationsCheckedScheduleAndUncheckedCancel() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "prefNotification");
        assertTrue(prefs().getBoolean("NOTIFICATION", false));
        Set<Integer> codes = scheduledCodes();
        assertTrue(codes.toString(), codes.contains(NotificationIds.HORA));
        assertTrue(codes.toString(), codes.contains(NotificationIds.DAILY_NOTIFICATION));
        for (int code : codes) {
            // Every alarm must belong to the app: the hora chain, the daily alarm, or one of the
            // six period codes 9 to 14.
            assertTrue(code + " is not a request code of the app", code == NotificationIds.HORA || code == NotificationIds.DAILY_NOTIFICATION || (code >= 9 && code <= 14));
        }
        // the periods still to come today and tonight
        HoraCalculator hc = shownCalculator(main);
        long now = System.currentTimeMillis();
        // Codes 12, 13 and 14 are the night periods; each must be scheduled exactly when its start
        // still lies ahead, and left out once it has passed.
        assertEquals(hc.getRahuNightStart().getTimeInMillis() > now, codes.contains(12));
        assertEquals(hc.getGulikaNightStart().getTime() > now, codes.contains(13));
        assertEquals(hc.getYamagandamNightStart().getTime() > now, codes.contains(14));

        click(settings, "prefNotification");
        assertFalse(prefs().getBoolean("NOTIFICATION", true));
        // Unchecking must cancel every alarm, the period ones included.
        assertTrue(scheduledCodes().toString(), scheduledCodes().isEmpty());
    }

    @Test
    public void notificationsSwitchedOnBeforeSunriseFireWhenTheComingPeriodsStart() throws Exception {
        // placeAt(3) sets up a fix for the before-sunrise case the test name describes, so every
        // day and night period of the shown day is still to come.
        placeAt(3);
        click(openSettingsForTheFix(), "prefNotification");
        HoraCalculator hc = shownCalculator(main);
        // request codes 9 to 14: Raahu, Gulika and Yamagandam by day, then by night
        long[] starts = { hc.getRahuDayStart().getTimeInMillis(), hc.getGulikaDayStart().getTime(), hc.getYamagandamDayStart().getTime(),
                hc.getRahuNightStart().getTimeInMillis(), hc.getGulikaNightStart().getTime(), hc.getYamagandamNightStart().getTime() };
        long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            int code = shadowOf(alarm.operation).getRequestCode();
            if (code < 9 || code > 14) continue;
            assertTrue(code + " has begun", starts[code - 9] > now);
            // Triggers are on the elapsed-realtime clock, so the delay to a start is compared
            // within 5 s; e.g. a start two hours ahead must trigger near elapsed plus 7,200,000
            // ms.
            assertEquals(starts[code - 9] - now, alarm.getTriggerAtMs() - elapsed, 5000);
        }
    }

    @Test
    public void planetsToggleStoresAndTheClockFollows() throws Exception {
        SettingsActivity settings = openSettings();
        // The overlay count before the change is the baseline the rebuilt screen is compared with.
        int arcs = overlays(main);
        click(settings, "prefPlanets");
        Activity planets = follow(settings);
        ListView list = planets.findViewById(android.R.id.list);
        // One row for each of the seven lords, with Ravi first.
        assertEquals(7, list.getAdapter().getCount());
        View ravi = list.getChildAt(0);
        TextView name = ravi.findViewById(R.id.horaList_hora);
        assertEquals("Ravi", name.getText().toString());
        assertEquals(android.graphics.Color.rgb(184, 115, 51), name.getCurrentTextColor());
        ((ToggleButton) ravi.findViewById(R.id.horaList_toggleButton)).performClick();
        // The getInt default differs from the expected value, so the assertion fails if nothing
        // was written.
        assertEquals(1, prefs().getInt("Ravi", 0));

        Horacal again = (Horacal) Robolectric.buildActivity(Horacal.class).setup().get();
        // A fresh main screen reads the stored toggle and draws at least one arc more.
        assertTrue(overlays(again) > arcs);
        ((ToggleButton) ravi.findViewById(R.id.horaList_toggleButton)).performClick();
        assertEquals(0, prefs().getInt("Ravi", 1));
    }

    @Test
    public void momentsToggleStoresAndTheClockFollows() throws Exception {
        SettingsActivity settings = openSettings();
        int arcs = overlays(main);
        click(settings, "prefMoments");
        Activity moments = follow(settings);
        ListView list = moments.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        View raahu = list.getChildAt(0);
        // Raahu's day toggle starts checked.
        assertTrue(((ToggleButton) raahu.findViewById(R.id.momentList_toggleButtonDay)).isChecked());
        View gulika = list.getChildAt(1);
        assertEquals("Gulika Kaala", ((TextView) gulika.findViewById(R.id.momentList_moment)).getText().toString());
        ((ToggleButton) gulika.findViewById(R.id.momentList_toggleButtonNight)).performClick();
        assertEquals(1, prefs().getInt("Gulika Kaala Night", 0));
        ((ToggleButton) raahu.findViewById(R.id.momentList_toggleButtonDay)).performClick();
        assertEquals(0, prefs().getInt("Raahu Kaala Day", 1));

        Horacal again = (Horacal) Robolectric.buildActivity(Horacal.class).setup().get();
        // One period is switched on and another off, so the count of arcs comes back to the
        // baseline.
        assertEquals(arcs, overlays(again));
        // With Raahu's day slot off, the main screen leaves its Raahu text empty.
        assertEquals("", ((TextView) again.findViewById(R.id.raahu)).getText().toString());
    }

    @Test
    public void aboutShowsTheInstalledVersion() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "prefAbout");
        Activity about = follow(settings);
        assertEquals("\n\nVersion 1.0", ((TextView) about.findViewById(R.id.app_version_tv)).getText().toString());
    }

    @Test
    public void rateShareFeedbackAndPagesStartTheirIntents() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "prefRate");
        // Each link row starts a view intent whose data string is the target address.
        assertEquals("market://details?id=net.welnotix.horacal", shadowOf(settings).getNextStartedActivity().getDataString());

        click(settings, "prefShare");
        // Share and feedback start a chooser, so the real intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Horacal", share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, "prefFeedback");
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Version 1.0 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, "prefFB");
        assertEquals("http://social.example/page", shadowOf(settings).getNextStartedActivity().getDataString());
        click(settings, "prefPrivacy");
        assertEquals("http://www.privacy.example:55555/privacy.html", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNothingToHandleThemEachSaysNotFound() throws Exception {
        SettingsActivity settings = openSettings();
        // With activity checking on, intents that nothing resolves fail to start, and each row
        // must answer with its own toast.
        shadowOf(app).checkActivities(true);
        click(settings, "prefRate");
        assertEquals("No app found to open the page", ShadowToast.getTextOfLatestToast());
        click(settings, "prefShare");
        assertEquals("No app found to share with", ShadowToast.getTextOfLatestToast());
        click(settings, "prefFeedback");
        assertEquals("No mail app found", ShadowToast.getTextOfLatestToast());
        // The next two rows show the same text as rate, so the toasts are reset first and each
        // assertion can only pass on that click's own toast.
        ShadowToast.reset();
        click(settings, "prefFB");
        assertEquals("No app found to open the page", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(settings, "prefPrivacy");
        assertEquals("No app found to open the page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTheMainScreen() throws Exception {
        SettingsActivity settings = openSettings();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back explicitly starts the main screen and finishes settings, rather than only
        // finishing.
        assertEquals(Horacal.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
