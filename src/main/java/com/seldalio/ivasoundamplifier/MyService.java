package com.seldalio.ivasoundamplifier;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.preference.PreferenceManager;

/**
 * Foreground loop service that reads the microphone, applies gain and plays each buffer back.
 */
public class MyService extends Service {

    private static final String TAG = "MyService";
    private volatile boolean isRecording = false;
    private int SAMPLERATE = 44100;
    private int CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;
    private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private Thread recordingThread;
    private AudioRecord mAudioRecord;
    private int bufferSize;
    private static volatile int mGain = 32;
    private AudioTrack at;
    private int read;


    /**
     * mGain is static, so a call on any instance reaches the running service, and volatile so the
     * worker thread picks up the new value at its next buffer.
     */
    public synchronized void setGain(int gain) {
        mGain = gain;

        Log.i(TAG, "The gain value is: " + mGain);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start, e.g. from onTaskRemoved, keeps the running recorder and loop.
        if (isRecording) return START_STICKY;

        // All three settings must be loaded before getMinBufferSize and the AudioRecord
        // constructor, which both depend on them.
        SAMPLERATE = LoadSampleRate();
        CHANNELS = LoadChannels();
        AUDIO_FORMAT = LoadAudioFormat();

        Log.i(TAG, "The SAMPLERATE is " + SAMPLERATE);
        Log.i(TAG, "The CHANNELS is " + CHANNELS);
        Log.i(TAG, "The AUDIO_FORMAT is " + AUDIO_FORMAT);

        //Set the buffer size
        bufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, CHANNELS, AUDIO_FORMAT);
        //Initialize Audio Recorder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the source comes from audioSource; older versions always use MIC.
            mAudioRecord = new AudioRecord(audioSource(), SAMPLERATE, CHANNELS, AUDIO_FORMAT, bufferSize);
        } else {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLERATE, CHANNELS, AUDIO_FORMAT, bufferSize);
        }

        Log.i(TAG, "The Input device is " + audioSource());

        AcousticEchoCanceler aec = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
        NoiseSuppressor ns = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());

        // create returns null when the effect is unsupported, so both checks must pass before
        // enabling it.
        if (aec != null && AcousticEchoCanceler.isAvailable()) {
            aec.setEnabled(true);
            Log.i(TAG, "Acoustic Canceller is available");
        }
        if (ns != null && NoiseSuppressor.isAvailable()) {
            ns.setEnabled(true);
            Log.i(TAG, "Noise Suppressor is available");
        }


        mAudioRecord.startRecording();
        isRecording = true;

        //Thread for reading the recorded buffer and playing it back
        recordingThread = new Thread(this::writeAudioData);
        recordingThread.start();

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again on the new instance and reloads the settings.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starts the service again when the task is removed from recents.
        Intent restartService = new Intent(getApplication(), this.getClass());
        restartService.setPackage(getPackageName());
        startService(restartService);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Clear the flag first so the worker loop stops at its next check. A read after the
        // recorder is released and nulled throws, and the worker's catch ends the thread.
        isRecording = false;
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
        }
        mAudioRecord = null;

        if (recordingThread != null)
            recordingThread.interrupt();
        if (at != null)
            at.release();
        super.onDestroy();

    }


    private void writeAudioData() {
        //Set the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Any exception ends the playback thread silently.
        try {
            short[] inBuffer = new short[bufferSize];

            while (isRecording) {
                // Returns the number of shorts read or a negative error code. It is stored in a
                // field because send plays only that many samples.
                read = mAudioRecord.read(inBuffer, 0, bufferSize);

                //For boosting the gain
                int gain = mGain;
                // Reading mGain once keeps a single gain for the whole buffer even if setGain runs
                // mid-loop. A negative read (an error code) makes the gain loop run zero times.
                if (gain > 0) {
                    adjustMicGain(inBuffer, read, gain);
                }

                //Play the recorded buffer
                send(inBuffer);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds a fresh AudioTrack for every buffer, after releasing the previous one, plays the last
     * read samples and stops it. If the track does not initialise, the service asks to be stopped;
     * its onDestroy then clears isRecording and the worker loop ends.
     */
    private void send(short[] buffer) {
        if (at != null)
            at.release();

        //Calculate the minimum buffer size required for the successful creation
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLERATE, CHANNELS, AUDIO_FORMAT);

        //Create a new audio track
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            at = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AUDIO_FORMAT)
                            .setSampleRate(SAMPLERATE)
                            .setChannelMask(CHANNELS)
                            .build())
                    .setBufferSizeInBytes(minBuffer)
                    .build();
        } else {

            at = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SAMPLERATE,
                    CHANNELS,
                    AUDIO_FORMAT,
                    minBuffer,
                    AudioTrack.MODE_STREAM);
        }

        //Play the buffer if the track was initialized, otherwise shut down
        if (at.getState() == AudioTrack.STATE_INITIALIZED) {
            at.setVolume(0.95f);
            at.play();
            at.write(buffer, 0, read);
            at.stop();
        } else {
            stopSelf();
        }
    }

    /**
     * An unrecognised or missing value leaves SAMPLERATE at its current value, which is 44100 on
     * first use.
     */
    public int LoadSampleRate() {
        //load the preference default
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, true);
        //Get the saved value of preference
        String tempSampleRate = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("SAMPLE", "false");
        switch (tempSampleRate) {
            case "8000":
                SAMPLERATE = 8000;
                break;
            case "16000":
                SAMPLERATE = 16000;
                break;
            case "24000":
                SAMPLERATE = 24000;
                break;
            case "44100":
                SAMPLERATE = 44100;
                Log.i(TAG, "The sample rate is 44.1Khz");
                break;
            case "48000":
                SAMPLERATE = 48000;
                break;
            case "60000":
                SAMPLERATE = 60000;
                break;
            case "96000":
                SAMPLERATE = 96000;
                break;
            case "128000":
                SAMPLERATE = 128000;
                break;
        }

        return SAMPLERATE;
    }

    public int LoadChannels() {
        //load the preference default
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        //Get the saved value of preference
        String tempChannels = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("CHANNEL", "false");
        if ("Mono".equals(tempChannels))
            CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;
        else if ("Stereo".equals(tempChannels))
            CHANNELS = AudioFormat.CHANNEL_OUT_STEREO;
        return CHANNELS;
    }

    public int LoadAudioFormat() {
        //load the preference default
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        //Get the saved value of preference
        String tempAudioFormat = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("AUDIOFORMAT", "false");
        // An unrecognised or missing value keeps the current AUDIO_FORMAT.
        switch (tempAudioFormat) {
            case "8Bit":
                AUDIO_FORMAT = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case "16Bit":
                AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case "FLOAT":
                AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }
        return AUDIO_FORMAT;
    }

    //Choose the recording source based on the connected input devices
    private int audioSource() {
        // The first matching input device in the list decides. If neither Bluetooth SCO nor wired
        // headphones are present, VOICE_PERFORMANCE is used.
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return MediaRecorder.AudioSource.VOICE_PERFORMANCE;
            } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return MediaRecorder.AudioSource.VOICE_CALL;
            }
        }
        return MediaRecorder.AudioSource.VOICE_PERFORMANCE;
    }

    /**
     * Multiplies the first size samples by gain and clamps the result to the 16-bit range. gain
     * must be above zero because it is a divisor; the caller checks this. With gain 32 the limit
     * is 32767 / 32 = 1023, so 1000 becomes 32000 and 1024 and 2000 become 32767.
     */
    public void adjustMicGain(short[] out, int size, int gain) {

        for (int i = 0; i < size; ++i) {
            if (out[i] > 32767 / gain) {
                out[i] = 32767;
            } else if (out[i] < -(32768 / gain)) {
                out[i] = -32767;
            } else {
                out[i] = (short) (out[i] * gain);
            }
        }
    }
}
