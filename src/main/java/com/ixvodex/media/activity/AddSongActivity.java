/*
 * Lets the user choose which library songs belong to one playlist. onCreate looks up the playlist
 * by the "playlistId" extra and wraps every song of the sorted library in an AudioAd, marked
 * selected if the playlist already holds it. AdInserter then mixes ads into that list, and a copy
 * is shown through SongPickAdapter. allItems keeps the full list and filteredItems the shown
 * subset, which search text narrows on a background SearchTask. Selection flags live on the shared
 * AudioAd objects, so they survive filtering, and the add button hands every selected non-ad item
 * to the playlist.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.SongPickAdapter;
import app.adapter.SongPickListener;
import app.concurrent.ImageUtils;
import app.dialog.AdInserter;
import app.playlist.AudioAd;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class AddSongActivity extends WallpaperActivity {
    private Context context = this;
    /**
     * Entries whose getNativeAd() is non-null are ads; counting, saving and searching all skip
     * them.
     */
    private ArrayList<AudioAd> allItems = new ArrayList<>();//all-sorted datalist + ads
    /**
     * This same list instance is handed to the adapter, so it is always cleared and refilled in
     * place, followed by refreshList, rather than reassigned.
     */
    private ArrayList<AudioAd> filteredItems = new ArrayList<>();//displayed list + ads
    private App musicApp;
    private TextView titleView, addButton;
    private RecyclerView songList;
    private Playlist playlist;
    private SongPickAdapter adapter;
    private RelativeLayout rootLayout;
    private AppCompatCheckBox selectAllCheckBox;
    private AppCompatEditText searchEdit;
    private ImageView searchIcon;
    /**
     * The latest search, kept so that a newer keystroke can cancel it before starting another.
     */
    private SearchTask searchTask = null;

    /**
     * Counts over allItems, not the visible list, so selections hidden by the current search still
     * count. With three selected songs and any number of ads, "xxxxxx" in the label becomes 3.
     */
    private void updateAddCount() {
        int result = 0;
        for (AudioAd item :
                allItems) {
            if (item.getNativeAd() == null && item.isSelected()) result++;
        }
        addButton.setText(getString(R.string.add_song_text_add).replace("xxxxxx", result + ""));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after super has run; any failure here is swallowed.
        try {
            searchEdit.clearFocus();
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(songList.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_song);
        musicApp = (App) getApplication();

        rootLayout = findViewById(R.id.activity_add_song_all);
        songList = findViewById(R.id.activity_add_song_rcView);

        // If the intent has no extras, getExtras() is null, the exception is caught and 1 stays.
        // If extras exist without the key, getLong yields 0.
        long playlistId = 1;
        try {
            playlistId = getIntent().getExtras().getLong("playlistId");
        } catch (Exception ignored) {

        }

        // Linear scan of the visible playlists for the one whose id matches; the first match wins.
        for (Playlist item :
                Playlist.getVisiblePlaylists(musicApp.database.getFavoriteDao(), this, false)
        ) {
            if (item.getId() == playlistId) {
                playlist = item;
                break;
            }
        }

        // With no matching playlist the rest of setup is skipped, leaving only the bare layout.
        if (playlist == null) return;
        // Reloaded so that the contains check below compares against the playlist's current songs.
        playlist.reloadSongs();

        // Preselection depends on how AudioData decides equality in contains.
        for (AudioData item : DataHolderNew.listMusicAllSorted) {
            if (playlist.getSongs().contains(item)) {
                allItems.add(new AudioAd(item, true));
            } else {
                allItems.add(new AudioAd(item, false));
            }
        }
        // Ads go into allItems before the copy to filteredItems, so the first display includes
        // them.
        AdInserter.insertAds(this, allItems);
        titleView = findViewById(R.id.activity_add_song_actionbar_tvName);
        titleView.setTypeface(BaseTypeface.getInstance().getRegular());
        titleView.setText(playlist.getName());

        //all-sorted datalist + ads
        filteredItems.clear();
        filteredItems.addAll(allItems);

        adapter = new SongPickAdapter(context, filteredItems, new SongPickListener() {
            @Override
            public void onSongPicked(final AudioAd audioAd, float cx, float cy, float lx, float ly) {

                // Only a selected pick gets the flying thumbnail, and its count update waits for
                // the animation to end; a deselect updates the count at once.
                if (audioAd.isSelected()) {
                    // fly a thumbnail of the picked song towards the add button
                    final ImageView thumbnail = new ImageView(context);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size),
                            getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size)
                    );
                    ImageUtils.loadAlbumArt(context, audioAd.getAudio(), thumbnail, getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
                    thumbnail.setX(cx + lx);
                    // The tapped row's coordinates plus the list offset place the thumbnail over
                    // the row in rootLayout, shifted down by a further 56 dp.
                    thumbnail.setY(cy + ly + StringUtils.dpToPx(context, 56));
                    rootLayout.addView(thumbnail, layoutParams);
                    // Moves toward the add button's position while fading out over 600 ms;
                    // onAnimationEnd removes the temporary view so rootLayout does not collect
                    // thumbnails.
                    thumbnail.animate().translationX(addButton.getX()).translationY(addButton.getY()).alpha(0.0f).setDuration(600).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            rootLayout.removeView(thumbnail);
                            updateAddCount();

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                } else {
                    updateAddCount();
                }
            }
        });

        songList.setLayoutManager(new LinearLayoutManager(context));
        songList.setAdapter(adapter);

        ImageView backIcon = findViewById(R.id.activity_add_song_actionbar_ivBack);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        addButton = findViewById(R.id.activity_add_song_tvAdd);
        addButton.setTypeface(BaseTypeface.getInstance().getMedium());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built from allItems, so songs selected before a search narrowed the list are
                // saved too, in library order.
                ArrayList<AudioData> newSongs = new ArrayList<>();
                for (AudioAd item: allItems) {
                    if (item.getNativeAd() == null && item.isSelected()) newSongs.add(item.getAudio());
                }
                playlist.setSongs(newSongs);
                Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives RESULT_OK.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });

        // Sets the label once for the preselected songs before any pick happens.
        updateAddCount();

        selectAllCheckBox = findViewById(R.id.activity_add_song_actionbar_cb);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all only touches the currently filtered items. After a search it selects
                // just the matches, while the count still covers everything.
                for (AudioAd item :
                        filteredItems) {
                    if (item.getNativeAd() == null) item.setSelected(isChecked);
                }
                adapter.refreshList();
                updateAddCount();
            }
        });

        searchEdit = findViewById(R.id.activity_add_song_actionbar_etSearch);

        searchIcon = findViewById(R.id.activity_add_song_actionbar_ivSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon toggles search: with focus it closes the field and hides the keyboard,
                // otherwise it opens the field and forces the keyboard up.
                if (searchEdit.hasFocus()) {
                    searchEdit.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    searchEdit.clearFocus();

                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(songList.getWindowToken(), 0);
                } else {
                    searchEdit.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    searchEdit.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchIcon.setImageResource(R.drawable.ic_close_white_48dp);
                    searchEdit.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                } else {
                    // Losing focus restores the title and search icon.
                    searchIcon.setImageResource(R.drawable.ic_youtube_searched_for);
                    searchEdit.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    // Clearing the text fires afterTextChanged with an empty filter, which
                    // restores the full list.
                    searchEdit.setText("");
                }
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Normalized with the same flags that SearchTask applies to song names, so both
                // sides compare in the same form.
                String filter = StringUtils.normalize(searchEdit.getText().toString(), true, true);
                // Cancelling the previous task keeps its late result from overwriting a newer one,
                // because a cancelled AsyncTask runs onCancelled instead of onPostExecute.
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                // An empty filter restores every item, ads included, synchronously, without a
                // task.
                if (filter.isEmpty()) {
                    filteredItems.clear();
                    filteredItems.addAll(allItems);
                    adapter.refreshList();
                } else {
                    searchTask = new SearchTask();
                    searchTask.execute(filter);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action only closes the field; the filtering already
                // happened as the text changed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchEdit.clearFocus();

                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(songList.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Filters allItems off the UI thread and swaps the result into filteredItems on the UI thread.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<AudioAd>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<AudioAd> doInBackground(String... string) {
            ArrayList<AudioAd> results = new ArrayList<>();
            for (AudioAd item :
                    allItems) {
                // Ads are dropped, so a filtered view shows songs only.
                if (item.getNativeAd() != null) continue;
                String name = StringUtils.normalize(item.getAudio().getDisplayName(), true, true);
                // A plain substring match of the normalized filter against the normalized display
                // name; for example, "love" matches any name containing it anywhere.
                if (name.contains(string[0])) {
                    results.add(item);
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<AudioAd> audioAds) {
            super.onPostExecute(audioAds);
            // Runs on the UI thread, so the list the adapter holds is only changed there.
            filteredItems.clear();
            filteredItems.addAll(audioAds);
            adapter.refreshList();
        }
    }
}
