/*
 * Lets the user edit lyrics text passed in the launching intent and save it as a text file under
 * the app's private lyrics folder, named from track name and artist. The intent must carry the
 * extras lyrics, artist and trackname. The text size buttons change a shared preference and
 * reapply it to the editor. Saving goes through a confirmation dialog that writes the file, hides
 * the keyboard and finishes with RESULT_OK.
 */
package com.ixvodex.media.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import app.theme.WallpaperActivity;
import app.dialog.AppPrefs;
import app.util.Logger;
import app.text.StringUtils;

import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;

public class EditLyrics extends WallpaperActivity {
    private String lyrics, artist, trackName;

    private AppCompatEditText lyricsEditText;

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The preference is changed first and then read back, so the editor's size always matches the
     * stored value.
     */
    private void decreaseTextSize(View v) {
        AppPrefs.getInstance2().decreaseLyricTextSize();
        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInstance2().getLyricTextSize());
    }

    private void increaseTextSize(View v) {
        AppPrefs.getInstance2().increaseLyricTextSize();
        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInstance2().getLyricTextSize());
    }

    /**
     * The dialog is not cancelable, so only Cancel or Yes closes it; Cancel leaves the activity
     * open with the text unsaved.
     */
    private void showSaveDialog(View v) {
        androidx.appcompat.app.AlertDialog.Builder dialgBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        dialgBuilder.setTitle(getString(R.string.edit_lyrics_save));
        dialgBuilder.setMessage(getString(R.string.edit_lyrics_dialog_msg));
        dialgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialgBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // Example: track Song and artist Band give lyrics/Song - Band.txt under the
                    // app's files directory.
                    String sdStatePath = EditLyrics.this.getFilesDir().getPath() + "/lyrics/"
                            + trackName + " - " + artist + ".txt";
                    File lyricFile = new File(sdStatePath);
                    File lyricDir = new File(EditLyrics.this.getFilesDir(), "lyrics");
                    // The canonical path must lie inside the lyrics folder; a track or artist
                    // containing parts such as ../ resolves outside it, and then the write is
                    // skipped with a log message.
                    if (lyricFile.getCanonicalPath().startsWith(lyricDir.getCanonicalPath() + File.separator)) {
                        StringUtils.writeText(lyricFile, lyricsEditText.getText().toString());
                    } else {
                        Logger.debug("error write lyric file edit: invalid file name");
                    }
                } catch (Exception e) {
                    Logger.debug("error write lyric file edit: " + e.getMessage());
                }
                // The keyboard is hidden and RESULT_OK is returned even when the write was skipped
                // or threw, so the result alone does not show whether a file was written.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lyricsEditText.getWindowToken(), 0);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        dialgBuilder.setCancelable(false);
        dialgBuilder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lyrics);

        findViewById(R.id.activity_edit_lyrics_actionbar_ivBack).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.activity_edit_lyrics_actionbar_ivDecrease).setOnClickListener(v -> decreaseTextSize(v));
        findViewById(R.id.activity_edit_lyrics_actionbar_ivIncrease).setOnClickListener(v -> increaseTextSize(v));
        findViewById(R.id.activity_edit_lyrics_actionbar_tvSave).setOnClickListener(v -> showSaveDialog(v));

        lyricsEditText = findViewById(R.id.activity_edit_lyrics_et);

        // getExtras() must be non-null here; a missing string extra gives null, which string
        // concatenation turns into the text null in the file name.
        lyrics = getIntent().getExtras().getString("lyrics");
        artist = getIntent().getExtras().getString("artist");
        trackName = getIntent().getExtras().getString("trackname");

        lyricsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInstance2().getLyricTextSize());
        lyricsEditText.setText(lyrics);
        // Focus is requested before showSoftInput so the keyboard has a target, and the cursor is
        // then placed at the start of the text.
        lyricsEditText.requestFocus();

        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(lyricsEditText, InputMethodManager.SHOW_IMPLICIT);
        lyricsEditText.setSelection(0);
    }

}
