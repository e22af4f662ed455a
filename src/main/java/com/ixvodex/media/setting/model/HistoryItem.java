/*
 * Holds one play-history entry and looks up its track lazily in DataHolderNew.listMusicById by
 * musicId, deriving a title and a normalized search name from that track.
 */
package com.ixvodex.media.setting.model;

import android.text.TextUtils;

import com.alnolor.base.ads.AdItem;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;

import app.text.StringUtils;

public class HistoryItem extends AdItem {

    public String musicId = "";
    public int state = 0;
    public long time = 0;
    public String data = "";
    public String temp = "";
    private String searchName = "";
    private AudioData audio = null;

    public HistoryItem() {
    }

    public HistoryItem(String musicId, int state, long time, String data, String temp) {
        this.musicId = musicId;
        this.state = state;
        this.time = time;
        this.data = data;
        this.temp = temp;
    }

    public HistoryItem(AdItem item) {
        super(item.getNativeAd(), item.getIdAd());
    }

    /**
     * musicId is parsed as a long key; the result is cached only when a track is found, so a
     * missing entry is looked up again on the next call.
     */
    public AudioData getAudio() {
        if (audio == null) {
            audio = DataHolderNew.listMusicById.get(Long.parseLong(musicId));
        }

        return audio;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getTitle() {
        // Any failure, such as a non-numeric musicId or no matching track, yields an empty title.
        try {
            return getAudio().getDisplayName();
        } catch (Exception ex) {
            return "";
        }
    }

    public long getTime() {
        return time;
    }

    public String getSearchName() {
        if (TextUtils.isEmpty(searchName)) {
            searchName = StringUtils.normalize(getTitle(), true, true);
        }

        return searchName;
    }
}
