/*
 * Reads and writes the app's default SharedPreferences. Instance methods for string, int and long
 * values are protected and use the Context given to the constructor. The static boolean helpers
 * take a Context on each call. Missing keys read as an empty string, 0, 0 or false, and every
 * write uses apply, which updates memory at once and writes to disk in the background.
 */
package org.brinomex.cocoslib.zalo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Storage {
    protected Context context;
    protected SharedPreferences localPref;

    public Storage(Context context) {
        this.context = context;
        // The preferences handle is resolved once here and shared by every instance getter and
        // setter.
        localPref = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    protected String getString(String key) {
        return localPref.getString(key, "");
    }

    protected void setString(String key, String value) {
        SharedPreferences.Editor editor = localPref.edit();

        editor.putString(key, value);
        editor.apply();
    }

    protected int getInt(String key) {
        // Returns 0 both for a missing key and for a stored 0, so callers cannot tell the two
        // apart.
        return localPref.getInt(key, 0);
    }

    protected void setInt(String key, int value) {
        SharedPreferences.Editor editor = localPref.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    protected long getLong(String key) {
        return localPref.getLong(key, 0);
    }

    protected void setLong(String key, long value) {
        SharedPreferences.Editor editor = localPref.edit();

        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Static, so it works without a Storage instance, against the same default preferences file
     * the instance methods use.
     */
    static public void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    static public boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
