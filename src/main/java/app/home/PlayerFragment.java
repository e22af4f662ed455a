/*
 * Ties a fragment to the playback service's local broadcasts and to its host activity's action
 * callbacks, and turns each event into a call on an empty hook method. onCreate caches the host as
 * MainActivityNew, registers five receivers and then calls refreshList. onDestroy unregisters
 * those same five instances. Between onStart and onStop a single ActionListener sits in the
 * activity's callbacks list and calls refreshList on the UI thread whenever onAction fires. The
 * host must be a MainActivityNew whose application is an App, or the casts in onCreate throw
 * ClassCastException.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvodex.media.activity.ActionListener;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.service.MediaPlaybackService;

public class PlayerFragment extends Fragment {
    /**
     * Set in onCreate; onStart and onStop dereference it, so they rely on onCreate having run
     * first.
     */
    private MainActivityNew activity;
    /**
     * Non-null only between onStart and onStop, so that onStop can remove exactly the instance
     * that onStart added.
     */
    private ActionListener actionListener;
    public void refreshList() {
    }

    public MainActivityNew getMainActivity() {
        return activity;
    }

    /**
     * Each receiver only forwards to its hook. They are held as fields so that onDestroy can
     * unregister the same instances that were registered.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerFragment.this.onMetaChanged();
        }
    };

    private BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerFragment.this.onPlaybackPaused();
        }
    };

    private BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerFragment.this.onPlaybackStarted();
        }
    };

    /**
     * Filters on the same queue-changed action as queueReceiver, so one such broadcast calls both
     * onPlaylistChanged and onQueueChanged.
     */
    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerFragment.this.onPlaylistChanged();
        }
    };

    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerFragment.this.onQueueChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = (App) getActivity().getApplication();
        activity = (MainActivityNew) getActivity();
        // Receivers are registered before the first refreshList, and they stay registered across
        // stop and start until onDestroy.
        registerReceivers();

        refreshList();
    }

    public void registerReceivers() {
        // LocalBroadcastManager delivers only intents sent within this process, matched on the
        // action strings taken from the service's companion.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(metaChangedReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionMetaChanged()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pausedReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPaused()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(startedReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionPlaying()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(playlistReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionQueueChanged()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(queueReceiver, new IntentFilter(MediaPlaybackService.Companion.getActionQueueChanged()));
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy; a receiver left registered would keep this fragment
        // reachable after it is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(metaChangedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pausedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(startedReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(queueReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new listener is added to the activity on every start and removed on stop.
        actionListener = new ActionListener() {
            @Override
            public void onAction() {
                // Posting to the activity makes refreshList run on the UI thread whichever thread
                // calls onAction.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        };
        activity.callbacks.add(actionListener);
    }

    @Override
    public void onStop() {
        // Must remove the same instance before nulling it; a new listener is built on the next
        // onStart.
        activity.callbacks.remove(actionListener);
        actionListener = null;
        super.onStop();
    }

    /**
     * Hooks called by the receivers above; all are empty here, as is refreshList.
     */
    public void onPlaylistChanged() {
    }

    public void onMetaChanged() {
    }

    public void onQueueChanged() {

    }

    public void onPlaybackStarted() {
    }

    public void onPlaybackPaused() {
    }
}
