/*
 * Lists the songs that DataHolderNew groups under the Music/AudioConverted folder of external
 * storage, and plays them on tap. onCreate looks up the folder's list once; if it is missing or
 * empty, only the empty view shows and no adapter is set. A tap queues every song in the list by
 * id, starts at the tapped one, and records the folder and song in AppSettings.
 */
package com.ixvodex.media.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.WallpaperActivity;
import app.adapter.AudioFileAdapter;
import app.adapter.AudioFileListener;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class AudioConverted extends WallpaperActivity {
    private App musicApp;
    private TextView emptyView;
    private ArrayList<AudioData> audioList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converted);
        musicApp = app;

        TextView tvTitle = findViewById(R.id.activity_audio_converted_actionbar_tvTitle);
        tvTitle.setTypeface(BaseTypeface.getInstance().getMedium());

        emptyView = findViewById(R.id.activity_audio_converted_tvNoData);

        ImageView back = findViewById(R.id.activity_audio_converted_actionbar_ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The lookup succeeds only if this path matches the key DataHolderNew.listMusicByFolder
        // stores for the folder.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted";
        audioList = DataHolderNew.listMusicByFolder.get(filePath);
        if (audioList != null && audioList.size() != 0) {

            AudioFileAdapter adapter = new AudioFileAdapter(activity, audioList, new AudioFileListener() {
                @Override
                public void onAudioFileClicked(com.ixvodex.media.media.AudioData audioData) {
                    // Builds the queue from the whole folder list; 4 songs with the third tapped
                    // gives 4 ids and start index 2.
                    final int len = audioList.size();
                    final long[] temp = new long[len];
                    for (int i = 0; i < len; i++) {
                        temp[i] = audioList.get(i).getId();
                    }
                    // If opening the queue or saving settings throws, the exception is swallowed
                    // and the tap does nothing.
                    try {
                        PlayerManager.ServiceHolder.getService().openQueue(temp, audioList.indexOf(audioData));
                        AppSettings settings = AppSettings.getInstance(musicApp.database.getSettingDao());
                        settings.setLastFolderId(1);
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted";
                        settings.setFolderPath(filePath);
                        settings.setLastAudioId(audioData.getId());
                    } catch (Exception e) {

                    }
                }
            });
            RecyclerView recyclerView = findViewById(R.id.activity_audio_converted_rcView);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
