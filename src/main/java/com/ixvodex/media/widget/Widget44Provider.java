/*
 * Drives a home-screen music widget and handles its button presses. updateWidget builds one
 * RemoteViews per widget id with the shown track's title, artist, artwork, queue position, theme
 * colors and button icons, and wires each button to a broadcast back to this same provider.
 * onReceive handles those broadcasts. Playback buttons call the player service when it exists, or
 * hand a pending action code to the App when it does not. The shuffle, theme and favorite buttons
 * change stored state and then ask the App to redraw the widgets. The track list inside the widget
 * is filled by WidgetRemoteViewsService, and its item clicks come back here through a fill-in
 * intent on a shared template. State is read fresh on every render from app.settings, the favorite
 * DAO, TutorialManager's widget theme and PlayerManager.instance.
 */
package com.ixvodex.media.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.widget.RemoteViews;

import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;
import app.concurrent.TutorialManager;

import app.util.Logger;

import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider keeps no fields of its own, so every render and every action reads the current
 * shared state again.
 */
public class Widget44Provider extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug("Widget44Provider onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.debug("Widget44Provider onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("Widget44Provider onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Logger.info("onReceive widgetProvider 44 " + intent.getAction());

        // Only non-empty actions reach the switch. Actions not listed below, including the
        // standard widget broadcasts that super.onReceive already handled, match no case and do
        // nothing more.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            App app = (App) context.getApplicationContext();

            switch (intent.getAction()) {
                case "action_widget_click_item_lv":
                    // Taps rejected by ImageUtils.canRunEverySecond are dropped entirely, with no
                    // service call and no pending action recorded; the same gate guards all four
                    // playback actions.
                    if (ImageUtils.canRunEverySecond()) {
                        try {
                            // With no bound service the request goes to App.setPendingAction as
                            // code 3 plus the tapped index. Play/pause, previous and next use
                            // codes 0, 1 and 2 below, with -1 because they have no list index.
                            if (PlayerManager.instance.getService() == null) {
                                // The position extra comes from the row's fill-in intent set in
                                // WidgetRemoteViewsFactory.getViewAt; 0 is used if it is absent.
                                app.setPendingAction(3, intent.getIntExtra("position", 0));
                            } else {
                                PlayerManager.instance.getService().playAt(intent.getIntExtra("position", 0));
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "action_widget_play_pause":
                    if (ImageUtils.canRunEverySecond()) {
                        try {
                            if (PlayerManager.instance.getService() == null) {
                                app.setPendingAction(0, -1);
                            } else {
                                // The toggle reads the service's current isPlaying state, so one
                                // button serves both pause and resume.
                                if (PlayerManager.instance.getService().isPlaying()) {
                                    PlayerManager.instance.getService().pause();
                                } else {
                                    PlayerManager.instance.getService().play();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "action_widget_next":
                    if (ImageUtils.canRunEverySecond()) {
                        try {
                            if (PlayerManager.instance.getService() == null) {
                                app.setPendingAction(2, -1);
                            } else {
                                PlayerManager.instance.getService().next();
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "action_widget_prev":
                    if (ImageUtils.canRunEverySecond()) {
                        try {
                            if (PlayerManager.instance.getService() == null) {
                                app.setPendingAction(1, -1);
                            } else {
                                PlayerManager.instance.getService().prev();
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "action_widget_change_shuffle":
                    // shuffleMode 0 switches the service to shuffle mode 1, and any other value
                    // switches it back to 0. The setting is saved even if the service call throws,
                    // so the widget icon follows the stored mode.
                    if (app.settings.shuffleMode == 0) {
                        try {
                            // Shuffle is not gated by canRunEverySecond. If getService() returns
                            // null this call throws and the exception is swallowed.
                            PlayerManager.instance.getService().setShuffleMode(1);
                        } catch (Exception e) {
                        }
                        app.settings.setShuffleMode(1);
                    } else {
                        try {
                            PlayerManager.instance.getService().setShuffleMode(0);
                        } catch (Exception e) {
                        }
                        app.settings.setShuffleMode(0);
                    }
                    // Redraws all widgets through the App, then posts an ArtworkInfo event on the
                    // default EventBus for any subscriber that tracks shuffle changes.
                    app.updateWidgets();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ArtworkInfo("action_change_shuffle_widget"));
                    break;
                case "action_widget_change_theme":
                    // Advances the stored theme index. updateWidget and the list factory read it
                    // modulo 4, so repeated taps cycle through four looks.
                    TutorialManager.getInstance().nextWidgetTheme();
                    app.updateWidgets();
                    break;
                case "action_widget_favorite":
                    try {
                        // The toggle targets the track resolved by the same call updateWidget
                        // uses, so it acts on the track the widget shows. If that is null, the
                        // exception is swallowed and only the redraw runs.
                        AudioData audioData = Widget41Provider.shownAudio(app);
                        // getFavoriteIds yields all favorite ids in one string. Membership is
                        // tested by splitting it and comparing text tokens with the decimal id,
                        // e.g. id 42 matches the token "42".
                        String strId = app.database.getFavoriteDao().getFavoriteIds();
                        if (!TextUtils.isEmpty(strId)) {
                            ArrayList<String> audioList = new ArrayList<>(Arrays.asList(strId.split("\u00a5\u00a5")));
                            // If the track is already a favorite it is removed, otherwise it is
                            // added. Only the first playlist whose name equals the localized
                            // favorite playlist name is changed.
                            if (audioList.contains("" + audioData.getId())) {
                                List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                                for (Playlist playlist : listPlaylist) {
                                    if (playlist.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                        playlist.removeSong(audioData.getId());
                                        break;
                                    }
                                }
                            } else {
                                List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                                for (Playlist playlist : listPlaylist) {
                                    if (playlist.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                        playlist.addSong(audioData.getId());
                                        break;
                                    }
                                }
                            }
                        } else {
                            // An empty id string means no favorites exist yet, so the track can
                            // only be added.
                            List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                            for (Playlist playlist : listPlaylist) {
                                if (playlist.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                    playlist.addSong(audioData.getId());
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // The redraw runs even when the toggle failed, so the favorite icon follows
                    // whatever getFavoriteIds returns now.
                    app.updateWidgets();
                    break;
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each id Android asks to refresh gets a full rebuild; nothing is patched partially.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(appWidgetManager, context, appWidgetIds[i]);
        }
    }

    /**
     * Every action shares request code 0 and differs only in its action string, which Intent
     * equality compares, so each button gets its own PendingIntent. The explicit component sends
     * the broadcast to this provider's onReceive. The flag is mutable because the list template
     * must accept each row's fill-in extras.
     */
    private static PendingIntent buildActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, Widget44Provider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds the full RemoteViews for one widget id and pushes it. The track comes from
     * Widget41Provider.shownAudio. If nothing resolves, the method returns and the widget keeps
     * its previous content.
     */
    private static void updateWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId) {
        App app = (App) context.getApplicationContext();
        AudioData audioData = Widget41Provider.shownAudio(app);
        if (audioData == null) {
            return;
        }
        // Tapping the widget body opens MainActivityNew. This intent is immutable because nothing
        // fills it in.
        Intent playerActi = new Intent(context, MainActivityNew.class);
        PendingIntent piPlayer = PendingIntent.getActivity(context, 0, playerActi, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViewsSmallView = new RemoteViews(context.getPackageName(), R.layout.widget_44);
        // isBlackTheme becomes true for theme indexes 0 and 1, which selects dark icons and black
        // text below. Indexes 2 and 3 leave it false and get white foregrounds.
        boolean isBlackTheme = false;

        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_content, piPlayer);
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_ivTheme, buildActionPendingIntent(context, "action_widget_change_theme"));
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_shuffle, buildActionPendingIntent(context, "action_widget_change_shuffle"));
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_prev, buildActionPendingIntent(context, "action_widget_prev"));
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_playPause, buildActionPendingIntent(context, "action_widget_play_pause"));
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_next, buildActionPendingIntent(context, "action_widget_next"));
        remoteViewsSmallView.setOnClickPendingIntent(R.id.widget_favorite, buildActionPendingIntent(context, "action_widget_favorite"));

        // Modulo 4 maps any stored theme count onto four backgrounds, e.g. 6 % 4 = 2 picks
        // widget_bg_2. A negative count gives a negative remainder that matches no case, so the
        // layout's default background stays.
        switch (TutorialManager.getInstance().getWidgetTheme() % 4) {
            case 0:
                remoteViewsSmallView.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_0);
                isBlackTheme = true;
                break;
            case 1:
                remoteViewsSmallView.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_1);
                isBlackTheme = true;
                break;
            case 2:
                remoteViewsSmallView.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_2);
                break;
            case 3:
                remoteViewsSmallView.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_3);
                break;
        }

        remoteViewsSmallView.setTextViewText(R.id.widget_tvTitle, audioData.getDisplayName());

        Bitmap bitmap;
        // Artwork is looked for in this order. The album art path is used if it is set. Otherwise,
        // on Android 10 and later, the media store thumbnail for the track URI is loaded at 64sdp
        // square, with the cached thumbnail file from ImageUtils as fallback. Below Android 10 the
        // cached file is used directly.
        if (TextUtils.isEmpty(audioData.getAlbumArt())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    bitmap = context.getContentResolver().loadThumbnail(
                            Uri.parse(audioData.getUri()), new Size(context.getResources().getDimensionPixelSize(R.dimen._64sdp),
                                    context.getResources().getDimensionPixelSize(R.dimen._64sdp)), null);
                    // A null or recycled bitmap is turned into an exception so that the same catch
                    // falls back to the cached file.
                    if (bitmap == null || bitmap.isRecycled()) {
                        throw new RuntimeException("bitmap error");
                    }
                } catch (Exception e) {
                    bitmap = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
                }
            } else {
                bitmap = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
            }
        } else {
            bitmap = BitmapFactory.decodeFile(audioData.getAlbumArt());
        }
        // decodeFile returns null when the file is missing, and then the thumbnail keeps the
        // layout's default image; a decoded bitmap first goes through ImageUtils.makeCircleBitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap = ImageUtils.makeCircleBitmap(bitmap);
            remoteViewsSmallView.setImageViewBitmap(R.id.widget_ivThumbnail, bitmap);
        }

        // This is the same favorite test as in onReceive: the id string is split and compared as
        // text.
        boolean isFavorite = false;
        String strId = app.database.getFavoriteDao().getFavoriteIds();
        if (!TextUtils.isEmpty(strId)) {
            ArrayList<String> audioList = new ArrayList<>(Arrays.asList(strId.split("\u00a5\u00a5")));
            if (audioList.contains("" + audioData.getId())) {
                isFavorite = true;
            }
        }

        // Each theme branch sets the theme button, title color, shuffle, previous, play/pause,
        // next and favorite icons, both divider lines and the secondary text colors. A change to
        // one branch usually needs the matching change in the other.
        if (isBlackTheme) {
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivTheme, R.drawable.widget_black_ic_theme);
            remoteViewsSmallView.setTextColor(R.id.widget_tvTitle, Color.BLACK);
            // The shuffle icon follows app.settings.shuffleMode rather than the service, so it
            // still shows a mode when no service is bound.
            if (app.settings.shuffleMode == 0) {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivShuffle, 2131231342);
            } else {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivShuffle, R.drawable.widget_black_ic_shuffle);
            }
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivPrev, R.drawable.widget_black_ic_prev);
            // With no service isPlaying throws, the play/pause icon is not set, and the layout's
            // default shows.
            try {
                if (PlayerManager.instance.getService().isPlaying()) {
                    remoteViewsSmallView.setImageViewResource(R.id.widget_ivPlayPause, 2131231343);
                } else {
                    remoteViewsSmallView.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.widget_black_ic_play);
                }
            } catch (Exception e) {
            }
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivNext, R.drawable.widget_black_ic_next);
            if (isFavorite) {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivFavorite, 2131231348);
            } else {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivFavorite, R.drawable.widget_black_ic_favorite);
            }
            remoteViewsSmallView.setInt(R.id.widget_line0, "setBackgroundColor", androidx.core.content.ContextCompat.getColor(context, R.color.black10));
            remoteViewsSmallView.setTextColor(R.id.widget_tvArtist, androidx.core.content.ContextCompat.getColor(context, R.color.black50));
            remoteViewsSmallView.setTextColor(R.id.widget_tvPlaylist, androidx.core.content.ContextCompat.getColor(context, R.color.black50));
            remoteViewsSmallView.setInt(R.id.widget_line1, "setBackgroundColor", androidx.core.content.ContextCompat.getColor(context, R.color.black10));
        } else {
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivTheme, 2131231359);
            remoteViewsSmallView.setTextColor(R.id.widget_tvTitle, Color.WHITE);
            if (app.settings.shuffleMode == 0) {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivShuffle, 2131231354);
            } else {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivShuffle, 2131231358);
            }
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivPrev, 2131231357);
            try {
                if (PlayerManager.instance.getService().isPlaying()) {
                    remoteViewsSmallView.setImageViewResource(R.id.widget_ivPlayPause, 2131231355);
                } else {
                    remoteViewsSmallView.setImageViewResource(R.id.widget_ivPlayPause, 2131231356);
                }
            } catch (Exception e) {
            }
            remoteViewsSmallView.setImageViewResource(R.id.widget_ivNext, 2131231353);
            if (isFavorite) {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivFavorite, 2131231348);
            } else {
                remoteViewsSmallView.setImageViewResource(R.id.widget_ivFavorite, 2131231352);
            }
            remoteViewsSmallView.setInt(R.id.widget_line0, "setBackgroundColor", androidx.core.content.ContextCompat.getColor(context, R.color.white10));
            remoteViewsSmallView.setTextColor(R.id.widget_tvArtist, androidx.core.content.ContextCompat.getColor(context, R.color.white50));
            remoteViewsSmallView.setTextColor(R.id.widget_tvPlaylist, androidx.core.content.ContextCompat.getColor(context, R.color.white50));
            remoteViewsSmallView.setInt(R.id.widget_line1, "setBackgroundColor", androidx.core.content.ContextCompat.getColor(context, R.color.white10));
        }

        remoteViewsSmallView.setTextViewText(R.id.widget_tvArtist, audioData.getArtist());

        // Shows the one-based queue position over the queue length, e.g. index 4 of a 12-item
        // queue reads "5/12". The text is skipped when the service is missing or throws.
        try {
            remoteViewsSmallView.setTextViewText(R.id.widget_tvPlaylist, (PlayerManager.instance.getService().getQueuePosition() + 1) + "/" + PlayerManager.instance.getService().getQueue().length);
        } catch (Exception e) {
        }

        // The list is backed by WidgetRemoteViewsService. Notifying a data change makes the
        // factory's onDataSetChanged reload its rows on every redraw.
        remoteViewsSmallView.setRemoteAdapter(R.id.widget_lv, new Intent(context, WidgetRemoteViewsService.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_lv);
        // Row clicks merge each row's fill-in intent into this template and arrive in onReceive as
        // action_widget_click_item_lv.
        remoteViewsSmallView.setPendingIntentTemplate(R.id.widget_lv, buildActionPendingIntent(context, "action_widget_click_item_lv"));

        // The new RemoteViews fully replaces what this widget id showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViewsSmallView);
    }

    /**
     * Redraws every placed instance of this provider; with none placed the loop does nothing. The
     * method gets the AppWidgetManager itself, so code outside the widget callbacks can call it.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, Widget44Provider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            updateWidget(appWidgetManager, context, appWidgetIds[i]);
        }
    }
}
