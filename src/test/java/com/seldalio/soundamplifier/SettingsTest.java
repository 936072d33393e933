/*
 * Robolectric tests of the options menu on the screen from StartTest.launch(), and of the settings
 * screen it opens. select() fires a menu item and returns the intent it started. choose() passes a
 * value through the preference's change listener before storing it, which is the path on which a
 * running MyService gets stopped and started again. The settings test ends by checking that a new
 * MyService reads back the saved choices.
 */
package com.seldalio.soundamplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.seldalio.ivasoundamplifier.MyService;
import com.seldalio.ivasoundamplifier.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

/** Jobs 10 and 11: the settings screen and the options menu's links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fires the item through the options panel and pops the next started activity, which is null
     * if the item started none.
     */
    private static Intent select(Activity activity, int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the list's dialog does with the user's choice. */
    private static void choose(ListPreference preference, String value) {
        // A listener that returns false leaves the stored value unchanged.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void settingsChoicesAreSavedRestartServiceAndReachIt() throws Exception {
        Activity main = StartTest.launch().get();
        Intent opened = select(main, R.id.id_settings);
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The settings screen is built from the intent the menu item started.
        AppCompatActivity settings = (AppCompatActivity) Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        ActionBar bar = settings.getSupportActionBar();
        // The action bar shows the up arrow, the home item is handled, and the screen's parent is
        // the amplifier screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(AmplifierActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());

        // The preference fragment sits in the settings container, and its keys are the ones
        // MyService is checked against below.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference sample = fragment.findPreference("SAMPLE");
        ListPreference format = fragment.findPreference("AUDIOFORMAT");
        // These are the values before any choice is made.
        assertEquals("44100", sample.getValue());
        assertEquals("Stereo", ((ListPreference) fragment.findPreference("CHANNEL")).getValue());
        assertEquals("16Bit", format.getValue());

        // Not running: the choice is only saved.
        choose(sample, "16000");
        // MyService is not reported as running yet, so the first choice stops nothing.
        assertNull(shadowOf(app).getNextStoppedService());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        // With MyService now listed as running, the next choice must stop it and then start it, in
        // that order.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        choose(format, "8Bit");
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A new service is only created, not started, and its loaders return what was saved: 16000
        // from the first choice and 8-bit PCM from the second.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        assertEquals(16000, service.LoadSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, service.LoadAudioFormat());
        // A value the list does not offer keeps the current one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SAMPLE", "12345").commit();
        assertEquals(16000, service.LoadSampleRate());
    }

    @Test
    public void menuLinksGoToOtherApps() throws Exception {
        Activity main = StartTest.launch().get();
        // The Bluetooth item opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, select(main, R.id.bluetooth_connect).getAction());
        Intent privacy = select(main, R.id.privacy_policy);
        // The privacy policy and help items each open their web page with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://privacy.app-docs.example/privacy-policy.html"), privacy.getData());
        Intent help = select(main, R.id.help);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://help.app-docs.example/help.html"), help.getData());
    }
}
