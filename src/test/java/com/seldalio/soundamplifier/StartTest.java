package com.seldalio.soundamplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 1: the app starts from the manifest's launcher intent and shows the amplifier screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsAmplifierScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("channel1"));
        assertNotNull(nm.getNotificationChannel("channel2"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(main, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AmplifierFragment);
        SeekBar gain = activity.findViewById(R.id.mic_gain_seekBar);
        assertEquals(32, gain.getMax());
        assertEquals(26, gain.getProgress());
        CheckBox check = activity.findViewById(R.id.mic_checkBox);
        assertTrue(check.isChecked());
        assertTrue(!gain.isEnabled());
        AudioManager am = app.getSystemService(AudioManager.class);
        SeekBar volume = activity.findViewById(R.id.volume_seekbar);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(activity.getSupportActionBar());
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.id_settings));
    }
}
