/*
 * Robolectric tests that drive the amplifier screen from StartTest.launch(). They grant or
 * withhold the microphone permission, tap buttons and fire focus and seek-bar callbacks, then
 * check the toasts, warning view, mic image, notifications and the MyService intents started and
 * stopped. The gain test also runs MyService itself on a fake microphone source and reads back
 * what it writes through CapturingAudioTrack. tearDown empties that shadow's static lists and the
 * fake source between tests. Service intents are popped from a queue, so each assertServiceStarted
 * or assertServiceStopped consumes one and must follow the order of taps.
 */
package com.seldalio.soundamplifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.ivasoundamplifier.MyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 2 to 7, 12 and 13: the mic button, MyService's amplification, focus, gain, volume, state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmplifierTest.CapturingAudioTrack.class)
public class AmplifierTest {

    /** Captures what MyService writes to its AudioTrack, which Robolectric's own shadow drops. */
    @Implements(AudioTrack.class)
    public static class CapturingAudioTrack extends ShadowAudioTrack {
        /**
         * Each buffer is copied out of the caller's array, so a later reuse of that array cannot
         * change what was captured. The list is filled on the service's recording thread and read
         * by the test thread, which is why it is a copy-on-write list.
         */
        static final List<short[]> written = new CopyOnWriteArrayList<>();
        /**
         * The track each write went to, kept in the same order as written, so index i of both
         * lists describes one write.
         */
        static final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        /**
         * Robolectric injects here the AudioTrack that this shadow stands behind.
         */
        @RealObject AudioTrack track;

