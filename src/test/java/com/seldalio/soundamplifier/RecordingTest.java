/*
 * Robolectric tests of the recorder button and the recordings list on the screen from
 * StartTest.launch(). The record test follows one intent from the tap into a RecordService built
 * from it, checks the MediaRecorder the service sets up and releases, and then checks the stop
 * tap. The permission test grants only the microphone. The list test writes files into the
 * SoundRecorder folder, gives one of them fake duration metadata and opens RecordFilesList from
 * the intent the list button starts.
 */
package com.seldalio.soundamplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.ivasoundamplifier.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 8 and 9: recording through RecordService, and the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same folder under external storage that RecordService writes into and RecordFilesList
     * reads.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "SoundRecorder");

    private Activity launchGranted() throws Exception {
        // Both grants are needed, since recording and the list ask for storage as well as the
        // microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return StartTest.launch().get();
    }

    @Test
    public void recordButtonRecordsToSoundRecorderAndStops() throws Exception {
        Activity activity = launchGranted();
        Button record = activity.findViewById(R.id.record_button);
        record.performClick();

        // The tap itself creates the folder, before any service runs.
        assertTrue(folder.isDirectory());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The recorder's notification uses id 2 on the recorder channel, and a tap on it opens the
        // amplifier screen.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("channel2", n.getChannelId());
        assertEquals(AmplifierActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // While recording, the button turns red, reads as a stop button, and the recorder timer
        // shows.
        assertEquals(activity.getColor(R.color.red), ((ColorDrawable) record.getBackground()).getColor());
        assertEquals(activity.getString(R.string.stop_recording), record.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_recorder).getVisibility());

        // The service is built from the exact intent the tap started and is given one start
        // command.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        // The private recorder field is shadowed to read the state, format, encoder and path the
        // service gave it.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // The file is named soundrec- plus eight digits, a dash and six digits, ending in .aac,
        // inside the folder; the failure message shows the actual path.
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().matches(
                folder.getAbsolutePath() + "/soundrec-\\d{8}-\\d{6}\\.aac"));
        // Destroying the service must release the recorder.
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // The second tap is the stop: it stops RecordService, turns the button blue with the start
        // text and cancels notification 2.
        record.performClick();
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getColor(R.color.blue), ((ColorDrawable) record.getBackground()).getColor());
        assertEquals(activity.getString(R.string.start_recording), record.getText().toString());
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void withoutStoragePermissionRecordAndListAskAndWarn() throws Exception {
        // Only the microphone is granted, so storage is what both buttons lack.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = StartTest.launch().get();
        // Each button in turn must ask for storage, show the toast and show the brown warning.
        for (int button : new int[]{R.id.record_button, R.id.record_list_button}) {
            activity.findViewById(button).performClick();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals("You don't have storage permission", ShadowToast.getTextOfLatestToast());
            TextView warning = activity.findViewById(R.id.dis_message);
            assertEquals(View.VISIBLE, warning.getVisibility());
            assertEquals(activity.getColor(R.color.saddleBrown), ((ColorDrawable) warning.getBackground()).getColor());
        }
        // Neither button starts RecordService.
        assertNull(shadowOf(app).getNextStartedService());
        // Only the permission prompts were opened, not the list.
        Intent opened;
        // The loop drains the queue of started activities and checks the action of each one.
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", opened.getAction());
        }
    }

    @Test
    public void listButtonShowsOneRowPerRecording() throws Exception {
        // mkdirs must succeed, so the folder must not exist when the test starts.
        assertTrue(folder.mkdirs());
        // The files hold only zero bytes; only their names, lengths and the fake metadata matter.
        File first = write("soundrec-20261201-101500.aac", 2048);
        write("soundrec-20261202-090000.aac", 100);
        // Only the first file gets a duration: 65000 ms is 65 s, which duration() turns into 65 /
        // 60 = 1 and 65 % 60 = 5, shown as 1:05. The second file has none, so its row shows 0:00.
        ShadowMediaMetadataRetriever.addMetadata(first.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        Activity activity = launchGranted();
        activity.findViewById(R.id.record_list_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordFilesList.class.getName(), opened.getComponent().getClassName());

        // The list screen is built from the intent the button started and taken through its full
        // setup.
        Activity list = Robolectric.buildActivity(RecordFilesList.class, opened).setup().get();
        ListView listView = list.findViewById(R.id.record_list);
        ListAdapter adapter = listView.getAdapter();
        // There is one row per file, in name order, so the earlier name is row 0.
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, listView);
        assertEquals("soundrec-20261201-101500.aac", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
        // The expected size text comes from the same platform formatter for 2048 bytes, not from a
        // fixed string.
        assertEquals(android.text.format.Formatter.formatShortFileSize(list, 2048),
                ((TextView) row.findViewById(R.id.track_size)).getText().toString());
        assertEquals("1:05", ((TextView) row.findViewById(R.id.track_duration)).getText().toString());
        View second = adapter.getView(1, null, listView);
        assertEquals("soundrec-20261202-090000.aac", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) second.findViewById(R.id.track_duration)).getText().toString());
    }

    /**
     * Writes a file of the given number of zero bytes into the folder and returns it.
     */
    private File write(String name, int bytes) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }
}
