/*
 * Keeps one process-wide pair of coordinates, loaded from shared preferences on first use and
 * handed back to PrefsStore on each setLocation. getInstance builds it with whichever Context
 * arrives first, and later contexts are ignored.
 */
package net.welnotix.horacal.services;

import android.content.Context;
import android.content.SharedPreferences;

import net.welnotix.horacal.util.PrefsStore;

public class LocationStore {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LocationStore instance;
    private SharedPreferences prefs;
    private PrefsStore settings;
    private double latitude;
    private double longitude;

    /**
     * Starts from the coordinates stored under LATITUDE and LONGITUDE, or 0.0 where none are stored.
     */
    private LocationStore(Context context) {
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        settings = PrefsStore.getInstance(prefs);
        // Stored values are read as raw long bit patterns and turned back into doubles.
        latitude = Double.longBitsToDouble(prefs.getLong("LATITUDE", Double.doubleToLongBits(0)));
        longitude = Double.longBitsToDouble(prefs.getLong("LONGITUDE", Double.doubleToLongBits(0)));
    }

    public static synchronized LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore(context);
        }
        return instance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Updates the cached fields, then passes both values to PrefsStore under the keys the
     * constructor reads.
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        settings.putDouble("LATITUDE", latitude);
        settings.putDouble("LONGITUDE", longitude);
    }
}