        /**
         * Replaces the native short write; returning size tells the caller that every sample was
         * accepted.
         */
        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, off, off + size));
            tracks.add(track);
            return size;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops the fake microphone source so that a later test's AudioRecord does not read this
        // test's samples.
        ShadowAudioRecord.clearSource();
        CapturingAudioTrack.written.clear();
        CapturingAudioTrack.tracks.clear();
    }

    /**
     * The permission is granted before the launch, so the screen already has it when it starts.
     */
    private Activity launchGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return StartTest.launch().get();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Reads the resource id that the mic button's current drawable was created from, which tells
     * the on image from the off image.
     */
    private static int micImage(Activity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.micImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Pops the oldest started-service intent; if none is queued, getComponent throws here instead
     * of an assertion failing.
     */
    private void assertServiceStarted() {
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void assertServiceStopped() {
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Checks that the permission warning is shown, has exactly this text and has the saddle-brown
     * background.
     */
    private static void assertWarning(Activity activity, String text) {
        TextView warning = activity.findViewById(R.id.dis_message);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(text, warning.getText().toString());
        assertEquals(activity.getColor(R.color.saddleBrown), ((ColorDrawable) warning.getBackground()).getColor());
    }

    @Test
    public void withoutMicPermissionButtonsWarnUntilGranted() throws Exception {
        // The screen is launched without the grant, so the fragment must request RECORD_AUDIO
        // itself.
        Activity activity = StartTest.launch().get();
        // The start asks for the microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is kept to answer the prompt twice. The fragment is handed only its low
        // 16 bits, and the activity later gets the full code.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        tap(activity, R.id.micImage);
        assertEquals("Grant Microphone Permissions", ShadowToast.getTextOfLatestToast());
        assertWarning(activity, "You don't have permissions. Open system settings and grant permissions");
        // The record button needs the microphone too, and without it no service is started.
        tap(activity, R.id.record_button);
        assertNull(shadowOf(app).getNextStartedService());
        // A cancelled prompt delivers empty results.
        ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onRequestPermissionsResult(requestCode & 0xffff, new String[0], new int[0]);
        // An empty result is treated as a refusal and brings this second toast.
        assertEquals("You dont have Micophone Permission", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This time the grant goes in through the activity with the full code; it must hide the
        // warning and let the mic button start the service.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dis_message).getVisibility());
        tap(activity, R.id.micImage);
        assertServiceStarted();
    }

    @Test
    public void micButtonStartsAndStopsAmplifier() throws Exception {
        Activity activity = launchGranted();
        tap(activity, R.id.micImage);

        assertServiceStarted();
        // The amplifier posts its notification with id 1, on the amplifier channel.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("channel1", n.getChannelId());
        // Job 13: a tap on the notification opens the amplifier screen.
        assertEquals(AmplifierActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // While the amplifier runs, the button shows the on image and the timer is visible.
        assertEquals(R.drawable.mic_on_image1, micImage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_mic).getVisibility());
        // The focus listener given with the start is kept, to check that stopping abandons that
        // same listener.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A second tap is the stop: the service stops, the image and the timer go back, and the
        // focus is given up.
        tap(activity, R.id.micImage);
        assertServiceStopped();
        assertEquals(R.drawable.mic_off_image, micImage(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timer_mic).getVisibility());
        assertEquals(listener, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());

        // Started again, it still stops when another app takes the focus.
        tap(activity, R.id.micImage);
        assertServiceStarted();
        // The listener is read again from the latest focus request, the one made by the restart.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertServiceStopped();
        assertEquals(R.drawable.mic_off_image, micImage(activity));
    }

    @Test
    public void refusedFocusStartsNothing() throws Exception {
        Activity activity = launchGranted();
        // The shadow answers the next focus request with a failure, so the tap must give up before
        // any service is started.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tap(activity, R.id.micImage);
        assertEquals("Close other music applications", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.mic_off_image, micImage(activity));
    }

    @Test
    public void focusLossStopsAndGainStartsAmplifier() throws Exception {
        Activity activity = launchGranted();
        tap(activity, R.id.micImage);
        assertServiceStarted();
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A transient loss stops the amplifier and a later gain starts it again with the on image,
        // so the screen follows focus both ways; the permanent loss at the end stops it once more.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertServiceStopped();
        assertEquals(R.drawable.mic_off_image, micImage(activity));

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertServiceStarted();
        assertEquals(R.drawable.mic_on_image1, micImage(activity));

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertServiceStopped();
    }

    @Test
    public void gainSetOnBarAmplifiesMicrophoneThroughService() throws Exception {
        Activity activity = launchGranted();
        CheckBox check = activity.findViewById(R.id.mic_checkBox);
        SeekBar gainBar = activity.findViewById(R.id.mic_gain_seekBar);
        // Unchecking the box is what enables the gain bar.
        check.setChecked(false);
        assertTrue(gainBar.isEnabled());
        // A drag is replayed as the three callbacks a user's drag delivers: start, change to 20
        // and stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(gainBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(gainBar);
        drag.onProgressChanged(gainBar, 20, true);
        drag.onStopTrackingTouch(gainBar);
        assertEquals(20, gainBar.getProgress());
        // Checking the box again disables the bar but keeps its progress, and the output below
        // shows that 20 is still applied.
        check.setChecked(true);
        assertFalse(gainBar.isEnabled());

        // The fake samples sit around the clamp. 1000 times 20 is 20000, and 1638 times 20 is
        // 32760, still inside 16 bits. 1639 gives 32780 and must be held at 32767, and -1639 at
        // -32767.
        short[] mic = {1000, -1000, 1638, 1639, -1639, 0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read returns the same six samples at the offset asked for.
                System.arraycopy(mic, 0, data, offset, mic.length);
                return mic.length;
            }
        });
        // Wired headphones make the recorder use the voice-call source.
        ((ShadowAudioManager) shadowOf(app.getSystemService(AudioManager.class))).setInputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        // Robolectric's minimum recorder buffer at 44.1 kHz stereo is no whole number of frames;
        // at 48 kHz, chosen in the settings, it is.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SAMPLE", "48000").commit();
        tap(activity, R.id.micImage);
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the exact intent the tap started and is given one start
        // command with id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // The recorder is read from the private mAudioRecord field to check which source it was
        // opened on.
        android.media.AudioRecord recorder = ReflectionHelpers.getField(service.get(), "mAudioRecord");
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
        // A second start of the running service keeps its recorder and loop.
        service.startCommand(0, 2);
        assertSame(recorder, ReflectionHelpers.getField(service.get(), "mAudioRecord"));

        // Waits up to ten seconds for two buffers, so that at least one track has a successor and
        // can be checked as released.
        long end = System.currentTimeMillis() + 10000;
        while (CapturingAudioTrack.written.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        // Destroying the service ends its loop, and joining the recording thread makes sure every
        // write has finished before the captured arrays are checked.
        service.destroy();
        ((Thread) ReflectionHelpers.getField(service.get(), "recordingThread")).join(10000);
        // The first buffer is the microphone buffer times the bar's gain of 20, with the two
        // overflowing samples clamped.
        assertArrayEquals(new short[]{20000, -20000, 32760, 32767, -32767, 0}, CapturingAudioTrack.written.get(0));
        // Each buffer's track is released once the next one is made.
        List<AudioTrack> tracks = CapturingAudioTrack.tracks;
        for (AudioTrack track : tracks.subList(0, tracks.size() - 1)) assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void adjustMicGainClampsToSixteenBits() {
        // The expected values trace the rule. Each of the first six samples is multiplied by 32,
        // so 1000 becomes 32000 and 1023 becomes 32736. 1024 gives 32768, over the range, and is
        // held at 32767, while -1024 gives exactly -32768 and is kept. -1025 gives -32800 and
        // comes out as -32767. The seventh sample, -2000, lies past the count of six and is left
        // alone.
        short[] samples = {1000, 1023, 1024, 2000, -1024, -1025, -2000};
        new MyService().adjustMicGain(samples, 6, 32);
        assertArrayEquals(new short[]{32000, 32736, 32767, 32767, -32768, -32767, -2000}, samples);
    }

    @Test
    public void volumeBarAndKeysSetMusicVolumeWithinRange() throws Exception {
        Activity activity = launchGranted();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The volume bar works in the music stream's own steps, from 0 to this maximum.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar volume = activity.findViewById(R.id.volume_seekbar);
        // Moving the bar to max minus 1 sets the music stream to the same value.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, max - 1, true);
        assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Keys are sent to the fragment's root view, the first child of the container.
        View screen = ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        // The release of a key steps nothing: one press is one step.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Three up presses from max minus 1 reach max and stop there, and the bar follows the
        // stream.
        for (int i = 0; i < 3; i++) screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, volume.getProgress());
        // max plus 1 down presses starting from max reach zero with one press to spare.
        for (int i = 0; i <= max; i++) screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // At zero, a further down press is not handled, so dispatchKeyEvent returns false and the
        // volume stays at 0.
        assertFalse(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume.getProgress());
    }

    @Test
    public void stateSavedOnStopComesBackAndMicOnlyIfServiceRuns() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The controller is kept so this first screen can be paused and stopped, which is when its
        // state is saved.
        ActivityController<? extends Activity> first = StartTest.launch();
        Activity activity = first.get();
        ((CheckBox) activity.findViewById(R.id.mic_checkBox)).setChecked(false);
        SeekBar gainBar = activity.findViewById(R.id.mic_gain_seekBar);
        // A gain of 7 with the box unchecked is the state the next screen must bring back.
        shadowOf(gainBar).getOnSeekBarChangeListener().onProgressChanged(gainBar, 7, true);
        tap(activity, R.id.micImage);
        // The stop comes after the mic tap, so the saved state was taken while the amplifier was
        // on.
        first.pause().stop();

        // The service is not reported running: the screen comes back with the mic off.
        Activity second = StartTest.launch().get();
        assertFalse(((CheckBox) second.findViewById(R.id.mic_checkBox)).isChecked());
        assertEquals(7, ((SeekBar) second.findViewById(R.id.mic_gain_seekBar)).getProgress());
        assertEquals(R.drawable.mic_off_image, micImage(second));

        // Once ActivityManager reports MyService as running, a new screen shows the mic on.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Activity third = StartTest.launch().get();
        assertEquals(R.drawable.mic_on_image1, micImage(third));
    }
}
