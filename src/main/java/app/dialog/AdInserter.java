/*
 * Removes and inserts ad entries in lists of list items. removeAds returns a new list holding only
 * the entries whose getNativeAd() is null. insertAds changes the given list in place. It puts an
 * entry that wraps a new NativeAdFrame at a fixed spacing, starting from a configured position or
 * from the last ad already in the list. The spacing and start come from BaseConfig, with defaults
 * of 35 and 20 when that lookup throws. The wrapper type to build is chosen from the runtime class
 * of the first element.
 */
package app.dialog;

import android.content.Context;

import app.playlist.AudioAd;
import app.playlist.Playlist;
import app.playlist.Song;

import com.alnolor.base.ads.AdItem;
import com.alnolor.base.ads.NativeAdFrame;
import com.alnolor.base.model.BaseConfig;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.model.HistoryItem;

import java.util.ArrayList;

public class AdInserter {

    /**
     * Builds a fresh list in the original order, so the input list is left unchanged; an empty
     * input gives an empty result.
     */
    public static ArrayList<AudioData> removeAds(ArrayList<AudioData> datas){
        ArrayList<AudioData> results = new ArrayList<>();
        for(AudioData ad : datas){
            if(ad.getNativeAd() == null){
                results.add(ad);
            }
        }
        return results;
    }


    /**
     * The list must hold AdItem subclasses; the method returns without change if the context is
     * null, the list is empty, or the first element is not an AdItem.
     */
    public static <T> void insertAds(Context context, ArrayList<T> songs){
        int offset = 35 ;
        try {
            offset = BaseConfig.getInstance().getThumnail_config().getOffset_show();
        }catch (Exception e){
        }

        if(context ==null)return;
        if(songs.size() == 0)return;
        if(!(songs.get(0) instanceof AdItem))
            return;

        int minStart = 20;
        try {
            minStart = BaseConfig.getInstance().getThumnail_config().getStart_show() ;
        }catch (Exception e){

        }
        // Continue after the last ad already present in the list
        for(int i =songs.size()-1 ;i>minStart;i --){
            if(((AdItem) songs.get(i)).getNativeAd()!=null){
                minStart = i;
                break;
            }
        }
        // Insert an ad every "offset" items; the ad item gets the negated position as its id
        for(int i =minStart;i<=songs.size();i+=offset){
            // An index that already holds an ad is skipped, so calling this again on the same list
            // does not double up at that position.
            if(i<songs.size()) {
                if (((AdItem) songs.get(i)).getNativeAd() == null) {
                    if(songs.get(0) instanceof AudioData){
                        // The id is the negated insert index, so ad ids stay below zero.
                        songs.add(i, (T) new AudioData(new AdItem(new NativeAdFrame(context),-i)));
                    }else if(songs.get(0) instanceof HistoryItem){
                        songs.add(i, (T) new HistoryItem(new AdItem(new NativeAdFrame(context),-i)));
                    }else if(songs.get(0) instanceof Song){
                        songs.add(i, (T) new Song(new AdItem(new NativeAdFrame(context),-i)));
                    }else if(songs.get(0) instanceof AudioAd){
                        songs.add(i, (T) new AudioAd(new AdItem(new NativeAdFrame(context),-i)));
                    }else if(songs.get(0) instanceof Playlist){
                        songs.add(i, (T) new Playlist(new AdItem(new NativeAdFrame(context),-i)));
                    }
                }
            }else{
                if(songs.get(0) instanceof AudioData){
                    songs.add(i, (T) new AudioData(new AdItem(new NativeAdFrame(context),-i)));
                }else if(songs.get(0) instanceof HistoryItem){
                    songs.add(i, (T) new HistoryItem(new AdItem(new NativeAdFrame(context),-i)));
                }else if(songs.get(0) instanceof Song){
                    songs.add(i, (T) new Song(new AdItem(new NativeAdFrame(context),-i)));
                }else if(songs.get(0) instanceof AudioAd){
                    songs.add(i, (T) new AudioAd(new AdItem(new NativeAdFrame(context),-i)));
                }else if(songs.get(0) instanceof Playlist){
                    songs.add(i, (T) new Playlist(new AdItem(new NativeAdFrame(context),-i)));
                }
            }
        }
    }
}
