/*
 * Shows one track's details and lets the user edit its name, artist and album. onCreate looks the
 * track up by the "id" extra and fills the artwork and fields; the save action runs validation, a
 * confirmation dialog, a JSON write and, when storage permissions allow, a library reload before
 * closeSaved ends the screen. The audio field is shared by all of these steps.
 */
package com.ixvodex.media.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.theme.WallpaperActivity;
import app.playlist.TrackInfo;
import app.concurrent.ArtworkInfo;
import app.concurrent.FileUtils;
import app.concurrent.ImageUtils;
import app.text.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.alnolor.base.view.EditTextExt;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.DataHolderNewListener;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Edit screen for a single track's tags; closes at once when the id matches no loaded track.
 */
public class InformationActivity extends WallpaperActivity {
    private EditTextExt artistEdit, albumEdit, nameEdit;
    private ImageView icon;
    private TextViewExt sizeText, durationText, dateText, pathText, codecText, saveText;
    /**
     * Track being shown; null until onCreate finds it, and every later step assumes it is set.
     */
    private AudioData audio = null;
    /**
     * Kept from the inherited app field so its database can be handed to DataHolderNew.load on
     * save.
     */
    private App musicApp;

    /**
     * Checks the three fields in order and reports only the first empty one with a toast. A save
     * is offered only when at least one field differs from the track's current value; with nothing
     * changed, tapping save does nothing.
     */
    private void save(View view) {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(activity, R.string.information_activity_et_name_null, Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(artistEdit.getText().toString())) {
                Toast.makeText(activity, R.string.information_activity_et_artist_null, Toast.LENGTH_SHORT).show();
            } else {
                if (TextUtils.isEmpty(albumEdit.getText().toString())) {
                    Toast.makeText(activity, R.string.information_activity_et_album_null, Toast.LENGTH_SHORT).show();
                } else {
                    // Exact, case-sensitive comparison, so changing only letter case still counts
                    // as an edit.
                    if (!audio.getDisplayName().equals(nameEdit.getText().toString())
                            || !audio.getArtist().equals(artistEdit.getText().toString())
                            || !audio.getAlbum().equals(albumEdit.getText().toString())) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(getString(R.string.information_activity_save_dialog_title));
                        dialog.setMessage(getString(R.string.information_activity_save_dialog_msg));
                        // Cancel only dismisses the dialog and leaves the track and the fields as
                        // they are.
                        dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The track object's tags are set before the JSON is written, so
                                // the file holds the new values.
                                audio.setDisplayName(nameEdit.getText().toString());
                                audio.setArtist(artistEdit.getText().toString());
                                audio.setAlbum(albumEdit.getText().toString());
                                // Store the edited tags as JSON, keyed by the track id
                                StringUtils.writeText(new File(getFilesDir().getPath() + "/txt/info/" + audio.getId() + ".txt"),
                                        new Gson().toJson(new TrackInfo(audio.getDisplayName(), audio.getArtist(), audio.getAlbum())));

                                // Shows the progress indicator while the library reload runs.
                                findViewById(R.id.activity_information_pb).setVisibility(View.VISIBLE);

                                // The library is reloaded only when both storage permissions are granted;
                                // otherwise only the JSON file is written and the screen closes.
                                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // Reloads the library from musicApp.database and closes the
                                    // screen only once the load reports that it is done.
                                    DataHolderNew.load(activity, musicApp.database, new DataHolderNewListener() {
                                        @Override
                                        public void onLoaded() {
                                            // Queues closeSaved on a Handler made on the thread
                                            // that calls onLoaded, instead of running it inside
                                            // the callback itself.
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    closeSaved();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // With no reload to wait for, the indicator is hidden and the
                                    // screen closes right away.
                                    findViewById(R.id.activity_information_pb).setVisibility(View.GONE);
                                    closeSaved();
                                }
                            }
                        });

                        // Not cancelable, so a back press or an outside tap cannot dismiss it;
                        // only the two buttons can.
                        dialog.setCancelable(false);
                        AlertDialog a = dialog.create();
                        a.show();
                    }
                }
            }
        }

    }

    /**
     * Tells the open lists to refresh, shows the saved toast and closes the screen.
     */
    private void closeSaved() {
        // Posts the "action_gen_new_data" event on the default EventBus for subscribers to react
        // to.
        EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));
        Toast.makeText(activity, R.string.information_activity_save_done, Toast.LENGTH_SHORT).show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses nameEdit's window token, because the keyboard was opened for that field in
        // onPostCreate.
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        musicApp = app;
        setContentView(R.layout.activity_information);
        icon = (ImageView) findViewById(R.id.acitivity_information_ivIcon);
        nameEdit = (EditTextExt) findViewById(R.id.acitivity_information_name_et);
        sizeText = (TextViewExt) findViewById(R.id.acitivity_information_size_tvDes);
        durationText = (TextViewExt) findViewById(R.id.acitivity_information_duration_tvDes);
        artistEdit = (EditTextExt) findViewById(R.id.acitivity_information_artist_et);
        dateText = (TextViewExt) findViewById(R.id.acitivity_information_date_tvDes);
        pathText = (TextViewExt) findViewById(R.id.acitivity_information_path_tvDes);
        codecText = (TextViewExt) findViewById(R.id.acitivity_information_codec_tvDes);
        albumEdit = (EditTextExt) findViewById(R.id.acitivity_information_album_et);
        saveText = (TextViewExt) findViewById(R.id.activity_information_actionbar_tvSave);
        findViewById(R.id.activity_information_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The track id arrives as a long extra named "id".
        long id = getIntent().getExtras().getLong("id");
        // Looks the id up in the loaded track map; a missing id gives null and the screen
        // finishes.
        audio = DataHolderNew.getListMusicById().get(id);

        if (audio == null) {
            finish();
        } else {
            saveText.setOnClickListener(view -> save(view));

            // With no album-art path, a thumbnail is taken from the track's content URI on API 29
            // and later; older versions go straight to ImageUtils.
            if (TextUtils.isEmpty(audio.getAlbumArt())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Asks for a square thumbnail whose sides are both the _80sdp dimension in
                        // pixels.
                        Bitmap bitmap = activity.getContentResolver().loadThumbnail(Uri.parse(audio.getUri()),
                                new Size(activity.getResources().getDimensionPixelSize(R.dimen._80sdp), activity.getResources().getDimensionPixelSize(R.dimen._80sdp)), null);

                        if (bitmap != null && !bitmap.isRecycled()) {
                            icon.setImageBitmap(bitmap);
                        } else {
                            // A null or recycled bitmap is turned into an exception so it reaches
                            // the same ImageUtils fallback as a failed load.
                            throw new RuntimeException("bitmap error");
                        }
                    } catch (Exception e) {
                        ImageUtils.loadAudioArtInternal(activity, audio.getId(), icon, false);
                    }
                } else { // < 29
                    ImageUtils.loadAudioArtInternal(activity, audio.getId(), icon, false);

                }
            } else {
                // A known album-art path is loaded by Glide with full disk caching and no memory
                // cache, showing the default song icon until the image is ready.
                Glide.with(activity).load(audio.getAlbumArt()).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.placeholderOf(R.drawable.ext_ic_song)).into(icon);
            }

            nameEdit.setText(audio.getDisplayName());
            sizeText.setText(FileUtils.formatSize(audio.getSize()));
            // Duration is in milliseconds and is passed as whole seconds, e.g. 215000 becomes 215.
            durationText.setText(StringUtils.formatDuration(audio.getDuration() / 1000));
            artistEdit.setText(audio.getArtist());
            albumEdit.setText(audio.getAlbum());
            // The date added is in seconds and becomes milliseconds; the 1000L makes it long
            // arithmetic, e.g. 1600000000 becomes 1600000000000.
            dateText.setText(StringUtils.formatDate(audio.getDateAdd() * 1000L, "yyyy-MM-dd hh:mm:ss"));
            pathText.setText(audio.getData());
            codecText.setText(audio.getCodec());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        nameEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
    }

}
