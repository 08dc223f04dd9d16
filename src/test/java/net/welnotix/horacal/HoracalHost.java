package net.welnotix.horacal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.welnotix.horacal.hora.DateCache;
import net.welnotix.horacal.hora.HoraCalculator;
import net.welnotix.horacal.services.LocationStore;
import net.welnotix.horacal.util.HoraScheduler;
import net.welnotix.horacal.util.PrefsStore;

/**
 * The host's part for the tests and the start: a fresh process state, the device's location
 * permission and fix, and the launcher activity that the manifest names.
 */
public abstract class HoracalHost {

    protected Application app;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void freshProcess() throws Exception {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        for (Class<?> singleton : new Class<?>[] { PrefsStore.class, LocationStore.class, DateCache.class, HoraScheduler.class }) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("tz", "Asia/Kolkata")));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
    }

    /** How many arcs the main screen's dial draws. */
    protected int overlays(Activity main) throws Exception {
        java.lang.reflect.Field f = HoraClock.class.getDeclaredField("overlays");
        f.setAccessible(true);
        return ((java.util.List<?>) f.get(main.findViewById(R.id.clock))).size();
    }

    /** The calculator whose day the main screen shows. */
    protected HoraCalculator shownCalculator(Horacal main) throws Exception {
        java.lang.reflect.Field calculator = Horacal.class.getDeclaredField("horaCalculator");
        calculator.setAccessible(true);
        return (HoraCalculator) calculator.get(main);
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected void setFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /**
     * Grants location and sets a zone and a fix on its meridian at the equator where the local time
     * is now from the given hour to the next; returns the fix's longitude.
     */
    protected double placeAt(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = Math.floorMod(hour - utcHour + 11, 24) - 11;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", -offset)));
        grantLocation();
        setFix(0, 15 * offset);
        return 15 * offset;
    }

    /** The place that an earlier run stored, as the main screen stores it through LocationStore. */
    protected void storePlace(double latitude, double longitude) {
        PrefsStore.getInstance(prefs()).putDouble("LATITUDE", latitude);
        PrefsStore.getInstance(prefs()).putDouble("LONGITUDE", longitude);
    }

    /** Starts the activity that the manifest declares MAIN/LAUNCHER, as the launcher does. */
    protected ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the activity that the intent's component names. */
    protected ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
