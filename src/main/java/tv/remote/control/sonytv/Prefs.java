/*
 * Loads the settings screen from R.xml.prefs. While the screen is in the foreground it watches
 * shared preferences, so an edit of the ipAddress key leaves the ipChanged flag set.
 */
package tv.remote.control.sonytv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen. A changed ipAddress sets ipChanged, which MainActivity's next resume
 * reads to search again.
 */
public class Prefs extends PreferenceActivity {

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener ipListener = (prefs, key) -> {
        if ("ipAddress".equals(key)) {
            // commit() writes synchronously, so the flag is stored before the activity that reads
            // it resumes.
            prefs.edit().putBoolean("ipChanged", true).commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between resume and pause, so edits made while this
        // screen is not showing are not watched.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(ipListener);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(ipListener);
        super.onPause();
    }
}
