/*
 * Lists device videos from the MediaStore, optionally only those in one folder, and opens a tapped
 * one either in the player or in the converter depending on the launch style. Loading runs on a
 * background runner that refills the App's shared video list, then copies it into this screen's
 * own list on the UI thread, and the adapter renders that screen list. Typing in the search box
 * starts an AsyncTask that filters the shared list and replaces the screen list with its matches,
 * cancelling any earlier search that is still unfinished. Deleting through an item's menu removes
 * the entry from both lists. An EventBus subscriber fades a dimming background in and out around
 * popups.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.TaskRunner;
import app.util.Logger;
import app.text.StringUtils;
import app.theme.WallpaperActivity;
import app.adapter.OnVideoItemListener;
import app.adapter.VideoAdapter;
import app.concurrent.ArtworkInfo;
import app.dialog.PopupMenus;
import app.playlist.Song;

import com.alnolor.base.model.BaseTypeface;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectVideoConvert extends WallpaperActivity {
    private App app;
    private ImageView searchButton;
    private EditText searchInput;
    private TextView titleView;
    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    /**
     * Launch mode from the "style" extra: 1 plays a tapped video and sets the video title, while
     * any other value opens the converter and keeps the layout's title.
     */
    private int style = 0;
    private View popupBackground;

    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Parent directory to filter by; empty, or null when the extras lack "path", means every video
     * is listed.
     */
    private String folderPath = "";

    /**
     * Rows shown by the adapter, taken from app.getVideos() and replaced wholesale by loading and
     * by each search.
     */
    private ArrayList<Song> videos = new ArrayList<>();

    /**
     * Delivered on the main thread, so the view animations below run on the UI thread; keys other
     * than the two popup actions are ignored, and any exception is swallowed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo event) {
        try {
            switch (event.getKey()) {
                // Makes the view visible as the fade starts, so it animates from its current alpha
                // up to fully opaque over 400 ms.
                case "action_list_file_open_popup":
                    //show bg
                    popupBackground.animate().setDuration(400).alpha(1.0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            popupBackground.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    break;
                // Fades to transparent first and sets GONE only once the animation ends, so the
                // fade stays visible.
                case "action_list_file_close_popup":
                    popupBackground.animate().setDuration(400).alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            popupBackground.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    break;
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_video_converter);
        app = (App) getApplication();

        popupBackground = findViewById(R.id.activity_select_video_converter_bgPopup);

        // get style
        try {
            // A missing extras bundle throws here and keeps the defaults; a bundle without "style"
            // yields 0, which selects converter mode.
            style = getIntent().getExtras().getInt("style");
            // getString returns null when "path" is absent, and TextUtils.isEmpty treats null like
            // empty, so loadVideos then keeps every folder.
            folderPath = getIntent().getExtras().getString("path");
        } catch (Exception e) {
        }

        progressBar = findViewById(R.id.activity_video_pb);
        emptyView = findViewById(R.id.activity_video_tvNoData);

        // The adapter is built before recyclerView is assigned; the more-menu callback reads
        // recyclerView only on a click, by which time onCreate has set it.
        videoAdapter = new VideoAdapter(activity, videos, new OnVideoItemListener() {
            @Override
            public void onItemClick(int pos) {
                // Ignores taps on a position past the current list, which can shrink under a
                // search or a delete.
                if (videos.size() > pos) {
                    if (style == 1) {
                        //play
                        Song item = videos.get(pos);
                        Intent intent = new Intent(activity, VideoActivity.class);
                        // The player gets the index in the full shared list, not pos, because the
                        // screen list may be filtered: if a search shows only the third video, pos
                        // 0 becomes position 2.
                        intent.putExtra("position", app.getVideos().indexOf(item));
                        startActivity(intent);
                    } else {
                        //convert
                        Intent intent = new Intent(activity, VideoConverter.class);
                        // Converter mode passes the Song itself as a Serializable extra.
                        intent.putExtra("videoItem", (Serializable) videos.get(pos));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onMoreClick(Song item) {
                PopupMenus.showVideoFileMenu(SelectVideoConvert.this, item, recyclerView, new PopupMenus.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        try {
                            // Removes the entry from both lists so a later search can't bring it
                            // back; if this throws, the adapter is still refreshed below.
                            app.getVideos().remove(item);
                            videos.remove(item);
                        } catch (Exception e) {
                        }
                        if (videoAdapter != null) {
                            videoAdapter.refresh();
                        }
                    }
                });
            }
        }, false);
        recyclerView = findViewById(R.id.activity_video_rcView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(videoAdapter);

        // * actionbar
        titleView = findViewById(R.id.activity_select_video_converter_actionbar_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        if (style == 1) {
            titleView.setText(getString(R.string.video_title));
        }
        findViewById(R.id.activity_select_video_converter_actionbar_ivBack)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        searchButton = findViewById(R.id.activity_select_video_converter_actionbar_ivSearch);
        searchInput = findViewById(
                R.id.activity_select_video_converter_actionbar_etSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (searchInput.isShown()) {
                    // neu hien search
                    hideSearchBar();

                } else {
                    //xu ly search
                    showSearchBar();
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit, including the setText("") calls in showSearchBar and
            // hideSearchBar; cancelling an unfinished task makes AsyncTask skip its onPostExecute,
            // so only the newest query replaces the list.
            @Override
            public void afterTextChanged(Editable s) {
                // * search
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }

                searchTask = new SearchVideosTask(SelectVideoConvert.this);
                // The query gets the same normalize flags that doInBackground applies to display
                // names, so both sides are compared in one form.
                searchTask.execute(StringUtils.normalize(
                        searchInput.getText().toString(), true, true));
            }
        });

        // * lay nhac sau khi hoan thanh animation
        loadVideos();
    }

    /**
     * Most recently started search, replaced on each edit.
     */
    private SearchVideosTask searchTask = null;

    /**
     * Filters off the UI thread and applies the result on it; the weak reference lets a destroyed
     * activity be collected, in which case the result is dropped with a warning.
     */
    class SearchVideosTask extends AsyncTask<String, Void, ArrayList<Song>> {
        private WeakReference<SelectVideoConvert> activityRef;

        SearchVideosTask(SelectVideoConvert context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<Song> doInBackground(String... arg0) {
            ArrayList<Song> tempVideos = new ArrayList<>();
            // Any exception ends the scan and returns the matches collected so far.
            try {
                for (Song item : app.getVideos()) {
                    // An item with an empty display name always passes; otherwise its normalized
                    // name must contain the query, e.g. the query "cat" keeps "my cat clip".
                    if (TextUtils.isEmpty(item.getDisplayName()) || StringUtils.normalize(item.getDisplayName(), true, true)
                            .contains(arg0[0])) {
                        tempVideos.add(item);
                    }
                }
            } catch (Exception e) {
            }
            return tempVideos;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            SelectVideoConvert activt = activityRef.get();
            if (activt != null) {
                Logger.debug("mainActivity còn nguyên");
                // Clears and refills in place, so the videos field keeps the same list object.
                activt.videos.clear();
                activt.videos.addAll(result);
                activt.videoAdapter.refresh();
            } else {
                Logger.warn("mất cmn mainActivity rồi");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Swaps the title for an empty, focused search field and forces the keyboard open; the button
     * switches to a close icon, matching the toggle in onCreate, which checks whether the field is
     * shown.
     */
    public void showSearchBar() {
        searchInput.setText("");
        searchInput.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        searchButton.setImageResource(R.drawable.ic_close_white_48dp);
    }

    /**
     * Reverses showSearchBar; clearing the text fires one more search with the cleared query.
     */
    public void hideSearchBar() {
        searchInput.setText("");
        searchInput.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        searchButton.setImageResource(R.drawable.ic_search_white_48dp);
    }

    @SuppressLint("Recycle")
    private void loadVideos() {
        // Runs on the shared TaskRunner: after a 400 ms pause it queries MediaStore video rows,
        // newest first by DATE_ADDED.
        TaskRunner.INSTANCE.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (Exception e) {
                }

                // Column order matters: Song is built from indexes 0 to 6 (id, data, album,
                // artist, display name, duration, size), and DATE_ADDED at 7 is there only for the
                // sort.
                String[] PROJECTION = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED};
                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                        null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                // A null cursor leaves the shared list as it was, and the UI step below still
                // shows whatever that list holds.
                if (cursor != null) {
                    app.getVideos().clear();
                    if (cursor.moveToFirst()) {
                        do {
                            // Compares the file's parent directory with folderPath exactly, e.g.
                            // /storage/emulated/0/Movies/a.mp4 gives /storage/emulated/0/Movies,
                            // so a folderPath with a trailing slash matches nothing.
                            String path = new File(cursor.getString(1)).getParent();
                            if (TextUtils.isEmpty(folderPath) || folderPath.equals(path)) {
                                app.getVideos().add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                        cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6)));
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The query can outlast the activity; once it is destroyed, the view
                        // updates are skipped.
                        if (isDestroyed()) {
                            return;
                        }

                        // Replaces the contents, which a search may already have filled.
                        videos.clear();
                        videos.addAll(app.getVideos());

                        // The empty view follows the loaded count, and the progress bar is hidden
                        // in both cases.
                        if (videos.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                        videoAdapter.refresh();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only logs how many entries DataHolderNew holds for the AudioConverted folder under the
        // public Music directory; any exception is logged and resume goes on.
        try {
            Logger.debug("size folder converted: " + DataHolderNew.listMusicByFolder
                    .get(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                            + "/AudioConverted")
                    .size());
        } catch (Exception e) {
            Logger.error("error resume: " + e.getMessage());
        }
    }
}
