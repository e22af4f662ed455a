/*
 * Builds the library tabs as plain views inside a ViewPager, wires the mini player, drawer and
 * search buttons, and keeps the mini player in step with MediaPlaybackService. onCreateView builds
 * each tab with the activity and registers this fragment and the artists tab on EventBus;
 * onDestroyView undoes both registrations. onResume and the player callbacks go through
 * updatePlayer, which finds the current track in DataHolderNew.listMusicById and, while it plays,
 * starts progressUpdater on the main-thread handler. The reload methods do nothing until the views
 * exist, with songListView as the marker.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.ixvodex.media.activity.AddItem234Activity;
import com.ixvodex.media.activity.AddSongActivity;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.activity.PlayerActivity;
import com.ixvodex.media.activity.SearchActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.view.AlbumListView;
import com.ixvodex.media.view.ArtistListView;
import com.ixvodex.media.view.BaseAudioListLayout;
import com.ixvodex.media.view.BaseListView;
import com.ixvodex.media.view.ControlPlayer;
import com.ixvodex.media.view.ControlPlayerListener;
import com.ixvodex.media.view.FolderListView;
import com.ixvodex.media.view.HistoryTabView;
import com.ixvodex.media.view.PlaylistTabView;
import com.ixvodex.media.view.Refreshable;
import com.ixvodex.media.view.SongListView;
import com.ixvodex.media.view.TrackIdListener;
import com.ixvodex.media.view.TutorialView;
import com.ixvodex.media.view.VPFixed;
import com.ixvodex.media.view.VideoTabView;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.concurrent.ArtworkInfo;
import app.concurrent.TutorialManager;
import app.util.Logger;

/**
 * The home screen of MainActivityNew: the library in tabs (songs, playlists, albums, artists,
 * folders, videos, history), the mini player for the current track, the drawer button and the
 * way into search. A song tapped in the songs tab is played, with the songs tab's list as the
 * queue, through the playback service.
 */
