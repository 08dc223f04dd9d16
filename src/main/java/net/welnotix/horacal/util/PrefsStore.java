/*
 * A process-wide wrapper over one SharedPreferences file. Each put method opens an editor, writes
 * one key and commits synchronously before returning. The file is the one passed to the first
 * getInstance call, and later arguments are ignored.
 */
package net.welnotix.horacal.util;

import android.content.SharedPreferences;

public class PrefsStore {
    private static PrefsStore instance;
    private SharedPreferences preferences;

    private PrefsStore(SharedPreferences pref) {
        this.preferences = pref;
    }

    public static synchronized PrefsStore getInstance(SharedPreferences pref) {
        if (instance == null)
            instance = new PrefsStore(pref);
        return instance;
    }

    /**
     * Removes every key in the file, not only the keys written through this class.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stores the double's raw bits as a long. It must be read back with getLong and
     * Double.longBitsToDouble, as HoraScheduler does for LATITUDE and LONGITUDE.
     */
    public void putDouble(final String key, final double value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, Double.doubleToLongBits(value));
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
