/*
 * Shows the playing track's lyrics in a text view, with a bottom bar for searching and editing
 * them. loadLyrics first uses lyrics embedded in the track's metadata. Otherwise it shows a
 * progress bar and asks PlaybackUtils.fetchLyrics for them. When they arrive it switches to the
 * main thread and shows them only if the result's name id still matches the current track. The
 * search and edit buttons launch LyricsWebview and EditLyrics for a result in the hosting
 * Activity, so the panel needs an Activity context. The lyrics field keeps the text last shown,
 * which the edit button passes on.
 */
package com.ixvodex.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.EditLyrics;
import com.ixvodex.media.activity.LyricsWebview;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.LyricListener;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlaybackUtils;
import com.ixvodex.media.service.PlayerManager;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.util.Logger;
import app.dialog.AppPrefs;

public class LyricsPanel extends RelativeLayout {

    private TextViewExt lyricsText;

    private LinearLayout bottomBar;

    /**
     * Picks between the full and the short no-lyrics message and hides the bottom bar. Only setFL
     * changes it.
     */
    private boolean hideBottomBar = false;

    private App app;

    private ProgressBar progressBar;

    /**
     * Playback service taken from PlayerManager.ServiceHolder at construction. It may be null
     * then, so both click handlers fetch it again whenever they find it null.
     */
    private MediaPlaybackService currentTrack = null;

    /**
     * Text last shown as lyrics, without the padding newlines, or empty when none were found.
     * EditLyrics receives it as its starting text.
     */
    private String lyrics = "";

    public LyricsPanel(Context context) {
        super(context);
        initViews();
    }


