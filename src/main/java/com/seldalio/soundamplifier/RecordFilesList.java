package com.seldalio.soundamplifier;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files in the SoundRecorder folder under external storage, where RecordService writes,
 * one row each. A missing or empty folder shows an empty list.
 */
public class RecordFilesList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_files_list);

        List<Ivaan> ivaanList = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory(), "SoundRecorder").listFiles();
        if (files != null) {
            // The names hold the date and time, so name order is recording order.
            Arrays.sort(files);
            for (File file : files) {
                ivaanList.add(new Ivaan(file.getName(), Formatter.formatShortFileSize(this, file.length()),
                        duration(file), R.drawable.soundtrack_image));
            }
        }
        ListView listView = findViewById(R.id.record_list);
        listView.setAdapter(new Adapter(this, R.layout.row, ivaanList));
    }

    /**
     * The duration as m:ss from the file's media metadata; 0:00 when it can't be read, as for a
     * file still being recorded.
     */
    private static String duration(File file) {
        long seconds = 0;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis != null) {
                seconds = Long.parseLong(millis) / 1000;
            }
        } catch (RuntimeException | IOException e) {
            seconds = 0;
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