public class HomeFragment extends PlayerFragment implements BaseAudioListLayout.OnAudioSelectedListener, TrackIdListener {
    /**
     * Set in onCreateView from the activity's Application; onAudioSelected writes the last folder
     * and audio ids to its settings, and the current track to app.currentAudio.
     */
    private App app;
    private View menuButton, searchButton;
    private TabLayout tabLayout;
    private VPFixed viewPager;
    private ControlPlayer controlPlayer;
    private SongListView songListView;
    private PlaylistTabView playlistTabView;
    private AlbumListView albumListView;
    private ArtistListView artistListView;
    private FolderListView folderListView;
    private VideoTabView videoTabView;
    private HistoryTabView historyTabView;
    /**
     * The pages in display order. titles holds the label at the same index, and both lists are
     * cleared and refilled every time the view is created, so pages from an old view are not kept.
     */
    private final ArrayList<BaseListView> tabs = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    /**
     * Bound to the main looper, so progressUpdater updates the mini player on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Moves the mini player's progress strip once a second while a track plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // An exception from the service skips the repost, which also ends the loop.
            try {
                MediaPlaybackService service = PlayerManager.ServiceHolder.getService();
                // The runnable posts itself again only while all three conditions hold. Once
                // playback stops, the service is gone or the view is null, the loop ends, and only
                // updatePlayer starts it again.
                if (service != null && service.isPlaying() && controlPlayer != null) {
                    controlPlayer.setProgress(service.getPosition(), service.getDuration());
                    handler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (App) getActivity().getApplication();
        MainActivityNew activity = getMainActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        menuButton = view.findViewById(R.id.fragment_home_ivMenu);
        searchButton = view.findViewById(R.id.fragment_home_ivSearch);
        tabLayout = view.findViewById(R.id.fragment_home_tabs);
        viewPager = view.findViewById(R.id.fragment_home_vp);
        controlPlayer = view.findViewById(R.id.fragment_home_controlPlayer);

        // The tabs are built with the activity as their context: they cast it to MainActivityNew.
        tabs.clear();
        titles.clear();
        songListView = new SongListView(activity, 4, this);
        // Song taps in this tab arrive at onAudioSelected below.
        songListView.addAudioListener(this);
        addTab(songListView, R.string.home_tab_songs);
        playlistTabView = new PlaylistTabView(activity, this, this);
        addTab(playlistTabView, R.string.home_tab_playlists);
        albumListView = new AlbumListView(activity, 3, this);
        addTab(albumListView, R.string.home_tab_albums);
        artistListView = new ArtistListView(activity, this);
        // The artists tab reloads itself on the "action_gen_new_data" event once it is registered.
        if (!EventBus.getDefault().isRegistered(artistListView)) {
            EventBus.getDefault().register(artistListView);
        }
        // The other library tabs reload through this fragment (onMessageEvent).
        if (!EventBus.getDefault().isRegistered(this)) {
            // isRegistered guards against a second registration when the view is created again;
            // EventBus throws if the same subscriber registers twice.
            EventBus.getDefault().register(this);
        }
        addTab(artistListView, R.string.home_tab_artists);
        folderListView = new FolderListView(activity, this);
        addTab(folderListView, R.string.home_tab_folders);
        videoTabView = new VideoTabView(activity, this);
        addTab(videoTabView, R.string.home_tab_videos);
        historyTabView = new HistoryTabView(activity, this);
        addTab(historyTabView, R.string.home_tab_history);

        // With every page kept alive, each tab is built once per view and is not torn down when
        // swiping, so its list and scroll position survive moving between tabs.
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The pages are the tab views themselves, so instantiateItem returns the view and
                // comparing identities is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A view can have only one parent, so destroyItem has to remove the tab before it
                // can be added again.
                View tab = tabs.get(position);
                container.addView(tab);
                return tab;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        // setupWithViewPager creates one tab label per page from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().toggleDrawer();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getMainActivity(), SearchActivityNew.class);
                if (!getMainActivity().showPopupAd(intent, true)) {
                    startActivity(intent);
                }
            }
        });
        controlPlayer.setControlPlayerListener(new ControlPlayerListener() {
            @Override
            public void onClick() {
                startActivity(new Intent(getMainActivity(), PlayerActivity.class));
            }
        });
        // force is true only when the view is built; onResume, onHomeVisible and the playback
        // callbacks pass false.
        updatePlayer(true);
        return view;
    }

    private void addTab(BaseListView tab, int title) {
        tabs.add(tab);
        // getString needs the fragment attached, which holds because addTab is only called from
        // onCreateView.
        titles.add(getString(title));
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlayer(false);
        // Playlists may have been made or filled on another screen.
        if (playlistTabView != null) playlistTabView.reloadPlaylists();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the once-a-second loop while the fragment is not in front; onResume restarts it
        // through updatePlayer if a track is playing.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the pending runnable is cancelled here too, so
        // that it does not keep writing to the old controlPlayer.
        handler.removeCallbacks(progressUpdater);
        if (artistListView != null && EventBus.getDefault().isRegistered(artistListView)) {
            EventBus.getDefault().unregister(artistListView);
        }
        // Matches the registration in onCreateView, so the next onCreateView can register again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A song or a group was deleted on some screen ("action_gen_new_data"): the songs, albums and
     * folders tabs reload from the library; the artists tab reloads itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ArtworkInfo event) {
        // songListView != null means the views have been built, and albumListView and
        // folderListView are created in the same pass, so they are set as well.
        if ("action_gen_new_data".equals(event.getKey()) && songListView != null) {
            songListView.refresh();
            albumListView.reload();
            folderListView.reloadFolders();
        }
    }

    /**
     * Plays the tapped song with the songs tab's list, in the order shown, as the queue, and
     * remembers it as the last song of the whole library (folder id 4).
     */
    @Override
    public void onAudioSelected(AudioData audio, int index, String whoClicked) {
        if (audio == null || songListView == null) return;
        ArrayList<AudioData> songs = songListView.getListAudioNormal();
        // The queue holds the ids in list order, and the tapped song's index is found by id. If
        // the id is missing, position stays 0 and the queue starts at the first song; if it
        // appears twice, the last match wins. Example: ids [7, 3, 9] with audio 9 gives position
        // 2.
        long[] ids = new long[songs.size()];
        int position = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
            if (ids[i] == audio.getId()) {
                position = i;
            }
        }
        try {
            // With no bound service this call throws; the exception is logged, and the last folder
            // and audio ids are then not saved.
            PlayerManager.ServiceHolder.getService().openQueue(ids, position);
            app.settings.setLastFolderId(index);
            app.settings.setLastAudioId(audio.getId());
        } catch (Exception e) {
            Logger.error("play from home: " + e.getMessage());
        }
        // These run even when starting playback failed, so the mini player shows the tapped song
        // either way.
        app.currentAudio = audio;
        controlPlayer.setAudio(audio, false, true);
    }

    /**
     * A playlist was created or renamed in the playlists tab: its songs (or, for the three
     * favourite groups -1, -2 and -3, its albums, artists or folders) are picked next.
     */
    @Override
    public void onPlaylistSelected(long playlistId) {
        Intent intent;
        // The three negative group ids open AddItem234Activity; every other id opens
        // AddSongActivity. Both get the id under the same extra.
        if (playlistId == -1L || playlistId == -2L || playlistId == -3L) {
            intent = new Intent(getMainActivity(), AddItem234Activity.class);
        } else {
            intent = new Intent(getMainActivity(), AddSongActivity.class);
        }
        intent.putExtra("playlistId", playlistId);
        startActivity(intent);
    }

    /**
     * Sets the mini player to the service's current track and state. Without a bound service or
     * a current track it keeps what it shows.
     */
    private void updatePlayer(boolean force) {
        if (controlPlayer == null) return;
        try {
            MediaPlaybackService service = PlayerManager.ServiceHolder.getService();
            if (service == null) return;
            // A track not in listMusicById, for instance before the library has loaded, leaves the
            // mini player as it is.
            AudioData audio = DataHolderNew.listMusicById.get(service.getAudioId());
            if (audio == null) return;
            boolean playing = service.isPlaying();
            controlPlayer.setAudio(audio, force, playing);
            if (playing) {
                // Removing before posting keeps a single loop running when updatePlayer is called
                // again while a track plays; without it, each call would add another once-a-second
                // chain.
                handler.removeCallbacks(progressUpdater);
                handler.post(progressUpdater);
            } else {
                controlPlayer.stopRotation();
                // The progress loop does not run while paused, so the strip is set once to where
                // playback stopped.
                controlPlayer.setProgress(service.getPosition(), service.getDuration());
            }
        } catch (Exception e) {
            Logger.error("update mini player: " + e.getMessage());
        }
    }

    /**
     * Reloads every tab from the library and the database and updates the mini player; called
     * once the library is loaded. Before the views exist it does nothing.
     */
    @Override
    public void refreshList() {
        // The other tabs are created together with songListView, so once it is set they can be
        // reloaded without null checks.
        if (songListView == null) return;
        refreshLibraryTab();
        playlistTabView.reloadPlaylists();
        videoTabView.reloadVideos();
        historyTabView.loadHistory();
        updatePlayer(true);
    }

    /**
     * Reloads the songs, albums, artists and folders tabs from the library.
     */
    public void refreshLibraryTab() {
        if (songListView == null) return;
        songListView.refresh();
        albumListView.reload();
        artistListView.reload();
        folderListView.reloadFolders();
    }

    /**
     * Redraws the rows of every tab, for instance after an artwork has changed.
     */
    public void resetTabs() {
        if (songListView == null) return;
        songListView.refreshAdapter();
        albumListView.refreshList(false);
        artistListView.refreshList(false);
        // The folders tab goes through loadFolders here, while the reload paths above use
        // reloadFolders.
        folderListView.loadFolders();
        playlistTabView.reloadPlaylists();
        historyTabView.loadHistory();
        updatePlayer(true);
    }

    /**
     * The home screen is shown again (its background was applied): the mini player catches up
     * with the service.
     */
    public void onHomeVisible() {
        updatePlayer(false);
    }

    /**
     * Back goes to the first tab first; true when it was used here.
     */
    public boolean handleBackPress() {
        // From any tab but the first, Back scrolls to tab 0 with animation and is consumed; on the
        // first tab it is left to the caller.
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
            return true;
        }
        return false;
    }

    /**
     * Touches on the tabs' lists; true consumes them, which happens while a hint is on screen.
     */
    public boolean handleTouch(MotionEvent event) {
        // The event itself is not inspected; only whether a hint is active decides.
        return TutorialManager.getInstance().isActive();
    }

    /**
     * Shows the next home hint not yet seen (the drawer button, then search); false when none is
     * left or the home screen is not showing.
     */
    public boolean showTutorial() {
        // These checks cover calls made before the view exists or after the fragment is detached,
        // for example from a hint's callback.
        if (!isAdded() || menuButton == null || getMainActivity() == null) return false;
        TutorialView tutorialView = getMainActivity().getTutorialView();
        if (tutorialView == null) return false;
        // The menu hint passes a Refreshable that calls showTutorial again, so when TutorialView
        // invokes it, the next unseen hint, search, can follow. The search hint is the last one
        // and passes null.
        if (TutorialManager.getInstance().shouldShowTutorial("home_menu")) {
            tutorialView.showTutorial(menuButton, getString(R.string.tutorial_msg_home_menu), "home_menu", new Refreshable() {
                @Override
                public void refresh() {
                    showTutorial();
                }
            });
            return true;
        } else if (TutorialManager.getInstance().shouldShowTutorial("home_search")) {
            tutorialView.showTutorial(searchButton, getString(R.string.tutorial_msg_home_search), "home_search", null);
            return true;
        }
        return false;
    }

    @Override
    public void onMetaChanged() {
        updatePlayer(false);
    }

    @Override
    public void onPlaybackStarted() {
        // Refreshes the mini player and, if the track plays, starts the progress loop through
        // updatePlayer.
        updatePlayer(false);
        // The service has written the history row of the song it started.
        if (historyTabView != null) historyTabView.loadHistory();
    }

    @Override
    public void onPlaybackPaused() {
        // Stops the loop at once instead of waiting for its next run to find isPlaying false.
        handler.removeCallbacks(progressUpdater);
        if (controlPlayer != null) {
            controlPlayer.stopRotation();
        }
    }

    @Override
    public void onPlaylistChanged() {
        // Null until onCreateView has run; a change before that is picked up when the tabs are
        // built.
        if (playlistTabView != null) {
            playlistTabView.reloadPlaylists();
        }
    }
}
