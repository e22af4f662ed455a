/*
 * Renders a home-screen player widget and handles the taps on its buttons. updateWidget builds a
 * RemoteViews from the track that Widget41Provider.shownAudio returns, the theme index from
 * TutorialManager, the shuffle mode in the App settings, the favorite ids from the database and
 * the queue from the player service. It then pushes the result for one widget id.
 * buildActionIntent points every button back at this provider, so taps arrive in onReceive.
 * onReceive changes player or settings state and then calls app.updateWidgets. onUpdate and
 * updateAllWidgets both draw through updateWidget, for the ids they are given or for every placed
 * instance of this provider.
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

import androidx.core.content.ContextCompat;

import app.util.Logger;
import app.concurrent.ArtworkInfo;
import app.concurrent.ImageUtils;
import app.concurrent.TutorialManager;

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

public class Widget42Provider extends AppWidgetProvider {

    /**
     * The delete, disable and enable callbacks only log. Instances keep no per-widget state here,
     * so there is nothing to clean up.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug("Widget42Provider onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.debug("Widget42Provider onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("Widget42Provider onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each id gets its own fully rebuilt RemoteViews. If shownAudio returns null, updateWidget
        // returns early and that widget keeps its previous content.
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(appWidgetManager, context, appWidgetIds[i]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive turns the system update broadcasts into onUpdate. The switch below only
        // handles the custom actions that buildActionIntent wires to the buttons, and any other
        // action falls through untouched.
        super.onReceive(context, intent);
        if (intent == null || TextUtils.isEmpty(intent.getAction())) return;
        final App app = ((App) context.getApplicationContext());
        switch (intent.getAction()) {
            case "action_widget_prev":
                // The tap is dropped whenever ImageUtils.canRunEverySecond() returns false, and
                // then the widget is not redrawn either.
                if (!ImageUtils.canRunEverySecond()) break;
                try {
                    // When no service is bound, the request is parked on the App through
                    // setPendingAction. This code passes 1 for previous, 0 for play/pause and 2
                    // for next, each with -1 as the second argument. Any exception from the
                    // service is swallowed, so a failed tap is silent.
                    if (PlayerManager.instance.getService() == null)
                        app.setPendingAction(1, -1);
                    else PlayerManager.instance.getService().prev();
                } catch (Exception e) {
                }
                break;
            case "action_widget_play_pause":
                if (!ImageUtils.canRunEverySecond()) break;
                try {
                    if (PlayerManager.instance.getService() == null)
                        app.setPendingAction(0, -1);
                    else {
                        // Play/pause is a toggle that reads isPlaying at tap time, so the result
                        // depends on the service's current state, not on the icon shown.
                        if (PlayerManager.instance.getService().isPlaying())
                            PlayerManager.instance.getService().pause();
                        else PlayerManager.instance.getService().play();
                    }
                } catch (Exception e) {
                }
                break;
            case "action_widget_next":
                if (!ImageUtils.canRunEverySecond()) break;
                try {
                    if (PlayerManager.instance.getService() == null)
                        app.setPendingAction(2, -1);
                    else PlayerManager.instance.getService().next();
                } catch (Exception e) {
                }
                break;
            case "action_widget_change_shuffle":
                // Only mode 0 becomes 1, and any other value becomes 0, so a stored 2 would also
                // switch to 0. The settings value is written even when the service call throws,
                // for example when getService() is null. Settings and service can therefore differ
                // until the service applies the mode again.
                if (app.settings.shuffleMode == 0) {
                    try {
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
                app.updateWidgets();
                // Besides the redraw, other parts of the app are told through EventBus that the
                // shuffle mode changed from the widget.
                EventBus.getDefault().post(new ArtworkInfo("action_change_shuffle_widget"));
                break;
            case "action_widget_change_theme":
                // The theme only advances here. updateWidget reduces the stored value modulo 4, so
                // the four looks cycle.
                TutorialManager.getInstance().nextWidgetTheme();
                app.updateWidgets();
                break;
            case "action_widget_favorite":
                try {
                    AudioData audioData = Widget41Provider.shownAudio(app);
                    // Favorite song ids are stored as one string joined by a separator
                    final String favoriteIds = app.database.getFavoriteDao().getFavoriteIds();
                    boolean isFavorite = false;
                    // Membership compares the id's decimal string against each split piece, so it
                    // needs exact string equality. An empty or null id string means the track is
                    // not a favorite. If shownAudio returned null, getId throws here, nothing is
                    // changed, and the widget is still redrawn below.
                    if (!TextUtils.isEmpty(favoriteIds) && (Arrays.asList(favoriteIds.split("\u00a5\u00a5"))).contains(audioData.getId() + ""))
                        isFavorite = true;
                    if (isFavorite) {
                        // The favorite list is found by matching its name against the localized
                        // favorite-playlist string. Only the first match is changed, and if none
                        // matches, the tap changes nothing.
                        List<Playlist> playlists = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                        for (Playlist temp : playlists) {
                            if (temp.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                temp.removeSong(audioData.getId());
                                break;
                            }
                        }
                    } else {
                        List<Playlist> playlists = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                        for (Playlist temp : playlists) {
                            if (temp.getName().equals(context.getString(R.string.playlist_name_favorite))) {
                                temp.addSong(audioData.getId());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The redraw runs even after a swallowed exception, so the heart icon always
                // reflects what the database holds afterwards.
                app.updateWidgets();
                break;
        }
    }

    private static void updateWidget(final AppWidgetManager appWidgetManager, final Context context, final int widgetId) {
        final App app = ((App) context.getApplicationContext());
        // With no track to show, the widget is left as it was.
        AudioData audioData = Widget41Provider.shownAudio(app);
        if (audioData == null) return;
        Intent intent = new Intent(context, MainActivityNew.class);
        // Tapping the widget background opens MainActivityNew through an immutable PendingIntent
        // with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_42);
        mRemoteViews.setOnClickPendingIntent(R.id.widget_content, pendingIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.widget_ivTheme, buildActionIntent(context, "action_widget_change_theme"));
        mRemoteViews.setOnClickPendingIntent(R.id.widget_shuffle, buildActionIntent(context, "action_widget_change_shuffle"));
        mRemoteViews.setOnClickPendingIntent(R.id.widget_prev, buildActionIntent(context, "action_widget_prev"));
        mRemoteViews.setOnClickPendingIntent(R.id.widget_playPause, buildActionIntent(context, "action_widget_play_pause"));
        mRemoteViews.setOnClickPendingIntent(R.id.widget_next, buildActionIntent(context, "action_widget_next"));
        mRemoteViews.setOnClickPendingIntent(R.id.widget_favorite, buildActionIntent(context, "action_widget_favorite"));
        // Themes 0 and 1 use the black icon set
        boolean isBlackTheme = false;
        // For example, a stored theme of 6 gives 6 % 4 = 2: background widget_bg_2 with the light
        // icon set. A negative stored value would give a negative remainder, no case would match,
        // the layout's default background would stay, and the light icons would be used.
        switch (TutorialManager.getInstance().getWidgetTheme() % 4) {
            case 0:
                isBlackTheme = true;
                mRemoteViews.setInt(R.id.widget_content,
                        "setBackgroundResource", R.drawable.widget_bg_0);
                break;
            case 1:
                isBlackTheme = true;
                mRemoteViews.setInt(R.id.widget_content,
                        "setBackgroundResource", R.drawable.widget_bg_1);
                break;
            case 2:
                isBlackTheme = false;
                mRemoteViews.setInt(R.id.widget_content,
                        "setBackgroundResource", R.drawable.widget_bg_2);
                break;
            case 3:
                isBlackTheme = false;
                mRemoteViews.setInt(R.id.widget_content,
                        "setBackgroundResource", R.drawable.widget_bg_3);
                break;
        }
        mRemoteViews.setTextViewText(R.id.widget_tvTitle, audioData.getDisplayName());
        Bitmap bmp;
        // Artwork is chosen in order: the stored album-art file path, then on Android Q and later
        // a content-resolver thumbnail of the track URI at a 64sdp square, then the cached
        // thumbnail file for the track id.
        if (TextUtils.isEmpty(audioData.getAlbumArt())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    bmp = context.getContentResolver().loadThumbnail(Uri.parse(audioData.getUri()),
                            new Size(context.getResources().getDimensionPixelSize(R.dimen._64sdp), context.getResources().getDimensionPixelSize(R.dimen._64sdp)), null);
                    // A null or recycled thumbnail is turned into an exception so that it takes
                    // the same cached-file fallback as a failed load.
                    if (bmp == null || bmp.isRecycled()) throw new RuntimeException("bitmap error");
                } catch (Exception ex) {
                    bmp = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
                }
            } else {
                bmp = BitmapFactory.decodeFile(ImageUtils.getAudioThumbnailFile(audioData.getId()).getAbsolutePath());
            }
        } else {
            bmp = BitmapFactory.decodeFile(audioData.getAlbumArt());
        }
        // If every source fails, the thumbnail is never set, and because the RemoteViews is new
        // the layout's default image shows. A usable bitmap is cropped to a circle first.
        if (bmp != null && !bmp.isRecycled()) {
            mRemoteViews.setImageViewBitmap(R.id.widget_ivThumbnail, ImageUtils.makeCircleBitmap(bmp));
        }
        // This is the same favorite test as in onReceive, repeated here so the icon matches the
        // stored state at draw time.
        final String favoriteIds = app.database.getFavoriteDao().getFavoriteIds();
        boolean isFavorite = false;
        if (!TextUtils.isEmpty(favoriteIds) && (Arrays.asList(favoriteIds.split("\u00a5\u00a5"))).contains(audioData.getId() + ""))
            isFavorite = true;
        if (isBlackTheme) {
            mRemoteViews.setImageViewResource(R.id.widget_ivTheme, R.drawable.widget_black_ic_theme);
            mRemoteViews.setTextColor(R.id.widget_tvTitle, Color.BLACK);
            if (app.settings.shuffleMode == 0) {
                mRemoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.widget_black_ic_not_shuffle);
            } else {
                mRemoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.widget_black_ic_shuffle);
            }
            mRemoteViews.setImageViewResource(R.id.widget_ivPrev, R.drawable.widget_black_ic_prev);
            try {
                // If the service is missing, the exception skips this block and the play/pause
                // icon stays as the layout defines it.
                if (PlayerManager.instance.getService().isPlaying()) {
                    mRemoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.widget_black_ic_pause);
                } else {
                    mRemoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.widget_black_ic_play);
                }
            } catch (Exception ex) {
            }
            mRemoteViews.setImageViewResource(R.id.widget_ivNext, R.drawable.widget_black_ic_next);
            if (isFavorite) {
                mRemoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.ic_favorite_red);
            } else {
                mRemoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.widget_black_ic_favorite);
            }
            mRemoteViews.setInt(R.id.widget_line0, "setBackgroundColor",
                    ContextCompat.getColor(context, R.color.black10));
            mRemoteViews.setTextColor(R.id.widget_tvArtist, ContextCompat.getColor(context, R.color.black50));
            mRemoteViews.setTextColor(R.id.widget_tvPlaylist, ContextCompat.getColor(context, R.color.black50));
        } else {
            mRemoteViews.setImageViewResource(R.id.widget_ivTheme, R.drawable.ic_theme);
            mRemoteViews.setTextColor(R.id.widget_tvTitle, Color.WHITE);
            if (app.settings.shuffleMode == 0) {
                mRemoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.ic_not_shuffle);
            } else {
                mRemoteViews.setImageViewResource(R.id.widget_ivShuffle, R.drawable.ic_shuffle);
            }
            mRemoteViews.setImageViewResource(R.id.widget_ivPrev, R.drawable.ic_prev);
            try {
                if (PlayerManager.instance.getService().isPlaying()) {
                    mRemoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.ic_pause);
                } else {
                    mRemoteViews.setImageViewResource(R.id.widget_ivPlayPause, R.drawable.ic_play);
                }
            } catch (Exception ex) {
            }
            mRemoteViews.setImageViewResource(R.id.widget_ivNext, R.drawable.ic_next);
            if (isFavorite) {
                mRemoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.ic_favorite_red);
            } else {
                mRemoteViews.setImageViewResource(R.id.widget_ivFavorite, R.drawable.ic_favorite);
            }
            mRemoteViews.setInt(R.id.widget_line0, "setBackgroundColor",
                    ContextCompat.getColor(context, R.color.white10));
            mRemoteViews.setTextColor(R.id.widget_tvArtist, ContextCompat.getColor(context, R.color.white50));
            mRemoteViews.setTextColor(R.id.widget_tvPlaylist, ContextCompat.getColor(context, R.color.white50));
        }

        // Artist text is set after the color branches, since those only style the view and not its
        // content.
        mRemoteViews.setTextViewText(R.id.widget_tvArtist, audioData.getArtist());
        try {
            PlayerManager playerManager = PlayerManager.instance;
            // The queue position is shown 1-based: position 4 in a queue of 10 displays as "5/10".
            // With no service the exception leaves the layout's default text.
            mRemoteViews.setTextViewText(R.id.widget_tvPlaylist,
                    (playerManager.getService().getQueuePosition() + 1) + "/" + playerManager.getService().getQueue().length);
        } catch (Exception ex) {
        }
        // updateAppWidget replaces the whole view, so any view the code above left unset reverts
        // to its layout default instead of keeping its earlier value.
        appWidgetManager.updateAppWidget(widgetId, mRemoteViews);
    }

    private static PendingIntent buildActionIntent(Context context, String action) {
        // This is an explicit intent aimed at this provider class, so the broadcast reaches
        // onReceive here even though its action is a custom string.
        Intent active = new Intent(context, Widget42Provider.class);
        active.setAction(action);
        // Every action shares request code 0 and the same flags. The intents still stay separate because
        // PendingIntent matching compares the action string, so each button needs its own action
        // name or it would reuse another button's intent.
        return PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void updateAllWidgets(final Context context) {
        // Only widgets registered for this provider's component are refreshed. With none placed,
        // the array is empty and nothing runs.
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, Widget42Provider.class));
        for (int i = 0; i < allWidgetIds.length; i++) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(appWidgetManager, context, allWidgetIds[i]);
        }
    }
}
