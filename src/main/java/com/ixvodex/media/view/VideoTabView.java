/*
 * Lists the device's videos grouped into folders, read from MediaStore by LoadVideosTask off the
 * main thread. The videos list is shared with PlaylistAdapter, refilled in place after each load
 * and trimmed by the delete menu. Swipe-to-refresh, loadVideos and reloadVideos all start the same
 * task, whose pre and post steps drive the refresh spinner and the empty-state text. Tapping a
 * folder opens SelectVideoConvert with that folder's path.
 */
package com.ixvodex.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PlaylistAdapter;
import app.adapter.PlaylistListener;
import app.concurrent.SpacingDecoration;
import app.dialog.PopupMenus;
import app.home.HomeFragment;
import app.playlist.MusicFolder;
import app.playlist.Song;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.SelectVideoConvert;
import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;

public class VideoTabView extends BaseListView {
    private App app;
    /**
     * Backing list the adapter reads; it is cleared and refilled rather than replaced.
     */
    private ArrayList<MusicFolder> videos = new ArrayList<>();
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private TextViewExt noDataText;
    private HomeFragment touchListener;
    private SwipeRefreshLayout refreshLayout;

    public VideoTabView(Context context, HomeFragment touchListener) {
        super(context);
        this.touchListener = touchListener;
        initView();
    }

    private void initView() {
        app = (App) getContext().getApplicationContext();
        View inflate = LinearLayout.inflate(getContext(), R.layout.view_video_home, null);
        addView(inflate, new LinearLayout.LayoutParams(-1, -1));
        recyclerView = inflate.findViewById(R.id.view_video_home_rcView);
        noDataText = inflate.findViewById(R.id.view_video_home_tvNoData);
        refreshLayout = inflate.findViewById(R.id.view_video_home_srl);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingDecoration(getContext()));
        // Pulling down reruns the same load task.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    return touchListener.handleTouch(event);
                }
                return false;
            }
        });
        adapter = new PlaylistAdapter(getContext(), videos, new PlaylistListener() {
            @Override
            public void onPlaylistMore(final MusicFolder folder) {
                // On delete, the captured folder object is removed and the list is redrawn.
                PopupMenus.showVideoHomeMenu((Activity) getContext(), folder, recyclerView, new PopupMenus.DeleteCallback() {
                    @Override
                    public void onDeleted() {
                        try {
                            videos.remove(folder);
                        } catch (Exception e) {
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onPlaylistClick(MusicFolder album) {
                // Passes style 1 and the folder path. If showPopupAd returns true, nothing else
                // happens here; otherwise, or on an exception, the activity is started directly.
                Intent intent = new Intent(getContext(), SelectVideoConvert.class);
                intent.putExtra("style", 1);
                intent.putExtra("path", album.getPath());
                try {
                    if (getMyActivity().showPopupAd(intent, true)) {
                        return;
                    }
                } catch (Exception e) {
                }
                getContext().startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        loadVideos();

    }

    public void loadVideos() {
        new LoadVideosTask().execute();
    }

    /**
     * Behaves the same as loadVideos; each call starts a new task.
     */
    public void reloadVideos() {
        new LoadVideosTask().execute();
    }

    class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<MusicFolder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shows the spinner and hides the empty text on the main thread before the query
                // starts.
                refreshLayout.setRefreshing(true);
                noDataText.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        protected ArrayList<MusicFolder> doInBackground(Void... voids) {
            ArrayList<MusicFolder> folders = new ArrayList<>();
            try {
                // Column order fixes the indexes read below: 0 id, 1 file path, 2 album, 3 artist,
                // 4 display name, 5 duration, 6 size. DATE_ADDED is fetched but used only for the
                // newest-first sort.
                String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.ALBUM,
                        MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED};
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                if (cursor != null) {
                    // The application's video list is cleared once the query returns a cursor.
                    app.getVideos().clear();
                    if (cursor.moveToFirst()) {
                        do {
                            File file = new File(cursor.getString(1));
                            // Rows are grouped by the parent directory of each file.
                            String folderPath = file.getParent();

                            boolean exists = false;
                            // A new folder is added only when none matched, so each path ends up
                            // with at most one folder, and songs keep the newest-first order
                            // within it.
                            for (MusicFolder f : folders) {
                                if (f.getPath().equals(folderPath)) {
                                    f.getSongs().add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                            cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6)));
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                MusicFolder folder = new MusicFolder(cursor.getString(1));
                                folder.getSongs().add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                        cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6)));
                                folders.add(folder);
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            // If the query fails, this returns whatever was grouped so far, which may be empty.
            return folders;
        }

        @Override
        protected void onPostExecute(ArrayList<MusicFolder> folders) {
            super.onPostExecute(folders);
            try {
                // Stops the spinner and swaps in the new folders; an empty result shows the
                // no-data text.
                refreshLayout.setRefreshing(false);
                videos.clear();
                videos.addAll(folders);
                adapter.notifyDataSetChanged();
                if (videos.size() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
    }
}
