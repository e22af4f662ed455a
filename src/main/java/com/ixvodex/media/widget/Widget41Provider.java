/*
 * Drives a home-screen music widget. It draws the track title, artwork, favourite state, shuffle
 * mode and play state into RemoteViews, and wires each button to a broadcast back to this same
 * provider. updateWidget reads shared state from App, the PlayerManager service singleton, the
 * favourites DAO and the widget theme counter in TutorialManager, and updateAllWidgets runs it for
 * every placed instance. onReceive handles the button broadcasts in two ways. It changes the
 * theme, favourite or shuffle state and then calls app.updateWidgets(), or it forwards play,
 * previous and next to the service, recording a pending action when the service is absent.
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
import android.os.Bundle;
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

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class Widget41Provider extends AppWidgetProvider {

    /**
     * Every button uses request code 0 and the same target class, so the PendingIntents differ
     * only by action. Because intent matching includes the action, each button still gets its own
     * broadcast. An explicit mutability flag such as FLAG_IMMUTABLE is required for apps targeting
     * Android 12 and later.
     */
    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, Widget41Provider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The track the three widgets show and toggle as a favourite: app.currentAudio first.
     * Otherwise the service's current id, or lastAudioId when the service reports -1 or is not
     * running, looked up in listMusicById. Null when none is found or the lookup fails.
     */
    static AudioData shownAudio(App app) {
        if (app.currentAudio != null) return app.currentAudio;
        try {
            long audioId = PlayerManager.instance.getService() != null ? PlayerManager.instance.getService().getAudioId() : -1;
            if (audioId == -1) {
                audioId = app.settings.lastAudioId;
            }
            return DataHolderNew.listMusicById.get(audioId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The track comes from shownAudio. If none is found, this widget is not updated at all.
     */
    private static void updateWidget(AppWidgetManager appWidgetManager, Context context, int widgetId) {
        App app = (App) (context.getApplicationContext());
        AudioData audioData = shownAudio(app);
        // Returning without calling updateAppWidget leaves the widget as it was last drawn, or as
        // the layout defines it when the widget is new.
        if (audioData == null) {
            return;
        }

        Intent iContent = new Intent(context, MainActivityNew.class);
        // Tapping the widget body opens the main screen. With request code 0 and no action or
        // extras, all instances share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, iContent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_41);
        remoteViews.setOnClickPendingIntent(R.id.widget_content, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_ivTheme, createActionIntent(context, "action_widget_change_theme"));
        remoteViews.setOnClickPendingIntent(R.id.widget_shuffle, createActionIntent(context, "action_widget_change_shuffle"));
        remoteViews.setOnClickPendingIntent(R.id.widget_prev, createActionIntent(context, "action_widget_prev"));
        remoteViews.setOnClickPendingIntent(R.id.widget_playPause, createActionIntent(context, "action_widget_play_pause"));
        remoteViews.setOnClickPendingIntent(R.id.widget_next, createActionIntent(context, "action_widget_next"));
        remoteViews.setOnClickPendingIntent(R.id.widget_favorite, createActionIntent(context, "action_widget_favorite"));

        boolean darkTheme = false;
        // The modulo folds any counter value onto four backgrounds; for example, 6 % 4 = 2 picks
        // widget_bg_2 with the white title and light icons. Cases 0 and 1 set darkTheme, which
        // selects the black icons and black title below. A negative counter leaves a negative
        // remainder that matches no case, so the layout's background stays and darkTheme remains
        // false.
        switch (TutorialManager.getInstance().getWidgetTheme() % 4) {
            case 0:
                remoteViews.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_0);
                darkTheme = true;
                break;
            case 1:
                remoteViews.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_1);
                darkTheme = true;
                break;
            case 2:
                remoteViews.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_2);
                break;
            case 3:
                remoteViews.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.widget_bg_3);
                break;
        }

        remoteViews.setTextViewText(R.id.widget_tvTitle, audioData.getDisplayName());

        Bitmap bitmap;
        // Artwork comes from the album-art file path when one is set. Otherwise, on Android 10 (Q)
        // and later it comes from a system thumbnail for the content URI, falling back to the
        // cached thumbnail file for the track id. Below Q it comes from the cached file directly.
        if (TextUtils.isEmpty(audioData.getAlbumArt())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                bitmap = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
            } else {
                try {
                    // loadThumbnail exists only from API 29, which is why the version check is
                    // needed. The requested size is the _50sdp dimension on both sides.
                    bitmap = context.getContentResolver().loadThumbnail(Uri.parse(audioData.getUri()),
                            new Size(context.getResources().getDimensionPixelSize(R.dimen._50sdp), context.getResources().getDimensionPixelSize(R.dimen._50sdp)),
                            null);
                    // Turning a null or recycled result into an exception sends it to the same
                    // cached-file fallback as a load failure.
                    if (bitmap == null || bitmap.isRecycled()) {
                        throw new RuntimeException("bitmap error");
                    }
                } catch (Exception e) {
                    bitmap = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
                }
            }
        } else {
            bitmap = BitmapFactory.decodeFile(audioData.getAlbumArt());
        }
        // decodeFile returns null for a missing or unreadable file, and the thumbnail view is then
        // left as the layout defines it.
        if (bitmap != null && !bitmap.isRecycled()) {
            remoteViews.setImageViewBitmap(R.id.widget_ivThumbnail, ImageUtils.makeCircleBitmap(bitmap));
        }

        boolean isFavorite = false;
        // Favourite ids come back as one string joined by "¥¥". Membership is tested on the track
        // id as a decimal string, so id 42 matches only the token "42" and not "142". An empty or
        // null string means no favourites.
        String favoriteListId = app.database.getFavoriteDao().getFavoriteIds();
        if (!TextUtils.isEmpty(favoriteListId)) {
            isFavorite = Arrays.asList(favoriteListId.split("¥¥")).contains(audioData.getId() + "");
        }
        // Both branches set the theme, previous and next icons, the title colour and the shuffle
        // and favourite icons. The favourite-on icon is the same drawable in either branch.
        if (darkTheme) {
            remoteViews.setImageViewResource(R.id.widget_ivTheme, R.drawable.widget_black_ic_theme);
            remoteViews.setTextColor(R.id.widget_tvTitle, Color.BLACK);
            if (app.settings.shuffleMode == 0) {
                remoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.notify_black_ic_shuffle);
            } else {
                remoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.widget_black_ic_shuffle);
            }
            remoteViews.setImageViewResource(R.id.widget_ivPrev, R.drawable.widget_black_ic_prev);
            // getService() can return null, and the caught exception then leaves the play/pause
            // icon as the layout defines it.
            try {
                if (PlayerManager.instance.getService().isPlaying()) {
                    remoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.notify_black_ic_pause);
                } else {
                    remoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.widget_black_ic_play);
                }
            } catch (Exception e) {
            }
            remoteViews.setImageViewResource(R.id.widget_ivNext, R.drawable.widget_black_ic_next);
            if (isFavorite) {
                remoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.notify_black_ic_favorite);
            } else {
                remoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.widget_black_ic_favorite);
            }
        } else {
            remoteViews.setImageViewResource(R.id.widget_ivTheme, R.drawable.widget_light_ic_theme);
            remoteViews.setTextColor(R.id.widget_tvTitle, Color.WHITE);
            if (app.settings.shuffleMode == 0) {
                remoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.notify_light_ic_shuffle);
            } else {
                remoteViews.setImageViewResource(R.id.widget_ivShuffle, 2131231358);
            }
            remoteViews.setImageViewResource(R.id.widget_ivPrev, R.drawable.notify_light_ic_prev);
            try {
                if (PlayerManager.instance.getService().isPlaying()) {
                    remoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.notify_light_ic_pause);
                } else {
                    remoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.notify_light_ic_play);
                }
            } catch (Exception e) {
            }
            remoteViews.setImageViewResource(R.id.widget_ivNext, R.drawable.notify_light_ic_next);
            if (isFavorite) {
                remoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.notify_black_ic_favorite);
            } else {
                remoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.notify_light_ic_unfavorite);
            }
        }

        // A single updateAppWidget call replaces the whole widget with these RemoteViews, so
        // anything not set above reverts to the layout's defaults.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Redraws every placed instance of this provider. With none placed the loop does nothing, and
     * instances with no track to show are skipped inside updateWidget.
     */
    public static void updateAllWidgets(Context context) {
        ComponentName thisWidget = new ComponentName(context, Widget41Provider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        for (int widgetId : appWidgetIds) {
            updateWidget(AppWidgetManager.getInstance(context), context, widgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug( "Widget41Provider onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.debug( "Widget41Provider onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug( "Widget41Provider onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so that standard widget broadcasts such as APPWIDGET_UPDATE
        // still reach onUpdate and the other callbacks. The custom actions below are unknown to it
        // and pass through.
        super.onReceive(context, intent);
        // A broadcast without an action stops here, after that standard dispatch.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        App app = (App) (context.getApplicationContext());
        switch (intent.getAction()) {
            case "action_widget_change_theme":
                // Advances the stored theme counter, and the redraw then picks the background from
                // it modulo 4.
                TutorialManager.getInstance().nextWidgetTheme();
                app.updateWidgets();
                break;
            case "action_widget_favorite":
                // Toggles the track the widget shows (shownAudio) in the first playlist whose name
                // equals playlist_name_favorite. If no such playlist exists, nothing changes. Any
                // exception skips the toggle, but the widgets are still redrawn.
                boolean isNew = false;
                try {
                    AudioData audioData = shownAudio(app);
                    String favoriteListId = app.database.getFavoriteDao().getFavoriteIds();
                    if (!TextUtils.isEmpty(favoriteListId)) {
                        // isNew is true when the track's id string is absent from the stored
                        // favourites, so the tap adds it; when the id is present, the tap removes
                        // it.
                        isNew = !Arrays.asList(favoriteListId.split("¥¥")).contains(audioData.getId() + "");
                    } else {
                        isNew = true;
                    }
                    if (isNew) {
                        // Playlists are loaded anew on each tap, and the favourites list is found
                        // by comparing names with the localized playlist_name_favorite string.
                        List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                        for (Playlist playlist : listPlaylist) {
                            if (playlist.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                playlist.addSong(audioData.getId());
                                break;
                            }
                        }
                    } else {
                        List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                        for (Playlist playlist : listPlaylist) {
                            if (playlist.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                playlist.removeSong(audioData.getId());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                app.updateWidgets();
                break;
            case "action_widget_change_shuffle":
                // Only 0 and non-zero are told apart. From 0 a tap sets 1, and from any other
                // value it sets 0.
                if (app.settings.shuffleMode == 0) {
                    try {
                        PlayerManager.instance.getService().setShuffleMode(1);
                    } catch (Exception e) {
                    }
                    // The setting is saved even when the service call above failed or the service
                    // is not running, so the widget shows the new mode either way.
                    app.settings.setShuffleMode(1);
                } else {
                    try {
                        PlayerManager.instance.getService().setShuffleMode(0);
                    } catch (Exception e) {
                    }
                    app.settings.setShuffleMode(0);
                }
                app.updateWidgets();
                // Posts on the default EventBus so subscribers elsewhere can react to a shuffle
                // change that started in the widget.
                EventBus.getDefault().post(new ArtworkInfo("action_change_shuffle_widget"));
                break;
            case "action_widget_play_pause":
                // The tap is handled only when canRunEvery1200Millis returns true, and is ignored
                // otherwise. The same gate guards previous and next below.
                if (ImageUtils.canRunEvery1200Millis()) {
                    try {
                        if (PlayerManager.instance.getService() == null) {
                            // With no service, the request is recorded through setPendingAction
                            // with code 0 for play/pause (1 for previous and 2 for next below) and
                            // -1 as the second argument. The break then leaves the switch.
                            app.setPendingAction(0, -1);
                            break;
                        }
                        if (PlayerManager.instance.getService().isPlaying()) {
                            PlayerManager.instance.getService().pause();
                        } else {
                            PlayerManager.instance.getService().play();
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case "action_widget_prev":
                if (ImageUtils.canRunEvery1200Millis()) {
                    try {
                        if (PlayerManager.instance.getService() == null) {
                            app.setPendingAction(1, -1);
                            break;
                        }
                        PlayerManager.instance.getService().prev();
                    } catch (Exception e) {
                    }
                }
                break;
            case "action_widget_next":
                if (ImageUtils.canRunEvery1200Millis()) {
                    try {
                        if (PlayerManager.instance.getService() == null) {
                            app.setPendingAction(2, -1);
                            break;
                        }
                        PlayerManager.instance.getService().next();
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(appWidgetManager, context, appWidgetIds[i]);
        }
    }
}
