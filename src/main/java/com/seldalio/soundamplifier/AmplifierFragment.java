/*
 * Runs the amplifier screen: a mic button that takes audio focus and starts MyService, a record
 * button that starts RecordService, a recordings list button, a gain bar and a media volume bar.
 * Click handlers choose start or stop from micState and recorderState (0 off, 1 on), which
 * startMicRecording, stopMicRecording and onRecord keep in step with the icons, timers and
 * notifications 1 and 2. Running flags, gain and the checkbox are saved in onStop and read back in
 * onCreateView. The audio focus listener stops the mic on focus loss and restarts it on gain.
 */
package com.seldalio.soundamplifier;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.seldalio.ivasoundamplifier.MyService;
import com.seldalio.ivasoundamplifier.RecordService;
import com.seldalio.ivasoundamplifier.SettingsActivity;

import java.io.File;

/**
 * One instance is retained across configuration changes (setRetainInstance in onCreateView), so
 * field values such as micState outlive a rotation while the view and its listeners are rebuilt.
 */
public class AmplifierFragment extends Fragment {

    private ImageButton mImageButton;
    private Button mRecordButton;
    private TextView mTextView;
    private SeekBar mGainBar;
    /**
     * Set in onAttach and used instead of getActivity for preferences, services, permissions and
     * toasts, including inside the listeners and onStop.
     */
    public Activity activity;
    private Chronometer chronometreMic,chronometreRecorder;
    private int micState=0;//micState is to change mic State 0=off , 1=on
    private int recorderState=0;//recorderState is to change recoder State 0=off, 1=on
    /**
     * 1 once RECORD_AUDIO is granted, set in onCreateView or onRequestPermissionsResult; the mic
     * and record buttons refuse to act while it is 0.
     */
    private int permis=0;
    private MyService mService;
    /**
     * Gain level in the gain bar's range 0 to 32, default 26, saved under INTGAIN.
     */
    private int mGain;
    private CheckBox mCheckBox;
    /**
     * This and mIsRecordServiceRunning are 0 or 1, saved under BooleanAmplifier and BooleanRecord;
     * they record what this fragment started, so restoring also asks isServiceRunning whether the
     * service is really up.
     */
    private int isAmplifierServiceRunning=0;
    private int mIsRecordServiceRunning=0;
    /**
     * True keeps the gain bar disabled; it is true on first launch and saved under BOOLEANCHECK.
     */
    private boolean mCheckBoxChecked;
    AudioManager audioManager;
    private SeekBar mVolumeBar;
    /**
     * Filled from STREAM_MUSIC by setVolume; afterwards currentVolume is kept up to date by the
     * volume bar and the key listener rather than re-read from the system.
     */
    private int maxVolume,currentVolume;
    /**
     * Request code for the microphone permission and the id of the rationale dialog; the storage
     * request uses 1 instead.
     */
    private static final int REQUEST_PERMISSIONS = 12345;
    private NotificationManagerCompat mManagerCompat;
    public static final String TAG = "AmplifierFragment";
    /**
     * Set only by a granted focus request and cleared only by a successful abandon; while true,
     * requestAudioFocus makes no system call.
     */
    private boolean mAudioFocusGranted = false;
    /**
     * Assigned in onCreateView; kept after abandonAudioFocus for the next request.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;



    public static AmplifierFragment newInstance() {

        return new AmplifierFragment();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView runs, which reads preferences through it.
        this.activity=activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        MultiDex.install(getContext());
        View v=inflater.inflate(R.layout.fragment_amplifier, container, false);
        // The fragment instance survives activity recreation, so micState, recorderState and the
        // flags keep their values while this method runs again and re-reads the preferences.
        setRetainInstance(true);

        //Restore the previous state of the service before the activity destroyed
        isAmplifierServiceRunning = activity.getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE).getInt("BooleanAmplifier", 0);
        mIsRecordServiceRunning = activity.getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE).getInt("BooleanRecord",0);
        // Defaults are 0, 0 and true, so on first launch both services count as stopped and the
        // gain bar starts disabled.
        mCheckBoxChecked = activity.getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE).getBoolean("BOOLEANCHECK",true);


        Log.i(TAG, "The saved instance state is "+isAmplifierServiceRunning + " and "+ mIsRecordServiceRunning);

        //Initialize the ads
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The initialization callback above is empty, so this ad load does not wait for it.
        mAdView.loadAd(adRequest);



        //Notification manager
        mManagerCompat = NotificationManagerCompat.from(activity);

        //Interface Layout views
        mImageButton = v.findViewById(R.id.micImage);
        mRecordButton = v.findViewById(R.id.record_button);
        Button mRecordList = v.findViewById(R.id.record_list_button);
        mTextView = v.findViewById(R.id.dis_message);
        chronometreMic = v.findViewById(R.id.timer_mic);
        chronometreRecorder=v.findViewById(R.id.timer_recorder);

        //Gain Seek bar Initialiser
        mGainBar = v.findViewById(R.id.mic_gain_seekBar);
        // Gain ranges 0 to 32; the saved INTGAIN value, default 26, becomes the starting position.
        mGainBar.setMax(32);
        mGain =  activity.getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE).getInt("INTGAIN",26);
        mGainBar.setProgress(mGain);
        // Hands the restored gain to a MyService object through setGain, so a gain is set before
        // any slider move.
        mService = new MyService();
        mService.setGain(mGain);

        mCheckBox = v.findViewById(R.id.mic_checkBox);

        //To restore the checkBox state
        if (mCheckBoxChecked){
            mGainBar.setEnabled(false);
            mCheckBox.setChecked(true);
        } else {
            mGainBar.setEnabled(true);
            mCheckBox.setChecked(false);
        }

        //Initialising volume SeekBar
        mVolumeBar = v.findViewById(R.id.volume_seekbar);
        // Must run before setMax and setProgress: it fills audioManager, maxVolume and
        // currentVolume, which both volume listeners also rely on.
        setVolume();
        mVolumeBar.setMax(maxVolume);
        mVolumeBar.setProgress(currentVolume);


        //Permission check
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            permis = 1;

        } else {
            // The rationale case, after an earlier denial: instead of asking again, the activity
            // is asked to show dialog REQUEST_PERMISSIONS and the warning text appears, with
            // permis left at 0.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                activity.showDialog(REQUEST_PERMISSIONS);
                mTextView.setText("You don't have permissions. Open system settings and grant permissions");
                mTextView.setBackgroundColor(getResources().getColor(R.color.saddleBrown));
                mTextView.setVisibility(View.VISIBLE);
                permis = 0;
            } else {
                // Requested through the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult, which sets permis.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQUEST_PERMISSIONS);
            }
        }

        //Check whether Recorder Service is running and if it is running then set the layout for recorder service accordingly
        if (mIsRecordServiceRunning == 1 && (isServiceRunning(activity, RecordService.class))) {
            mRecordButton.setBackgroundColor(getResources().getColor(R.color.red));
            mRecordButton.setText(R.string.stop_recording);
            recorderState = 1;
        }
        //Check whether Amplifier service is running and if it is running then set the layout for Amplifier service accordingly
        if (isAmplifierServiceRunning == 1 && (isServiceRunning(activity, MyService.class))){
            mImageButton.setImageResource(R.drawable.mic_on_image1);

            micState = 1;
            Log.i(TAG, "Service is running");
        } else {
            Log.i(TAG, "Service is not running");
        }


        //StartService Button for initiating Amplifier
        mImageButton.setOnClickListener(view -> {
            // Without microphone permission neither start nor stop runs, whatever micState is;
            // only the warning appears.
            if (permis == 1) {
                // Runs before the state check on every tap; when focus is already held it returns
                // at once, so a stop tap only releases focus further down.
                requestAudioFocus();
                Intent intent = new Intent(getActivity(),MyService.class);

                // Start order: service, notification 1, then startMicRecording, whose micState++
                // takes micState to 1.
                if (micState == 0) {
                    mTextView.setVisibility(View.INVISIBLE);
                    // If focus was refused, nothing starts and micState stays 0, so the next tap
                    // asks for focus again.
                    if(mAudioFocusGranted) {
                        activity.startService(intent);
                        sendChannel1(getView());
                        startMicRecording();
                        // Saved in onStop so a recreated view can show the mic as on.
                        isAmplifierServiceRunning = 1;

                    } else {
                        Toast.makeText(getContext(), "Close other music applications", Toast.LENGTH_SHORT).show();

                    }
                }
                else if (micState == 1){
                    // Stop order: reset the icon and timer, stop the service, release focus.
                    // micState is 0 afterwards.
                    stopMicRecording();
                    activity.stopService(intent);
                    // Clears mAudioFocusGranted only if the system accepts the abandon request.
                    abandonAudioFocus();
                    isAmplifierServiceRunning = 0;

                }
            }
            else {
                Toast.makeText(getContext(), "Grant Microphone Permissions", Toast.LENGTH_SHORT).show();
                mTextView.setText("You don't have permissions. Open system settings and grant permissions");
                mTextView.setBackgroundColor(getResources().getColor(R.color.saddleBrown));
                mTextView.setVisibility(View.VISIBLE);

            }
        });

        //Start Button to initiate recording
        mRecordButton.setOnClickListener(view -> {
            // The permission dialog answers later, so the check below sees the storage permission
            // as it was before this tap's request.
            requestStoragePermission(activity);
            if (permis == 1) {
                // Recording needs both the microphone (permis) and storage permission.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
                    mTextView.setVisibility(View.INVISIBLE);
                    // onRecord(true) increments recorderState to 1, and onRecord(false) resets it
                    // to 0, so taps alternate.
                    if (recorderState == 0) {
                        // Notification 2 is posted before the service starts; onRecord(false)
                        // cancels it again.
                        sendChannel2(getView());
                        onRecord(true);
                        // Saved in onStop so a recreated view shows the stop-recording state.
                        mIsRecordServiceRunning = 1;

                    } else if (recorderState == 1) {
                        onRecord(false);
                        mIsRecordServiceRunning=0;

                    }
                }
                else {
                    Toast.makeText(getContext(), "You don't have storage permission", Toast.LENGTH_SHORT).show();
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText("You don't have storage permissions. Open settings and grant storage permissions");
                    mTextView.setBackgroundColor(getResources().getColor(R.color.saddleBrown));
                }
            }
            else {
                Toast.makeText(getContext(), "Grant Microphone Permissions", Toast.LENGTH_SHORT).show();
                mTextView.setText("You don't have permissions. Open system settings and grant permissions");
                mTextView.setBackgroundColor(getResources().getColor(R.color.saddleBrown));
                mTextView.setVisibility(View.VISIBLE);
            }


        });

        //Start Button to list the recorder list
        mRecordList.setOnClickListener(view -> {
            //Seek for Storage Permission
            requestStoragePermission(getActivity());
            // Only storage permission is needed to open the list; the microphone permission is not
            // checked here.
            if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
                mTextView.setVisibility(View.INVISIBLE);
                startActivity(new Intent(getActivity(), RecordFilesList.class));
            } else {
                Toast.makeText(getContext(), "You don't have storage permission", Toast.LENGTH_SHORT).show();
                mTextView.setText("You don't have storage permissions. Open settings and grant storage permissions");
                mTextView.setBackgroundColor(getResources().getColor(R.color.saddleBrown));
                mTextView.setVisibility(View.VISIBLE);
            }
        });

        //Audio focus listener
        mOnAudioFocusChangeListener = focusChange -> {
            Intent amplifierIntent = new Intent(activity,MyService.class);
            switch (focusChange) {
                // Regaining focus repeats the mic button's start path: service, notification 1,
                // then the on icon and timer.
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i(TAG, "AUDIOFOCUS_GAIN");
                    activity.startService(amplifierIntent);
                    sendChannel1(getView());
                    startMicRecording();
                    isAmplifierServiceRunning = 1;
                    break;
                // Transient gains and the duckable loss are only logged; the amplifier keeps
                // running through a duckable loss.
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                // A transient loss is handled exactly like AUDIOFOCUS_LOSS: the mic stops, the
                // service stops and focus is released.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    stopMicRecording();
                    activity.stopService(amplifierIntent);
                    abandonAudioFocus();
                    isAmplifierServiceRunning = 0;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.e(TAG, "AUDIOFOCUS_LOSS");
                    stopMicRecording();
                    activity.stopService(amplifierIntent);
                    abandonAudioFocus();
                    isAmplifierServiceRunning = 0;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
            }
        };



        mGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change mGain; the setProgress calls made by the code leave it
                // alone.
                if (fromUser) {
                    mGain = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the gain when the finger lifts. Example: dragging to 30 sets mGain to 30
                // during the drag, then release sets the bar to 30 and calls setGain(30); onStop
                // later saves 30 under INTGAIN.
                mGainBar.setProgress(mGain);
                mService = new MyService();
                mService.setGain(mGain);

            }
        });

        // Only the bar's enabled state and the saved flag change; mGain keeps its last value
        // whether the box is checked or not.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                mGainBar.setEnabled(false);
                mCheckBoxChecked = true;
            } else {
                mCheckBoxChecked = false;
                mGainBar.setEnabled(true);

            }
        });

        //Setting up the SeekBar
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag sets the music stream at once (flags 0, so no system volume panel)
                // and moves currentVolume so the volume keys step from the new level.
                if(fromUser){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    currentVolume = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });



        return v;
    }

    //Handles the hardware volume keys
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
            // The root view must be focusable and focused, otherwise its key listener gets no key
            // events.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener((v, keyCode, event) -> {
                // Only the press steps the volume, not the release that follows it.
                if (mVolumeBar != null && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // At the lower bound the key is not consumed and falls through to return
                    // false. Example: at 3, one press sets the bar and stream to 2; the bar
                    // listener ignores this non-user setProgress, hence the explicit
                    // setStreamVolume.
                    if (currentVolume >0){
                        mVolumeBar.setProgress(--currentVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                        Log.i(TAG, "The volume value is: "+ currentVolume + " the key code is: "+ keyCode);
                        return true;
                    }

                }
                else if(mVolumeBar != null && keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Upper bound is maxVolume; for example with a maximum of 15 and current 15
                    // the press is not consumed.
                    if (currentVolume < maxVolume) {
                        mVolumeBar.setProgress(++currentVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                        Log.i(TAG, "The volume value is: "+ currentVolume + " the key code is: "+ keyCode);
                        return true;
                    }

                }
                // Unconsumed keys, including releases and other key codes, go on to the normal
                // handling.
                return false;
            });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request delivers empty results, which count as not granted. The branch below
        // runs for any request code, so any first grant sets permis and hides the warning.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            getActivity();
        } else {
            // Requests with another code or a refusal go to the superclass and show the microphone
            // toast.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Toast.makeText(getContext(), "You dont have Micophone Permission", Toast.LENGTH_LONG).show();
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            mTextView.setVisibility(View.INVISIBLE);
            permis = 1;
        }

        else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            Toast.makeText(getContext(), "Write external storage permission required", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called only because onCreate sets setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment,menu);

    }

    /**
     * Handled items return true; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the Bluetooth case uses this intent, giving it the system Bluetooth settings
        // action.
        Intent intent = new Intent();
        switch(item.getItemId()){
            case R.id.id_settings:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                return true;
            case R.id.bluetooth_connect:
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                return true;
            // The privacy and help items open their web pages in any app that handles ACTION_VIEW
            // for the parsed link.
            case R.id.privacy_policy:
                Uri uriPrivacy = Uri.parse("https://privacy.app-docs.example/privacy-policy.html");
                startActivity(new Intent(Intent.ACTION_VIEW,uriPrivacy));
                return true;
            case R.id.help:
                Uri uriHelp = Uri.parse("https://help.app-docs.example/help.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uriHelp));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

    }


    /**
     * Posts notification 1 on channel channel1; tapping it opens AmplifierActivity and removes the
     * notification (auto cancel). The fixed id means a repeat call replaces it instead of adding
     * another.
     */
    public void sendChannel1(View v) {
        Intent intent = new Intent(getActivity(),AmplifierActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // The two flags are separate bits, so adding them equals OR-ing; together they bring back
        // an existing AmplifierActivity on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT lets a matching PendingIntent with request code 0 take this intent's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification1 = new NotificationCompat.Builder(activity,"channel1")
                .setSmallIcon(R.drawable.mic_notification_image)
                .setContentTitle("Sound Amplifier")
                .setContentText("Tap to open")
                .setColor(getResources().getColor(R.color.red))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .build();

        mManagerCompat.notify(1, notification1);
    }

    /**
     * Posts notification 2 on channel channel2 for the recording; it opens AmplifierActivity when
     * tapped and is cancelled by onRecord(false).
     */
    public void sendChannel2(View v){
        Intent intent = new Intent(getActivity(), AmplifierActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity,0,intent,0);
        Notification notification2 = new NotificationCompat.Builder(activity,"channel2")
                .setSmallIcon(R.drawable.mic_rec_image)
                .setContentTitle("Recording Service")
                .setContentText("Tap to open")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .build();

        // Id 2 must match the cancel(2) in onRecord.
        mManagerCompat.notify(2, notification2);
    }





    /**
     * true creates the SoundRecorder folder under external storage if it is missing, starts
     * RecordService and the recorder timer, and increments recorderState. false stops the service,
     * resets the button, cancels notification 2 and sets recorderState to 0.
     */
    private void onRecord(boolean start){
        if (start){
            //To create sound recorder if it does not exist
            File file = new File(Environment.getExternalStorageDirectory(), "SoundRecorder");
            // Creates only the last folder level, directly under the external storage root.
            if (!file.exists()){
                file.mkdir();
            }
            mRecordButton.setBackgroundColor(getResources().getColor(R.color.red));
            Toast.makeText(getContext(), "Recording Started", Toast.LENGTH_SHORT).show();
            mRecordButton.setText(R.string.stop_recording);
            Intent intent = new Intent(getActivity(), RecordService.class);
            activity.startService(intent);
            startTimerRecorder();
            recorderState++;
        } else {
            Intent intent = new Intent(getActivity(),RecordService.class);
            activity.stopService(intent);
            mRecordButton.setText(R.string.start_recording);
            mRecordButton.setBackgroundColor(getResources().getColor(R.color.blue));
            Toast.makeText(getContext(), "Recording Stopped", Toast.LENGTH_SHORT).show();
            stopTimerRecorder();
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
            recorderState = 0;
        }

    }

    /**
     * micState++ takes micState from 0 to 1 only because the button and focus-gain paths call this
     * with micState at 0.
     */
    private void startMicRecording(){
        mImageButton.setImageResource(R.drawable.mic_on_image1);
        Toast.makeText(getContext(), "Mic is On", Toast.LENGTH_SHORT).show();
        // Shows the mic timer and starts it from zero.
        startTimerMic();
        micState++;

    }

    /**
     * Also called from the focus listener, so the icon, timer and micState end up in the off state
     * whatever stopped the mic.
     */
    public void stopMicRecording(){
        mImageButton.setImageResource(R.drawable.mic_off_image);
        Toast.makeText(activity, "Mic is Off", Toast.LENGTH_SHORT).show();
        stopTimerMic();
        micState = 0;

    }



    /**
     * Holder for the chronometer start and reset steps; every caller creates a new instance, so
     * running and running1 start false and each start call resets and starts its timer.
     */
    public class countTimer extends AppCompatActivity{
        private boolean running;
        private boolean running1;

        public void startChronometreMic(View v){
            if (!running){
                chronometreMic.setBase(SystemClock.elapsedRealtime());
                chronometreMic.start();
                running = true;
            }
        }

        public void stopChronometreMic(View v){
            // Only the base is moved to now, so the timer display reads zero from this moment.
            chronometreMic.setBase(SystemClock.elapsedRealtime());
        }

        public void startChronometreRecorder(View v){
            if (!running1){
                chronometreRecorder.setBase(SystemClock.elapsedRealtime());
                chronometreRecorder.start();
                running1 = true;
            }
        }

        public void stopChronometreRecorder(View v){
            chronometreRecorder.setBase(SystemClock.elapsedRealtime());
        }

    }

    /**
     * The chronometer replaces %s with the elapsed time, so after 65 seconds it reads Time: 01:05.
     */
    private void startTimerMic(){
        chronometreMic.setVisibility(View.VISIBLE);
        new countTimer().startChronometreMic(getView());
        chronometreMic.setFormat("Time: %s");
    }

    private void stopTimerMic(){
        chronometreMic.setVisibility(View.INVISIBLE);
        new countTimer().stopChronometreMic(getView());
    }

    private void startTimerRecorder(){
        chronometreRecorder.setVisibility(View.VISIBLE);
        new countTimer().startChronometreRecorder(getView());
        chronometreRecorder.setFormat("Time: %s");
    }

    private void stopTimerRecorder(){
        chronometreRecorder.setVisibility(View.INVISIBLE);
        new countTimer().stopChronometreRecorder(getView());
    }


    /**
     * Below API 23 storage permission is granted at install, so nothing is asked. Otherwise a
     * missing permission is requested through ActivityCompat with code 1, and the call returns
     * before the user answers.
     */
    public void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            }
        }
    }

    /**
     * Compares fully qualified class names against every service ActivityManager reports; for
     * example RecordService.class matches an entry whose service component has the same getName
     * string.
     */
    public boolean isServiceRunning(Context c, Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceClass.getName().equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }


    /**
     * Asks for long-term focus on STREAM_MUSIC with mOnAudioFocusChangeListener; the return value
     * is the flag, which the mic button reads directly after the call.
     */
    private boolean requestAudioFocus() {
        if (!mAudioFocusGranted) {
            final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            } else {
                Log.e(TAG, ">> FAILED TO GET AUDIO FOCUS <<");
            }
        }
        return mAudioFocusGranted;
    }

    /**
     * On failure the flag stays true, so the next requestAudioFocus makes no system call and
     * reports focus as still held.
     */
    private void abandonAudioFocus() {
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(mOnAudioFocusChangeListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        } else {
            Log.e(TAG, ">> FAILED TO ABANDON AUDIO FOCUS <<");
        }
    }


    //Functions for Volume SeekBar
    private void setVolume(){
        // Called once from onCreateView; the audioManager set here is the one the volume listeners
        // use.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Saves the four values read in onCreateView under the same keys; apply writes in the
     * background, but later reads in this process see the new values.
     */
    @Override
    public void onStop() {
        activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("BooleanAmplifier", isAmplifierServiceRunning).apply();
        activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("BooleanRecord", mIsRecordServiceRunning).apply();
        activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("INTGAIN",mGain).apply();
        activity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("BOOLEANCHECK", mCheckBoxChecked).apply();

        Log.i(TAG, "The ON STOP values is "+ isAmplifierServiceRunning +" and "+ mIsRecordServiceRunning +" and Gain is: "+mGain+" and Check is: "+mCheckBox );

        super.onStop();

    }


}
