/*
 * Titled group of items backed by one of four lists, with a type code that selects which list is
 * counted and an expanded flag. Collapsed groups report at most four entries, and expanded groups
 * report all of them.
 */
package app.model;


import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.model.HistoryItem;
import com.ixvodex.media.setting.model.Playlist;

import java.util.ArrayList;

public class ItemList {
    public ArrayList<Playlist> playlistList;
    public ArrayList<app.playlist.Playlist> folderList;
    public ArrayList<AudioData> audioList;
    public ArrayList<HistoryItem> albumList;

    public boolean expanded = false;
    private String title = "";
    public int type = 0;

    public ItemList(String title, int type) {
        this.title = title;
        this.type = type;
    }

    /**
     * Returns from the first non-null list in the order audio, playlist, folder, album, whatever
     * the type is; an index out of range gives null because the exception is caught.
     */
    public Object getItem(int index) {
        try {
            if (audioList != null) {
                return audioList.get(index);
            } else if (playlistList != null) {
                return playlistList.get(index);
            } else if (folderList != null) {
                return folderList.get(index);
            } else if (albumList != null) {
                return albumList.get(index);
            }
        } catch (Exception ig) {
        }

        return null;
    }

    public String getTitle() {
        return this.title;
    }

    public int getDisplayCount() {
        // Cases have no break, so if the list for the given type is null the next case's list is
        // tried, ending at the album list; for example, type 1 with no playlists but 10 folders,
        // collapsed, returns 4.
        switch (type) {
            case 0:
                if (audioList != null) return expanded ? audioList.size() : Math.min(audioList.size(), 4);
            case 1: {
                if (playlistList != null)
                    return expanded ? playlistList.size() : Math.min(playlistList.size(), 4);
            }
            case 2: {
                if (folderList != null)
                    return expanded ? folderList.size() : Math.min(folderList.size(), 4);
            }
            case 3: {
                if (folderList != null)
                    return expanded ? folderList.size() : Math.min(folderList.size(), 4);
            }
            case 4:
                break;
            // Types other than 0 to 4 count as empty.
            default:
                return 0;
        }

        if (albumList != null) return expanded ? albumList.size() : Math.min(albumList.size(), 4);
        return 0;
    }

    public int getCount() {
        // Same fall-through as getDisplayCount, but without the cap of four.
        switch (type) {
            case 0:
                if (audioList != null) return audioList.size();
            case 1: {
                if (playlistList != null) return playlistList.size();
            }
            case 2: {
                if (folderList != null) return folderList.size();
            }
            case 3: {
                if (folderList != null) return folderList.size();
            }
            case 4:
                break;
            default:
                return 0;
        }

        if (albumList != null) return albumList.size();
        return 0;
    }
}