    private void initViews() {
        // The application object must be App, because its currentAudio is the fallback when the
        // service lacks a track or artist name.
        this.app = (App) getContext().getApplicationContext();
        // Inflated without a parent and then added with match-parent params, so the layout fills
        // the whole panel.
        final View rootView = RelativeLayout.inflate(getContext(), R.layout.lyrics_panel, null);
        addView(rootView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bottomBar = rootView.findViewById(R.id.lyrics_panel_bottom_bar);
        // At construction the flag still holds its initial false, so the bar always starts visible
        // here; setFL applies any later choice.
        if (hideBottomBar) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
        lyricsText = rootView.findViewById(R.id.lyrics_panel_tvLyrics);
        progressBar = rootView.findViewById(R.id.lyrics_panel_pb);
        ImageView iv = rootView.findViewById(R.id.lyrics_panel_bottom_bar_search_iv);
        // Both icons and both labels of the bottom bar are tinted with the accent color.
        iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        iv = rootView.findViewById(R.id.lyrics_panel_ivEdit);
        iv.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        TextViewExt tv = rootView.findViewById(R.id.lyrics_panel_bottom_bar_edit_tv);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        tv = rootView.findViewById(R.id.lyrics_panel_bottom_bar_search_tv);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        currentTrack = PlayerManager.ServiceHolder.getService();

        rootView.findViewById(R.id.lyrics_panel_bottom_bar_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        rootView.findViewById(R.id.lyrics_panel_bottom_bar_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The result goes back to the hosting Activity's onActivityResult with request
                    // code 2316. If the context is not an Activity the cast throws, and the catch
                    // only logs it.
                    Intent i = new Intent(getContext(), EditLyrics.class);
                    i.putExtra("lyrics", lyrics);
                    // The service may have started after the panel was built, so a null cached
                    // reference is fetched again. If it is still null, nothing is launched.
                    if (currentTrack == null) {
                        currentTrack = PlayerManager.ServiceHolder.getService();
                    }
                    if (currentTrack == null) return;
                    i.putExtra("artist", currentTrack.getArtistName());
                    i.putExtra("trackname", currentTrack.getTrackName());
                    ((Activity) getContext()).startActivityForResult(i, 2316);
                } catch (Exception e) {
                    Logger.error("edit: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Opens a dialog prefilled with the track name. On confirm it opens LyricsWebview with the
     * typed query plus the track's artist and name, for a result under request code 2315.
     */
    private void showSearchDialog() {
        String artist = "";
        String trackName = "";
        try {
            // Names come from the service first, and if either is empty both come from
            // app.currentAudio. An exception such as a null service is swallowed and leaves
            // whatever was set so far, possibly two empty strings.
            if (currentTrack == null) {
                currentTrack = PlayerManager.ServiceHolder.getService();
            }
            trackName = currentTrack.getTrackName();
            artist = currentTrack.getArtistName();
            if (TextUtils.isEmpty(trackName) || TextUtils.isEmpty(artist)) {
                trackName = app.currentAudio.getDisplayName();
                artist = app.currentAudio.getArtist();
            }
        } catch (Exception e) {
        }

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Needs an Activity context for its layout inflater. Any failure while building the
            // dialog is swallowed, and then no dialog appears.
            View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.lyrics_panel_dialog, null);
            builder.setView(view);
            builder.setTitle("Custom Search Lyrics");
            final AppCompatEditText editText = view.findViewById(R.id.lyrics_panel_dialog_et);
            try {
                editText.setText(trackName);
            } catch (Exception e) {
            }
            builder.setNeutralButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Copied into final locals so the listener can capture them. The query comes from the
            // edit text, while these keep the track's own names for LyricsWebview.
            final String d = artist;
            final String e = trackName;
            builder.setPositiveButton(getContext().getString(R.string.lyrics_panel_dialog_find), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    // An empty query only shows a toast. The dialog still closes, because
                    // AlertDialog buttons dismiss it on click.
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(getContext(), getContext().getString(R.string.lyrics_panel_dialog_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        Intent i = new Intent(getContext(), LyricsWebview.class);
                        i.putExtra("q", text);
                        i.putExtra("artist", d);
                        i.putExtra("trackname", e);
                        ((Activity) getContext()).startActivityForResult(i, 2315);
                    } catch (Exception ee) {
                    }
                }
            });
            // Back presses and outside touches cannot close it; only the two buttons can.
            builder.setCancelable(false);
            AlertDialog dialge = builder.create();
            dialge.show();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the panel for the given track, either at once from metadata or later from an
     * asynchronous fetch. A null track skips both lookups, so fetchLyrics gets empty name, artist
     * and path.
     */
    public void loadLyrics(MediaPlaybackService track) {
        String artist = "";
        String trackName = "";
        String albumArtPath = "";
        if (track != null) {
            // lyrics from the track's metadata
            try {
                // This local shadows the lyrics field, so the field is assigned explicitly below.
                String lyrics = track.getLyrics();
                if (!TextUtils.isEmpty(lyrics)) {
                    Logger.debug("lyrics step 0. metadata");
                    progressBar.setVisibility(View.GONE);
                    this.lyrics = lyrics;
                    lyricsText.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInstance2().getLyricTextSize());
                    // The newlines pad the lyrics with one empty line above and one below.
                    lyricsText.setText("\n" + lyrics + "\n");
                    return;
                }
            } catch (Exception e) {
            }
            try {
                trackName = track.getTrackName();
                artist = track.getArtistName();
                albumArtPath = track.getPath();
                // If either name is missing, all three values come from app.currentAudio, so name,
                // artist and path describe the same audio.
                if (TextUtils.isEmpty(trackName) || TextUtils.isEmpty(artist)) {
                    trackName = app.currentAudio.getDisplayName();
                    artist = app.currentAudio.getArtist();
                    albumArtPath = app.currentAudio.getData();
                }
            } catch (Exception e1) {
            }
        }

        // The spinner shows and the old text is cleared until the callback posts a result.
        progressBar.setVisibility(View.VISIBLE);
        lyricsText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInstance2().getLyricTextSize());
        lyricsText.setText("");
        // Captured so the callback can check, when it fires, that the result still belongs to this
        // track.
        final MediaPlaybackService service = track;
        PlaybackUtils.fetchLyrics(trackName, artist, albumArtPath, new LyricListener() {
            @Override
            public void onLyricsLoaded(String nameId, String text) {
                // The flag is reset before the match check, so it is cleared even when the result
                // is dropped.
                PlaybackUtils.lyricRequested = false;
                // drop the result if it belongs to a track other than the current one
                boolean right = false;
                try {
                    // The comparison mirrors the name fallback used for the request. For example,
                    // a fetch for song A that finishes after a skip to B carries name id A, which
                    // differs from B, so it is ignored. A null service or name throws, leaves
                    // right false and drops the result.
                    if (TextUtils.isEmpty(service.getTrackName())) {
                        if (nameId.equals(app.currentAudio.getDisplayName())) {
                            right = true;
                        }
                    } else {
                        if (nameId.equals(service.getTrackName())) {
                            right = true;
                        }
                    }
                } catch (Exception e) {
                }
                if (!right) {
                    Logger.error("kh\u00e1c nameId. kh\u00f4ng update lyrics");
                    return;
                }
                // Posting to a main-looper Handler makes the view updates run on the UI thread,
                // whatever thread delivered the callback.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // An empty result clears the stored lyrics, so the edit screen would
                            // open blank. The shorter message is used while the bottom bar is
                            // hidden.
                            if (text.isEmpty()) {
                                lyrics = "";
                                if (hideBottomBar) {
                                    lyricsText.setText(getContext().getString(R.string.lyrics_panel_no_lyrics_sort));
                                } else {
                                    lyricsText.setText(getContext().getString(R.string.lyrics_panel_no_lyrics));
                                }
                            } else {
                                lyrics = text;
                                lyricsText.setText("\n" + text + "\n");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the flag for later no-lyrics messages. Once the views exist, it also shows or hides
     * the bottom bar right away.
     */
    public void setFL(boolean fl) {
        this.hideBottomBar = fl;
        if (this.bottomBar == null) return;
        if (fl) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }
}
