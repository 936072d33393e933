/*
 * Shows the settings screen built from root_preferences and restarts MyService when the sample
 * rate, channel or audio format preference changes, so that its onStartCommand reads the settings
 * again. onCreate places a SettingsFragment in the settings container. The fragment attaches one
 * change listener to each of the three list preferences. Each listener calls isServiceRunning and
 * stops and starts the service only when it is already running; a stopped service just picks up
 * the saved value at its next start.
 */
package com.seldalio.ivasoundamplifier;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.seldalio.soundamplifier.Notifications;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsACtivity";
    /**
     * Reused for all three lookups, so after onCreatePreferences it holds the AUDIOFORMAT
     * preference.
     */
    static ListPreference mListPreference;
    /**
     * Set only by the sample-rate listener, to the chosen rate as a number; the channel and format
     * listeners leave it unchanged.
     */
    static int sample_rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // replace rather than add, so a recreated activity ends up with a single SettingsFragment
        // in the container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // One explicit intent for MyService, built once and captured by all three listeners
            // for both stopService and startService.
            final Intent intent = new Intent(getContext(),
                            MyService.class);

            // The keys SAMPLE, CHANNEL and AUDIOFORMAT must exist in root_preferences, because
            // findPreference returns null for an unknown key and the setOnPreferenceChangeListener
            // call on it would then throw.
            mListPreference = getPreferenceManager().findPreference("SAMPLE");

            // The listener runs before the new value is stored, and returning true lets the
            // preference store it under SAMPLE, the key that MyService.LoadSampleRate reads.
            mListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // preference is sample rate now we have to change the new value
                String val = (String) newValue;
                Log.i(TAG, "The sample String value is " + val + " and newValue is " + newValue);
                // A value matching no case changes nothing here but is still stored, because the
                // listener returns true. For "48000", sample_rate becomes 48000 and a running
                // MyService is stopped and started again.
                switch (val) {
                    case "8000":
                        sample_rate = 8000;
                        // The lookup and the restart use the context from
                        // Notifications.getAppContext rather than the fragment's, with the same
                        // intent in both calls.
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);

                        }
                        break;
                    case "16000":
                        sample_rate = 16000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "24000":
                        sample_rate = 24000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "44100":
                        sample_rate = 44100;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        Log.i(TAG, "The sample rate is 44.1Khz change listener");
                        break;
                    case "48000":
                        sample_rate = 48000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "60000":
                        sample_rate = 60000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "96000":
                        sample_rate = 96000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "128000":
                        sample_rate = 128000;
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                }
                return true;
            });
            mListPreference = getPreferenceManager().findPreference("CHANNEL");
            // Mono and Stereo take the same path: a restart of a running MyService so that
            // LoadChannels reads CHANNEL again.
            mListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // preference is channel count, restart the service to apply it
                String val = (String) newValue;
                switch (val) {
                    case "Mono":
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "Stereo":
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;

                }
                return true;
            });

            mListPreference = getPreferenceManager().findPreference("AUDIOFORMAT");
            // All three formats take the same path: a restart of a running MyService so that
            // LoadAudioFormat reads AUDIOFORMAT again.
            mListPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // preference is audio format, restart the service to apply it
                String val = (String) newValue;
                switch (val) {
                    case "8Bit":
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "16Bit":
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                    case "FLOAT":
                        if (isServiceRunning(Notifications.getAppContext(), MyService.class)) {
                            Notifications.getAppContext().stopService(intent);
                            Notifications.getAppContext().startService(intent);
                        }
                        break;
                }
                return true;
            });

        }

    }

    /**
     * Compares each running service's class name with the name of serviceClass and returns false
     * when no entry matches. From Android O, getRunningServices lists only the caller's own
     * services, which still includes MyService.
     */
    public static boolean isServiceRunning(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
