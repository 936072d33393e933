/*
 * Records the default audio source to an AAC file in the SoundRecorder folder of external storage,
 * named after the moment recording starts. onStartCommand creates, configures, prepares and starts
 * a MediaRecorder, and onDestroy stops and releases it through stopRecording. The recorder field
 * is the state the two share, and null there means nothing is recording.
 */
package com.seldalio.ivasoundamplifier;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordService extends Service {

    private static final String TAG = "RecordService";
    private MediaRecorder recorder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAudioRecording();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startAudioRecording() {
        String file_path = new File(Environment.getExternalStorageDirectory(), "SoundRecorder").getAbsolutePath();
        // The stamp is eight date digits, a hyphen and six time digits, so two starts within the
        // same second produce the same file name.
        String FILE_NAME = "soundrec-" + new SimpleDateFormat("yyyyMMdd'-'HHmmss").format(new Date());
        String file_format = ".aac";
        FILE_NAME = file_path + "/" + FILE_NAME + file_format;
        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source before the output format, and the output file and
        // encoder after it, all before prepare; calling them out of this order makes them throw
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setOutputFile(FILE_NAME);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // Nothing can be recorded: free the recorder and stop, so onDestroy finds none.
            recorder.release();
            recorder = null;
            stopSelf();
            return;
        }
        recorder.start();
    }

    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }
}
