/*
 * Screen that previews a chosen video and extracts its audio into an MP3 under the public
 * Music/AudioConverted folder. onCreate reads the Song passed in, wires the back and check buttons
 * and sizes the preview; the check button asks for an output name and starts ConvertTask with it.
 * ConvertTask creates the folder and shows the progress bar on the UI thread, then converts and
 * registers the file with MediaStore in the background and caches the new entry in the
 * DataHolderNew maps. On success a non-cancelable dialog appears only while the activity is
 * started, and dismissing it finishes the activity; on failure a toast appears instead.
 */
package com.ixvodex.media.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.util.Logger;
import app.util.ScreenUtils;
import app.theme.WallpaperActivity;
import app.media.core.convert.AudioConverter;
import app.playlist.Song;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.PlaybackCallbacks;
import com.ixvodex.media.view.VideoViewConverter;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the Song being converted, which both the preview callback and ConvertTask read.
 */
public class VideoConverter extends WallpaperActivity {

    private VideoViewConverter videoView;
    private Song song;
    /**
     * Made visible in ConvertTask.onPreExecute and hidden again in onPostExecute whatever the
     * result.
     */
    private ProgressBar progressBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags keep the display on and hide the status bar while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_converter);
        App appH = (App) app;
        // The caller passes a Song under the "videoItem" extra; when it is null the screen
        // navigates back, and the return skips all the view setup below.
        song = (Song) getIntent().getExtras().get("videoItem");
        if (song == null) {
            onBackPressed();
            return;
        }
        progressBar = findViewById(R.id.activity_video_converter_pb);

        ((ImageView) findViewById(R.id.activity_video_converter_actionbar_ivBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((ImageView) findViewById(R.id.activity_video_converter_actionbar_ivCheck)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check button only opens a naming dialog; conversion starts from its OK
                // button, and Cancel just closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Output Audio File Name");

// Set up the input
                final EditText nameInput = new EditText(activity);
// Plain text input
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                try {
                    // The default name is the display name up to its first dot, so "clip.mp4"
                    // gives "clip" and "my.clip.mp4" gives "my".
                    nameInput.setText(song.getDisplayName().split("\\.")[0]);
                } catch (Exception e) {
                    // If reading or splitting the display name throws, a time-based name such as
                    // "audio_" plus the current milliseconds is used instead.
                    nameInput.setText("audio_" + System.currentTimeMillis());
                }
                builder.setView(nameInput);

// Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the task's first parameter without an extension,
                        // because doInBackground appends ".mp3" itself.
                        new ConvertTask(VideoConverter.this).execute(nameInput.getText().toString());
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        videoView = findViewById(R.id.activity_video_converter_vvConverter);
        videoView.getLayoutParams().width = ScreenUtils.screenWidth;
        // The preview is sized to 16:9 from the screen width using integer division, so a width of
        // 1080 gives a height of 9720 / 16 = 607.
        videoView.getLayoutParams().height = ScreenUtils.screenWidth * 9 / 16;
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.showController(true);
            }
        });

        videoView.setVideoViewExtListener(new PlaybackCallbacks() {
            @Override
            public void onPlay() {
                // Each time the view reports onPlay, it is handed the song to show.
                videoView.setVideoItem(song);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onNext() {

            }
        });
        ((TextView) findViewById(R.id.activity_video_converter_actionbar_tvTitle)).setTypeface(BaseTypeface.getInstance().getMedium());
    }

    /**
     * Inner task: besides converterRef, it reads the activity's song, content resolver,
     * progressBar and started flag directly. It returns true only when conversion, the MediaStore
     * insert and the cache update all finish without an exception.
     */
    class ConvertTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<VideoConverter> converterRef;

        public ConvertTask(VideoConverter converter) {
            converterRef = new WeakReference<>(converter);
        }

        @Override
        protected Boolean doInBackground(String... voids) {
            try {
                // This is the name the user typed, without an extension.
                String fileName = voids[0];
                File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted/" + fileName + ".mp3");
                // Existence is checked once. If "clip.mp3" is already there, the name becomes
                // "clip_" plus the current milliseconds, and every later path uses this updated
                // params[0].
                if (destDir.exists()) {
                    voids[0] = fileName + "_" + System.currentTimeMillis();
                }
                // Reads from the song's data path and writes to the final .mp3 path. Any exception
                // here skips the MediaStore insert and ends the task with false.
                AudioConverter.convert(
                        song.getData(),
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted/" + voids[0] + ".mp3",
                        -1, -1, true, false);

                // Registers the new file with MediaStore. Its title and display name come from the
                // final name, and its duration, album and artist are copied from the source song.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted/" + voids[0] + ".mp3");
                values.put(MediaStore.Audio.Media.DISPLAY_NAME,
                        voids[0] + ".mp3");
                values.put(MediaStore.Audio.Media.TITLE,
                        voids[0]);
                values.put(MediaStore.Audio.AudioColumns.DURATION, Long.valueOf(song.getDuration()));
                values.put(MediaStore.Audio.AudioColumns.ALBUM, song.getAlbum());
                values.put(MediaStore.Audio.AudioColumns.ARTIST, song.getArtist());
                // The returned uri points at the single row just inserted. It is used both to read
                // that row back and as the stored uri of the cached entry.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);


                String[] queryFields = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.MIME_TYPE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATE_ADDED,
                };
                String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                // Reading the row back picks up the values MediaStore filled in, such as _ID,
                // DATE_ADDED and SIZE.
                Cursor cursor = getContentResolver().query(uri, queryFields, null, null, sortOrder);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Column indexes follow the order of queryFields
                        AudioData audioData = new AudioData();
                        audioData.setId(cursor.getLong(0));
                        audioData.setData(cursor.getString(1));
                        audioData.setUri(uri.toString());
                        audioData.setDateAdd(cursor.getLong(2));
                        audioData.setDisplayName(cursor.getString(3));
                        audioData.setSize(cursor.getInt(4));
                        audioData.setDuration(cursor.getInt(5));
                        audioData.setAlbumId(cursor.getLong(6));
                        audioData.setArtistId(cursor.getLong(7));
                        // Index 9 is MIME_TYPE, stored as the codec. TITLE at index 8 and the
                        // columns after index 9 are not read.
                        audioData.setCodec(cursor.getString(9));
                        // Artist, album and album art are fixed placeholders here, not the values
                        // written into MediaStore above.
                        audioData.setArtist("Unknown");
                        audioData.setAlbum("Unknown");
                        audioData.setAlbumArt("");
                        // The new entry is cached by its MediaStore id.
                        DataHolderNew.listMusicById.put(audioData.getId(), audioData);
                        // The folder key has no trailing slash. The first conversion creates that
                        // folder's list, and later conversions append to it.
                        ArrayList<AudioData> listMusicByFolder = DataHolderNew.listMusicByFolder.get(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted");
                        if (listMusicByFolder != null) {
                            listMusicByFolder.add(audioData);
                        } else {
                            ArrayList audioDataList = new ArrayList<AudioData>();
                            audioDataList.add(audioData);
                            DataHolderNew.listMusicByFolder.put(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted", audioDataList);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
                return true;
            } catch (Exception e) {
                // Every failure in the steps above ends here, so the user sees the "Conversion
                // Failed" toast.
                Logger.error("error convert video to audio: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/AudioConverted/")).mkdirs();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The weak reference lets the task skip all UI work once the activity it was started
            // from is no longer reachable.
            if (converterRef == null || converterRef.get() == null) return;
            VideoConverter converter = converterRef.get();
            if (converter == null) return;
            if (aBoolean) {
                // The success dialog only appears between onStart and onStop. Otherwise success
                // shows nothing, but the progress bar is still hidden below.
                if (started) converter.showSuccessDialog(converter);
            } else {
                Toast.makeText(converter, "Conversion Failed", Toast.LENGTH_SHORT).show();
            }
            // The progress bar is hidden for both outcomes.
            converter.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Shows where the file went. Closing this dialog is the step that finishes the converter
     * activity after a successful conversion.
     */
    private void showSuccessDialog(VideoConverter converter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Successful Conversion");
        builder.setMessage("1. The audio file is saved in the /Music/AudioConverted folder\n" +
                "2. All converted files can be found at " + getString(R.string.video_converted_title) + " in Home Menu");

        // The empty handler is enough, because clicking the button dismisses the dialog, and the
        // dismiss listener below then finishes the activity.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                converter.finish();
            }
        });
        // Back and outside taps cannot close the dialog, so OK is the only way out.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * True between onStart and onStop; onPostExecute checks it before showing a dialog.
     */
    private boolean started = false;

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }
}
