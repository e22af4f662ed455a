/*
 * Builds a checklist of library groups from DataHolderNew, marks those already attached to the
 * chosen playlist, and saves the checked names with setExtItems when the add button is pressed.
 * allItems holds every entry, while displayedItems is the list handed to the adapter and is
 * refilled in place by the search filter. A selected entry whose isFavorite() is true sends a
 * thumbnail flying to the add button before its count refreshes. Search text is normalized and
 * filtered on a background AsyncTask, and each new keystroke cancels the previous task.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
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

import app.adapter.PlaylistPickAdapter;
import app.adapter.PlaylistPickListener;
import app.dialog.AdInserter;
import app.concurrent.ImageUtils;
import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Lets the user pick library groups to attach to a playlist. playlistId both selects the playlist
 * by getId() and picks the mode: -1 lists artists, -2 lists albums, and any other id lists
 * folders.
 */
public class AddItem234Activity extends WallpaperActivity {
    private RecyclerView recyclerView;
    /**
     * Full source list; counting and saving always read it, whatever filter is showing.
     */
    private ArrayList<app.playlist.Playlist> allItems = new ArrayList<>();
    /**
     * The same list object stays bound to the adapter and is refilled with clear and addAll rather
     * than replaced.
     */
    private ArrayList<app.playlist.Playlist> displayedItems = new ArrayList<>();
    private PlaylistPickAdapter adapter;
    /**
     * Stays -1 when the intent carries no extra, so a missing extra means artist mode.
     */
    private long playlistId = -1;
    private com.ixvodex.media.setting.model.Playlist playlist;
    private TextView addButton;
    private App musicApp;
    private RelativeLayout rootLayout;
    /**
     * Latest filter task, kept so the next keystroke can cancel it.
     */
    private SearchTask searchTask = null;
    private AppCompatCheckBox selectAllCheckBox;
    private AppCompatEditText searchEditText;
    private ImageView searchIcon;
    private TextView titleView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When onCreate returned early, searchEditText is still null; the try absorbs the
        // resulting exception.
        try {
            searchEditText.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(recyclerView.getWindowToken(),
                    0);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item234);
        RelativeLayout actionbar = (RelativeLayout) findViewById(R.id.activity_add_item234_actionbar);
        musicApp = (App) getApplication();
        rootLayout = (RelativeLayout) findViewById(R.id.activity_add_item234_all);
        recyclerView = (RecyclerView) findViewById(R.id.activity_add_item234_rcView);
        try {
            // getExtras() returning null throws here and is ignored, leaving the default.
            playlistId = getIntent().getExtras().getLong("playlistId");
        } catch (Exception ignored) {
        }
        // The target playlist is the first loaded playlist whose getId() equals playlistId.
        ArrayList<com.ixvodex.media.setting.model.Playlist> lists = com.ixvodex.media.setting.model.Playlist.loadPlaylists(musicApp.database.getFavoriteDao(), activity);
        for (com.ixvodex.media.setting.model.Playlist l : lists) {
            if (l.getId() == playlistId) {
                playlist = l;
                break;
            }
        }
        // Without a match, onCreate stops after setContentView, leaving the list, buttons and
        // search unwired.
        if (playlist == null)
            return;
        if (playlistId == -1) {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByArtist().entrySet()) {
                app.playlist.Playlist p = new app.playlist.Playlist(entry.getKey(), entry.getValue());
                // The limit tags the group kind for onItemSelected: 2 for artist, 3 for album and
                // 1 for folder.
                p.setLimit(2);
                // Groups already attached to the playlist start checked.
                p.setFavorite(playlist.hasExtItem(activity, entry.getKey()));
                allItems.add(p);
            }
        } else if (playlistId == -2) {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByAlbum().entrySet()) {
                app.playlist.Playlist p = new app.playlist.Playlist(entry.getKey(), entry.getValue());
                p.setLimit(3);
                p.setFavorite(playlist.hasExtItem(activity, entry.getKey()));
                allItems.add(p);
            }
        } else {
            for (Map.Entry<String, ArrayList<AudioData>> entry : DataHolderNew.getListMusicByFolder().entrySet()) {
                app.playlist.Playlist p = new app.playlist.Playlist(entry.getKey(), entry.getValue());
                p.setLimit(1);
                p.setFavorite(playlist.hasExtItem(activity, entry.getKey()));
                allItems.add(p);
            }
        }

        // After this call allItems may hold native-ad entries; each loop that counts, saves,
        // selects or searches skips entries whose getNativeAd() is non-null.
        AdInserter.insertAds(this, allItems);

        titleView = (TextView) findViewById(R.id.activity_add_item234_actionbar_tvName);
        titleView.setTypeface(BaseTypeface.getInstance().getRegular());
        titleView.setText(playlist.getName());

        displayedItems.clear();
        // Starts unfiltered, so displayedItems shows every entry until a search runs.
        displayedItems.addAll(allItems);

        adapter = new PlaylistPickAdapter(activity, displayedItems, new PlaylistPickListener() {
            @Override
            public void onItemSelected(final app.playlist.Playlist p_playlist, float x, float y, float w, float h) {
                // Only entries that are favorite after the selection get the flying thumbnail;
                // others just refresh the count.
                if (p_playlist.isFavorite()) {
                    final ImageView thumbnail = new ImageView(activity);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            (int) getResources().getDimension(R.dimen.list_audio_view_library_item_thumbnail_size),
                            (int) getResources().getDimension(R.dimen.list_audio_view_library_item_thumbnail_size));
                    // Album entries use the stored album image when it exists, otherwise the art
                    // map for albums.
                    if (p_playlist.getLimit() == 3) {
                        // For an album named Blue this is <filesDir>/img/ext_album_Blue.png.
                        String strPath = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_album_" + p_playlist.getName() + ".png";
                        File file = new File(strPath);
                        if (file.exists()) {
                            // The stored file is read through Glide's disk cache but skips the
                            // memory cache.
                            RequestBuilder<Drawable> t_hl = Glide.with(AddItem234Activity.this)
                                    .load(new File(strPath))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .skipMemoryCache(true);
                            // The thumbnail request from getAlbumThumbnailFile shows until the
                            // main image is loaded.
                            t_hl.thumbnail(Glide.with(AddItem234Activity.this)
                                    .load(ImageUtils.getAlbumThumbnailFile(p_playlist.getName())));
                            t_hl.into(thumbnail);
                        } else {
                            // A name missing from the art map loads null into the request.
                            RequestBuilder<Drawable> t_hl = Glide.with(AddItem234Activity.this)
                                    .load(DataHolderNew.getFolderArtByAlbum().get(p_playlist.getName()));
                            t_hl.thumbnail(Glide.with(AddItem234Activity.this)
                                    .load(ImageUtils.getAlbumThumbnailFile(p_playlist.getName())));
                            t_hl.into(thumbnail);
                        }
                    } else if (p_playlist.getLimit() == 2) {
                        String strPath = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_artist_" + p_playlist.getName() + ".png";
                        File file = new File(strPath);
                        if (file.exists()) {
                            RequestBuilder<Drawable> t_hl = Glide.with(AddItem234Activity.this)
                                    .load(new File(strPath))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .skipMemoryCache(true);
                            t_hl.thumbnail(Glide.with(AddItem234Activity.this)
                                    .load(ImageUtils.getAlbumThumbnailFile(p_playlist.getName())));
                            t_hl.into(thumbnail);
                        } else {
                            RequestBuilder<Drawable> t_hl = Glide.with(AddItem234Activity.this)
                                    .load(DataHolderNew.getFolderArtByArtist().get(p_playlist.getName()));
                            t_hl.thumbnail(Glide.with(AddItem234Activity.this)
                                    .load(ImageUtils.getAlbumThumbnailFile(p_playlist.getName())));
                            t_hl.into(thumbnail);
                        }
                    } else {
                        // Folder entries always use the fixed file3 drawable.
                        thumbnail.setImageResource(R.drawable.file3);
                    }
                    // The thumbnail starts at the selected item's far corner (x + w, y + h), 56dp
                    // lower, inside rootLayout.
                    thumbnail.setX(x + w);
                    thumbnail.setY(y + h + StringUtils.dpToPx(activity, 56));
                    // addButton is assigned later in onCreate, but this callback runs only on user
                    // input after onCreate has finished, so it is set by then.
                    rootLayout.addView(thumbnail, lp);
                    // fly the thumbnail towards the add button
                    thumbnail.animate()
                            .translationX(addButton.getX())
                            .translationY(addButton.getY())
                            .alpha(0.0F)
                            .setDuration(600)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator p_animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator p_animation) {
                                    // The temporary view is removed before the count refreshes, so
                                    // the number changes only once the animation ends.
                                    rootLayout.removeView(thumbnail);
                                    updateAddCount();
                                }

                                @Override
                                public void onAnimationCancel(Animator p_animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator p_animation) {

                                }
                            })
                            .start();
                } else {
                    // A deselection refreshes the count at once, with no animation.
                    updateAddCount();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        ((ImageView) findViewById(R.id.activity_add_item234_actionbar_ivBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        addButton = (TextView) findViewById(R.id.activity_add_item234_tvAdd);
        addButton.setTypeface(BaseTypeface.getInstance().getMedium());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<>();
                // Walks allItems, not displayedItems, so checked entries hidden by the current
                // search are still saved.
                for (app.playlist.Playlist item : allItems) {
                    if (item.getNativeAd() != null)
                        continue;
                    if (item.isFavorite()) {
                        items.add(item.getName());
                    }
                }

                // The whole checked set is passed in one call, so entries unchecked here are left
                // out of it.
                playlist.setExtItems(activity, items);

                Toast.makeText(activity, "Success", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                // RESULT_OK is set before closing so the caller can tell that a save happened.
                onBackPressed();
            }
        });
        // Must come after addButton is assigned, because updateAddCount writes into it.
        updateAddCount();

        selectAllCheckBox = (AppCompatCheckBox) findViewById(R.id.activity_add_item234_actionbar_cb);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the entries shown now change, so with a search active select-all affects
                // just the matches, while the count still covers allItems.
                for (app.playlist.Playlist item : displayedItems) {
                    if (item.getNativeAd() != null)
                        continue;
                    item.setFavorite(isChecked);
                }
                adapter.notifyDataSetChanged();
                updateAddCount();
            }
        });

        searchEditText = findViewById(R.id.activity_add_item234_actionbar_etSearch);

        searchIcon = findViewById(R.id.activity_add_item234_actionbar_ivSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon toggles search: when the field has focus it closes it and hides the
                // keyboard, otherwise it opens it and forces the keyboard up.
                if (searchEditText.hasFocus()) {
                    searchEditText.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    searchEditText.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(recyclerView.getWindowToken(),
                            0);
                } else {
                    searchEditText.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    searchEditText.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchIcon.setImageResource(R.drawable.ic_close_white_48dp);
                    searchEditText.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                } else {
                    searchIcon.setImageResource(R.drawable.ic_search_white_48dp);
                    searchEditText.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    // Clearing the text fires afterTextChanged with an empty keyword, which
                    // restores the full list.
                    searchEditText.setText("");
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = StringUtils.normalize(searchEditText.getText().toString(), true, true);
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an older
                // search cannot overwrite newer results.
                if ((searchTask != null) && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                // An empty keyword refills the list on the UI thread, with no task started.
                if (keyword.isEmpty()) {
                    displayedItems.clear();
                    displayedItems.addAll(allItems);
                    adapter.notifyDataSetChanged();
                } else {
                    searchTask = new SearchTask();
                    searchTask.execute(new String[]{keyword});
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                boolean isHandle = false;
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    // Clearing focus runs the focus listener, which hides the field and empties
                    // the text, so an IME search action ends with the full list shown.
                    searchEditText.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(recyclerView.getWindowToken(),
                            0);
                    isHandle = true;
                }
                return isHandle;
            }
        });
    }

    /**
     * Counts favorite entries in allItems, ignoring native-ad entries; with three checked,
     * "xxxxxx" in add_song_text_add becomes "3".
     */
    private void updateAddCount() {
        int count = 0;
        for (app.playlist.Playlist item : allItems) {
            if (item.getNativeAd() != null)
                continue;
            if (item.isFavorite()) {
                count++;
            }
        }
        addButton.setText(getResources()
                .getString(R.string.add_song_text_add)
                .replace("xxxxxx", count + ""));
    }

    /**
     * Filters allItems off the UI thread and publishes the result into displayedItems on
     * completion.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<app.playlist.Playlist>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<app.playlist.Playlist> doInBackground(String... p_args) {
            ArrayList<app.playlist.Playlist> result = new ArrayList<>();
            for (app.playlist.Playlist info : allItems) {
                if (info.getNativeAd() != null)
                    continue;
                // Names go through normalize with the same flags as the keyword, so both sides are
                // compared in the same form; any substring match is kept.
                if (StringUtils.normalize(info.getName(), true, true).contains(p_args[0])) {
                    result.add(info);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<app.playlist.Playlist> result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the adapter's list is changed only there.
            displayedItems.clear();
            displayedItems.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }
}
