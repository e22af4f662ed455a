/*
 * Supplies the rows of the widget's track list. loadCurrentList builds the list from the player
 * service queue, mapping each id to its AudioData in DataHolderNew.listMusicAllSorted. When that
 * yields nothing, it rebuilds the list from the last source saved in app.settings. The list is
 * loaded at construction and again on each onDataSetChanged. getViewAt renders one row per entry,
 * colors it by widget theme and highlights the service's current queue position. Each row's
 * fill-in intent carries its position back to Widget44Provider.
 */
package com.ixvodex.media.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.concurrent.TutorialManager;

import app.util.Logger;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Favorite;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * These are the rows currently served. getCount, getItemId and getViewAt all read this list,
     * and it is refilled in place rather than reassigned.
     */
    private ArrayList<AudioData> audioList = new ArrayList<>();
    private App app;

    public WidgetRemoteViewsFactory(Context context) {
        this.context = context;
        app = (App) context.getApplicationContext();
        // The list is loaded eagerly so that getCount has a value before any onDataSetChanged
        // call.
        loadCurrentList();
    }

    private void loadCurrentList() {
        ArrayList<AudioData> audioDatas = new ArrayList<>();
        try {
            // Ids with no matching entry in listMusicAllSorted are skipped, so the row count can
            // be below the queue length. Matching is a linear scan per id, e.g. 50 ids over 2000
            // tracks means up to 100000 comparisons.
            long[] idList = PlayerManager.instance.getService().getQueue();
            for (long l : idList) {
                for (AudioData audioData : DataHolderNew.listMusicAllSorted) {
                    if (audioData.getId() == l) {
                        audioDatas.add(audioData);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A missing service throws here and is only logged; the saved-source fallback below
            // then runs.
            Logger.error("gen current list audioData: " + e.getMessage());
        }
        if (audioDatas.size() == 0) {
            try {
                // A lastAudioId of -1 skips the fallback and leaves the list empty.
                if (app.settings.lastAudioId != -1) {
                    long[] idList = null;
                    // lastFolderId selects which saved source folderPath names. A value outside 0
                    // to 4 leaves idList null and the list empty.
                    long lastFolderId = app.settings.lastFolderId;
                    if (lastFolderId == 0) {
                        if (app.settings.folderPath.equals("$$$")) {
                            //top rated
                            idList = new long[Favorite.topRated.size()];
                            for (int i = 0; i < idList.length; i++) {
                                idList[i] = Favorite.topRated.get(i).getId();
                            }
                        } else {
                            //playlist
                            List<Playlist> listPlaylist = Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                            for (Playlist playlist : listPlaylist) {
                                // parseLong throws on a non-numeric folderPath, which the outer
                                // catch logs. When no playlist id matches, idList stays null.
                                if (playlist.getId() == Long.parseLong(app.settings.folderPath)) {
                                    idList = new long[playlist.getSongs().size()];
                                    for (int i = 0; i < idList.length; i++) {
                                        idList[i] = playlist.getSongs().get(i).getId();
                                    }

                                    break;
                                }
                            }
                        }
                    } else if (lastFolderId == 1) {
                        //folder
                        if (DataHolderNew.listMusicByFolder.get(app.settings.folderPath) != null) {
                            // When the map has no entry for folderPath, idList stays null; the
                            // artist and album branches below follow the same rule.
                            idList = new long[DataHolderNew.listMusicByFolder.get(app.settings.folderPath).size()];
                            for (int i = 0; i < idList.length; i++) {
                                idList[i] = DataHolderNew.listMusicByFolder.get(app.settings.folderPath).get(i).getId();
                            }
                        }
                    } else if (lastFolderId == 2) {
                        //artist
                        if (DataHolderNew.listMusicByArtist.get(app.settings.folderPath) != null) {
                            idList = new long[DataHolderNew.listMusicByArtist.get(app.settings.folderPath).size()];
                            for (int i = 0; i < idList.length; i++) {
                                idList[i] = DataHolderNew.listMusicByArtist.get(app.settings.folderPath).get(i).getId();
                            }
                        }
                    } else if (lastFolderId == 3) {
                        //album
                        if (DataHolderNew.listMusicByAlbum.get(app.settings.folderPath) != null) {
                            idList = new long[DataHolderNew.listMusicByAlbum.get(app.settings.folderPath).size()];
                            for (int i = 0; i < idList.length; i++) {
                                idList[i] = DataHolderNew.listMusicByAlbum.get(app.settings.folderPath).get(i).getId();
                            }
                        }
                    } else if (lastFolderId == 4) {
                        //all
                        idList = new long[DataHolderNew.listMusicAllSorted.size()];
                        for (int i = 0; i < idList.length; i++) {
                            idList[i] = DataHolderNew.listMusicAllSorted.get(i).getId();
                        }
                    }
                    // Saved ids are resolved through listMusicAllSorted again, so only tracks
                    // still present there become rows.
                    if (idList != null && idList.length > 0) {
                        for (long aLong : idList) {
                            for (AudioData audioData : DataHolderNew.listMusicAllSorted) {
                                if (audioData.getId() == aLong) {
                                    audioDatas.add(audioData);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("gen current list audioData 2: " + e.getMessage());
            }
        }

        // audioList is replaced only when the size or any id in order differs, e.g. [5,7] against
        // [5,8] differs at index 1. An identical list is kept as it is.
        boolean changed = (audioDatas.size() != audioList.size());
        if (!changed) {
            for (int i = 0; i < audioDatas.size(); i++) {
                if (i < audioDatas.size() && i < audioList.size()) {
                    if (audioDatas.get(i).getId() != audioList.get(i).getId()) {
                        changed = true;
                        break;
                    }
                } else {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            audioList.clear();
            audioList.addAll(audioDatas);
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Runs on each notifyAppWidgetViewDataChanged from Widget44Provider.updateWidget.
        loadCurrentList();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return audioList.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position returns 0 instead of throwing.
        if (position >= 0 && position < audioList.size()) {
            return audioList.get(position).getId();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Row ids are the track ids returned by getItemId.
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // The loading placeholder is the plain item layout with no text set.
        return new RemoteViews(context.getPackageName(), R.layout.widget_44_item);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (position >= 0 && position < audioList.size()) {
            AudioData audioData = audioList.get(position);
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_44_item);
            rv.setTextViewText(R.id.widget_44_item_tvPosition, "" + (position + 1));
            rv.setTextViewText(R.id.widget_44_item_tvTitle, audioData.getDisplayName());
            rv.setTextViewText(R.id.widget_44_item_tvDes, audioData.getArtist());

            // Themes 0 and 1 use black text and themes 2 and 3 white, the same split as
            // isBlackTheme in Widget44Provider.
            switch (TutorialManager.getInstance().getWidgetTheme() % 4) {
                case 0:
                case 1:
                    rv.setTextColor(R.id.widget_44_item_tvPosition, Color.BLACK);
                    rv.setTextColor(R.id.widget_44_item_tvTitle, Color.BLACK);
                    rv.setTextColor(R.id.widget_44_item_tvDes, androidx.core.content.ContextCompat.getColor(context, R.color.black50));
                    break;
                case 2:
                case 3:
                    rv.setTextColor(R.id.widget_44_item_tvPosition, Color.WHITE);
                    rv.setTextColor(R.id.widget_44_item_tvTitle, Color.WHITE);
                    rv.setTextColor(R.id.widget_44_item_tvDes, androidx.core.content.ContextCompat.getColor(context, R.color.white50));
                    break;
            }

            try {
                // The row index is compared directly with the service's queue position, and the
                // accent color overrides the theme colors set just above. With no service the
                // highlight is skipped.
                if (position == PlayerManager.instance.getService().getQueuePosition()) {
                    rv.setTextColor(R.id.widget_44_item_tvTitle, androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));
                    rv.setTextColor(R.id.widget_44_item_tvDes, androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent));
                }
            } catch (Exception e) {
            }

            // This intent is merged into the template set by Widget44Provider; onReceive reads its
            // position extra.
            Intent intent = new Intent();
            intent.setAction("action_widget_click_item_lv");
            intent.putExtra("audioId", audioData.getId());
            intent.putExtra("position", position);
            rv.setOnClickFillInIntent(R.id.widget_44_item_all, intent);
            return rv;
        }
        // Returns null for an out-of-range position.
        return null;
    }
}
