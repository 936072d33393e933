/*
 * Finds the app's single launcher activity and starts it the way a launcher does. StartApp also
 * uses this path. The test then checks what the started screen shows: notification channels, the
 * hosted fragment, mic image, buttons, the gain and volume bars, ad view and settings menu item.
 */
package com.seldalio.soundamplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Job 1: the app starts from the manifest's launcher intent and shows the amplifier screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, set up and shown. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so launcher activities of other packages are
        // not counted.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Zero or several matches fail here, before any activity is built.
        assertEquals(1, found.size());
        // Passing the launch intent gives the activity the same intent a launcher would. setup()
        // takes it through create, start and resume and makes it visible.
        return Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup();
    }

    @Test
    public void launcherShowsAmplifierScreen() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) launch().get();

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Both channels must exist right after launch, so they are created during startup and not
        // on first use.
        assertNotNull(nm.getNotificationChannel("channel1"));
        assertNotNull(nm.getNotificationChannel("channel2"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AmplifierFragment);
        ImageButton mic = activity.findViewById(R.id.micImage);
        assertEquals(R.drawable.mic_off_image, org.robolectric.Shadows.shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.record_button));
        assertNotNull(activity.findViewById(R.id.record_list_button));
        SeekBar gain = activity.findViewById(R.id.mic_gain_seekBar);
        // The gain bar starts at 26 of 32.
        assertEquals(32, gain.getMax());
        assertEquals(26, gain.getProgress());
        CheckBox check = activity.findViewById(R.id.mic_checkBox);
        // The checked box is expected together with a disabled gain bar.
        assertTrue(check.isChecked());
        assertFalse(gain.isEnabled());
        AudioManager am = activity.getSystemService(AudioManager.class);
        SeekBar volume = activity.findViewById(R.id.volume_seekbar);
        // The volume bar mirrors the music stream, taking both its range and its position from
        // AudioManager.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
        assertNotNull(activity.findViewById(R.id.adView));
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // The settings item must be in the action bar's menu after setup, so the menu is inflated
        // during launch.
        assertNotNull(bar.getMenu().findItem(R.id.id_settings));
    }
}
