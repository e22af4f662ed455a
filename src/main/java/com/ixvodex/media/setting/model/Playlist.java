/*
 * Models a playlist whose track order lives in songIds, a string of audio ids joined by "¥¥",
 * alongside songs, the matching AudioData objects resolved through DataHolderNew's id map.
 * Mutators rebuild songIds, refresh songs, notify Observable listeners and then persist through
 * dao.update on a background task. loadPlaylists fills a static cache once from the DAO and seeds
 * the favourite playlists: ids 1, -1, -2 and -3 on an empty table, and the negative ones
 * individually when missing. The negative-id playlists also keep extra named entries in JSON array
 * files at ext/playlist/<id>.txt under the app's files directory.
 */
package com.ixvodex.media.setting.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.media.MediaData;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.concurrent.TaskRunner;
import app.util.Logger;
import app.text.StringUtils;

public class Playlist extends Observable {
    public long id = 0L;

    public String name = "";

    /**
     * Keeps order and may repeat an id; an empty string means no songs. Example: ids 3, 8, 9 are
     * stored as "3¥¥8¥¥9".
     */
    public String songIds = "";

    public Date lastListen = null;

    public Date addDate = null;

    /**
     * Resolved tracks in songIds order, minus ids absent from DataHolderNew. Playlists read from
     * the DAO start with this list empty until reloadSongs or setSongs runs.
     */
    private ArrayList<AudioData> songs = new ArrayList<>();
    private String normalizedName = "";
    /**
     * Built once by loadPlaylists and then returned as the same list on every call;
     * findPlaylistContaining sees nothing until it exists.
     */
    private static ArrayList<Playlist> playlistCache;
    /**
     * Set true by the ext mutators on the -1 and -2 playlists; nothing in this class sets these
     * back to false.
     */
    public static boolean artistFavoriteChanged = false;
    public static boolean albumFavoriteChanged = false;

    /**
     * Assigned by loadPlaylists. persist dereferences it, so a playlist built any other way needs
     * it set before any mutator runs.
     */
    public PlaylistDao dao;

    public Playlist() { }

    /**
     * Example: "" plus 5 gives "5", then plus 7 gives "5¥¥7". It changes only songIds, so callers
     * must reload, notify and persist afterwards.
     */
    private void appendSongId(long id) {
        if (songIds.equals("")) {
            songIds = String.valueOf(id);
        } else {
            songIds = songIds + "¥¥" + String.valueOf(id);
        }
    }

    /**
     * Later calls return the cached list without touching the DAO. Seeded playlists go into the
     * cache at once with their provisional id, while the insert runs in the background and then
     * overwrites id with whatever insertAndGetId returns.
     */
    public static synchronized ArrayList<Playlist> loadPlaylists(PlaylistDao playlistDao, Context context) {
        if (playlistCache != null) return playlistCache;

        playlistCache = new ArrayList<>();
        Playlist[] list = playlistDao.getAll();

        if (list != null) {
            for (Playlist p : list) {
                p.dao = playlistDao;
                playlistCache.add(p);
            }
        }

        if (playlistCache.size() == 0) {
            // On an empty table all four favourites are created. Only this id-1 playlist gets no
            // ext file; each of the others gets a file holding an empty JSON array.
            Playlist pFavorite = new Playlist(1L, context.getString(R.string.playlist_name_favorite), "", new Date(), new Date());
            pFavorite.dao = playlistDao;
            TaskRunner.INSTANCE.execute(() -> {
                pFavorite.id = playlistDao.insertAndGetId(pFavorite);
            });
            playlistCache.add(pFavorite);

            Playlist pArtistFavorite = new Playlist(-1L, context.getString(R.string.playlist_name_artist_favorite), "", new Date(), new Date());
            pArtistFavorite.dao = playlistDao;
            TaskRunner.INSTANCE.execute(() -> {
                pArtistFavorite.id = playlistDao.insertAndGetId(pArtistFavorite);
                // Written after the insert, so the file is named by the returned id, which later
                // ext calls use to build their path.
                StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pArtistFavorite.id + ".txt"), new JSONArray().toString());
            });
            playlistCache.add(pArtistFavorite);

            Playlist pAlbumFavorite = new Playlist(-2L, context.getString(R.string.playlist_name_album_favorite), "", new Date(), new Date());
            pAlbumFavorite.dao = playlistDao;
            TaskRunner.INSTANCE.execute(() -> {
                pAlbumFavorite.id = playlistDao.insertAndGetId(pAlbumFavorite);
                StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pAlbumFavorite.id + ".txt"), new JSONArray().toString());
            });
            playlistCache.add(pAlbumFavorite);

            Playlist pFolderFavorite = new Playlist(-3L, context.getString(R.string.playlist_name_folder_favorite), "", new Date(), new Date());
            pFolderFavorite.dao = playlistDao;
            TaskRunner.INSTANCE.execute(() -> {
                pFolderFavorite.id = playlistDao.insertAndGetId(pFolderFavorite);
                StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pFolderFavorite.id + ".txt"), new JSONArray().toString());
            });
            playlistCache.add(pFolderFavorite);
        } else {
            //Add default Artist favorite
            Playlist[] artistFavoriteCheck = playlistDao.getById(-1L);
            // With existing rows, only the three negative ids are checked; a missing id-1 playlist
            // is not recreated here.
            if (artistFavoriteCheck == null || artistFavoriteCheck.length==0) {
                Playlist pArtistFavorite = new Playlist(-1L, context.getString(R.string.playlist_name_artist_favorite), "", new Date(), new Date());
                pArtistFavorite.dao = playlistDao;
                TaskRunner.INSTANCE.execute(() -> {
                    pArtistFavorite.id = playlistDao.insertAndGetId(pArtistFavorite);
                    StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pArtistFavorite.id + ".txt"), new JSONArray().toString());
                });
                playlistCache.add(pArtistFavorite);
            }

            //Add default Album favorite
            Playlist[] albumFavoriteCheck = playlistDao.getById(-2L);
            if (albumFavoriteCheck == null || albumFavoriteCheck.length==0) {
                Playlist pAlbumFavorite = new Playlist(-2L, context.getString(R.string.playlist_name_album_favorite), "", new Date(), new Date());
                pAlbumFavorite.dao = playlistDao;
                TaskRunner.INSTANCE.execute(() -> {
                    pAlbumFavorite.id = playlistDao.insertAndGetId(pAlbumFavorite);
                    StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pAlbumFavorite.id + ".txt"), new JSONArray().toString());
                });
                playlistCache.add(pAlbumFavorite);
            }

            //Folder Favorite check
            Playlist[] folderFavoriteCheck = playlistDao.getById(-3L);
            if (folderFavoriteCheck == null || folderFavoriteCheck.length==0) {
                Playlist pFolderFavorite = new Playlist(-3L, context.getString(R.string.playlist_name_folder_favorite), "", new Date(), new Date());
                pFolderFavorite.dao = playlistDao;
                TaskRunner.INSTANCE.execute(() -> {
                    pFolderFavorite.id = playlistDao.insertAndGetId(pFolderFavorite);
                    StringUtils.writeText(new File(context.getFilesDir().getPath() + "/ext/playlist/" + pFolderFavorite.id + ".txt"), new JSONArray().toString());
                });
                playlistCache.add(pFolderFavorite);
            }
        }

        return playlistCache;
    }

    /**
     * Returns a new list of the cached playlists other than -1, -2 and -3. On any exception it
     * logs and returns what was collected so far.
     */
    public static synchronized ArrayList<Playlist> getVisiblePlaylists(PlaylistDao playlistDao, Context context, boolean isHiddenFavorite) {
        ArrayList<Playlist> playlists = new ArrayList<>();

        try {
            ArrayList<Playlist> list = loadPlaylists(playlistDao, context);

            for (Playlist p: list) {
                if (p.getId() != -1 && p.getId() != -2 && p.getId() != -3 && !isHiddenFavorite) {
                    playlists.add(p);
                }
            }
        } catch (Exception e) {
            Logger.error("get instance playlist state", e);
        }

        return playlists;
    }

    /**
     * Scans cached playlists in cache order and returns the first whose resolved songs include an
     * item with the same id. It checks songs, not songIds, so a playlist whose songs were never
     * loaded is not matched.
     */
    public static Playlist findPlaylistContaining(AudioData data) {
        if (playlistCache == null) return null;

        if (data == null) return null;

        for (Playlist p : playlistCache) {
            for (AudioData a : p.getSongs()) {
                if (a != null) {
                    if (data.getId() == a.getId()) {
                        return p;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs a background update keyed by the current id and returns before the write happens.
     */
    public void persist() {
        TaskRunner.INSTANCE.execute(() -> {
            dao.update(Playlist.this);
        });
    }

    /**
     * Takes the given AudioData objects as the new songs without resolving them through
     * DataHolderNew, unlike setSongIds. Example: items with ids 3, 8, 9 give songIds "3¥¥8¥¥9"; a
     * null or empty list gives "".
     */
    public void setSongs(ArrayList<AudioData> als) {
        StringBuilder s = new StringBuilder();
        if (als == null || als.size() == 0)
            this.songIds = "";
        else {
            for (int i = 0; i < (als.size() - 1); i++) {
                s.append(als.get(i).getId()).append("¥¥");
            }
            s.append(als.get(als.size() - 1).getId());
            this.songIds = s.toString();
        }

        // Both fields are updated before notifyObservers so listeners see the new state, and
        // persist comes last.
        songs.clear(); if (als != null) songs.addAll(als);

        setChanged();
        notifyObservers();
        persist();
    }

    /**
     * Joins the ids the same way, then rebuilds songs from them. Ids missing from DataHolderNew
     * stay in songIds but are left out of songs.
     */
    public void setSongIds(Long[] list) {
        StringBuilder s = new StringBuilder();
        if (list == null || list.length == 0)
            this.songIds = "";
        else {
            for (int i =0;i<list.length-1;i++){
                s.append(list[i]).append("¥¥");
            }
            s.append(list[list.length - 1]);
            this.songIds = s.toString();
        }

        reloadSongs();

        setChanged();
        notifyObservers();
        persist();
    }

    /**
     * Duplicates are not checked, so adding an id twice stores it twice.
     */
    public void addSong(Long id) {
        if (songIds.equals("")) {
            songIds = String.valueOf(id);
        } else {
            songIds = songIds + "¥¥" + id;
        }

        reloadSongs();

        setChanged();
        notifyObservers();
        persist();
    }

    /**
     * Appends every id, then reloads, notifies and persists once for the whole batch; an empty
     * array still notifies and persists.
     */
    public void addSongs(long[] ids) {
        for (long id : ids) {
            appendSongId(id);
        }

        reloadSongs();

        setChanged();
        notifyObservers();
        persist();
    }

    /**
     * Keeps normalizedName in step. Assigning name directly leaves the old normalized value in
     * place unless that value was empty.
     */
    public void setName(String pName) {
        name = pName;
        normalizedName = StringUtils.normalize(pName, true, true);
    }

    /**
     * Returns the first non-empty album art in song order. When none is non-empty, it returns the
     * last non-null song's value, or "" when every song is null or there are none.
     */
    public String getAlbumArt() {
        String path = "";
        if (songs != null) {
            synchronized (songs) {
                for (AudioData data: songs) {
                    if (data == null) continue;
                    path = data.getAlbumArt();
                    if (!TextUtils.isEmpty(path)) {
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Works only on API 29 and newer; older versions get null. Each song's uri is tried at a
     * square size taken from the thumbnail dimension, and a failure on one song moves on to the
     * next.
     */
    public Bitmap loadThumbnail(Context con) {
        Bitmap bm = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (songs == null) return null;

            try {
                for (MediaData  data: songs) {
                    if (data == null) continue;

                    try {
                        Bitmap thumbnail = con.getContentResolver().loadThumbnail(Uri.parse(data.getUri()),
                                new Size(con.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size),
                                        con.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size)), null);

                        // Only a usable bitmap ends the search
                        if (thumbnail != null && !thumbnail.isRecycled()) {
                            bm = thumbnail;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }

        return bm;
    }

    public String toString() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Computed lazily, so playlists built by the DAO through the no-arg constructor get a
     * normalized name on the first call.
     */
    public String getNormalizedName() {
        if (TextUtils.isEmpty(normalizedName)) {
            normalizedName = StringUtils.normalize(name,true, true);
        }

        return normalizedName;
    }

    /**
     * Returns the live internal list; changes made to it bypass songIds, observers and
     * persistence.
     */
    public ArrayList<AudioData> getSongs() {
        return songs;
    }

    /**
     * Returns null, not an empty array, when there are no ids, and a segment that is not a number
     * throws NumberFormatException. Example: "3¥¥8" gives [3, 8].
     */
    public Long[] getSongIdList() {
        if (songIds.equals("")) {
            return null;
        }
        String[] listId = songIds.split("¥¥");
        if (listId.length == 0)
            return null;
        Long[] list = new Long[listId.length];
        for (int i = 0; i < listId.length; i++) {
            list[i] = Long.parseLong(listId[i]);
        }
        return list;
    }

    /**
     * Unlike getSongIdList, an empty songIds gives an empty array.
     */
    public long[] getSongIds() {
        if (songIds.equals("")) {
            return new long[0];
        }
        String[] listId = songIds.split("¥¥");

        // split drops trailing empty strings, so a value such as "¥¥" yields zero parts and this
        // returns null.
        if (listId.length == 0)
            return null;
        else{
            long[] list = new long[listId.length];
            for (int i = 0; i < listId.length; i++) {
                list[i] = Long.parseLong(listId[i]);
            }
            return list;
        }

    }

    /**
     * Clears first so a reload never keeps stale items. Ids are looked up in order, misses are
     * skipped, and a repeated id repeats its item.
     */
    public void reloadSongs() {
        songs.clear();

        Long[] songIds = getSongIdList();
        if (songIds == null) return;

        for (Long id : songIds) {
            if (DataHolderNew.getListMusicById().get(id) != null) {
                songs.add(DataHolderNew.getListMusicById().get(id));
            }
        }
    }

    /**
     * Computes normalizedName eagerly; dao stays null until the caller sets it.
     */
    public Playlist(long id, String name, String list, Date lastListen, Date addDate) {
        this.id = id;
        this.name = name;
        this.normalizedName = StringUtils.normalize(name, true, true);
        this.songIds = list;
        this.lastListen = lastListen;
        this.addDate = addDate;
    }

    //Extension
    public void addExtItem(Context context, String favoriteName){
        if (getId() == -1) {
            artistFavoriteChanged = true;
        }

        if (getId() == -2) {
            albumFavoriteChanged = true;
        }

        File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");
        try {
            JSONArray json_array_items = new JSONArray(StringUtils.readText(favoritePath));
            JSONObject json_item = new JSONObject();
            json_item.put("name", favoriteName);
            json_array_items.put( json_item);

            StringUtils.writeText(favoritePath, json_array_items.toString());
        }
        catch (Exception e) {
            Logger.error("removeExtItems: " + e.getMessage());
        }
    }

    /**
     * Removes only the first entry whose name equals favoriteName, so duplicates added earlier
     * remain; the file is rewritten even when nothing matched.
     */
    public void removeExtItem(Context context, String favoriteName){
        if (getId() == -1) {
            artistFavoriteChanged = true;
        }

        if (getId() == -2) {
            albumFavoriteChanged = true;
        }

        File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");
        try {
            JSONArray json_array_items = new JSONArray(StringUtils.readText(favoritePath));
            for (int i = 0; i < json_array_items.length(); i++) {
                JSONObject obj_item = json_array_items.getJSONObject(i);
                if (obj_item.get("name").equals(favoriteName)) {
                    json_array_items.remove(i);
                    break;
                }
            }
            StringUtils.writeText(favoritePath, json_array_items.toString());
        }
        catch (Exception e) {
            Logger.error("removeExtItems: " + e.getMessage());
        }
    }

    /**
     * Works for any id. If parsing fails partway, the names read before the failure are returned.
     */
    public ArrayList<String> getExtItemNames(Context context) {
        ArrayList<String> items = new ArrayList<>();

        try {
            File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");

            try {
                JSONArray json_array_items = new JSONArray(StringUtils.readText(favoritePath));
                for (int i = 0; i < json_array_items.length(); i++) {
                    JSONObject obj_item = json_array_items.getJSONObject(i);
                    items.add(obj_item.getString("name"));
                }
            }
            catch (Exception e) {
                Logger.error("removeExtItems: " + e.getMessage());
            }

        }
        catch (Exception e) {}

        return items;
    }

    /**
     * Counts only for ids -1, -2 and -3 and returns 0 otherwise. An empty file is first filled
     * with "[]", the text of an empty Gson JsonArray, so that it parses.
     */
    public int getExtItemCount(Context context) {
        int count = 0;

        if (getId() == -1 || getId() == -2 || getId() == -3) {
            // Detect favorite file
            File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");
            if (StringUtils.readText(favoritePath).isEmpty())
                StringUtils.writeText(favoritePath, new com.google.gson.JsonArray().toString());

            JSONArray json_array_items;
            try {
                json_array_items = new JSONArray(StringUtils.readText(favoritePath));
                count = json_array_items.length();
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Seeds an empty file the same way, then matches the stored name with equals; any failure is
     * logged and reported as false.
     */
    public boolean hasExtItem(Context context, String favoriteId) {
        boolean result = false;

        try {
            // Detect favorite file
            File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");
            if (StringUtils.readText(favoritePath).isEmpty())
                StringUtils.writeText(favoritePath, new com.google.gson.JsonArray().toString());

            JSONArray json_array_items = new JSONArray(StringUtils.readText(favoritePath));

            for (int i = 0; i < json_array_items.length(); i++) {
                JSONObject obj_item = json_array_items.getJSONObject(i);
                if (obj_item.get("name").equals(favoriteId)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("check Favorite ext: " + e.getMessage());
        }

        return result;
    }

	/**
	 * Replaces the file with exactly the given names, in order, without reading the old content.
	 */
	public void setExtItems(Context context, ArrayList<String> favoriteIds) {
        if (getId() == -1) {
            artistFavoriteChanged = true;
        }

        if (getId() == -2) {
            albumFavoriteChanged = true;
        }

		File favoritePath = new File(context.getFilesDir().getPath() + "/ext/playlist/" + getId() + ".txt");
		try {
			JSONArray json_array_items = new JSONArray();
			for (String favoriteId : favoriteIds) {
				JSONObject json_item = new JSONObject();
				json_item.put("name", favoriteId);
				json_array_items.put( json_item);
			}
			StringUtils.writeText(favoritePath, json_array_items.toString());
		}
		catch (Exception e) {
			Logger.error("removeExtItems: " + e.getMessage());
		 }
	}

    /**
     * Removes every occurrence of songId; Long values are unboxed, so the comparison is by value.
     * An empty playlist returns without notifying or persisting.
     */
    public void removeSong(long songId) {
        Long[] ids = getSongIdList();
        if (ids == null || ids.length <= 0) return;

        ArrayList<Long> newIds = new ArrayList<>();
        for (int index=0;index<ids.length;index++) {
            if (ids[index] != songId) {
                newIds.add(ids[index]);
            }
        }

        Long[] newIdsConverted = new Long[newIds.size()];
        for (int index=0;index<newIds.size();index++){
            newIdsConverted[index]=newIds.get(index);
        }

        setSongIds(newIdsConverted);
    }

    /**
     * index counts positions in songIds, which can differ from positions in songs when some ids
     * did not resolve. Example: ids [4, 7, 9] with index 1 give [4, 9]; an out-of-range index
     * returns without changes.
     */
    public void removeSongAt(int index) {
        Long[] ids = getSongIdList();
        if (index < 0 || ids == null || ids.length <= index) return;

        if (ids.length == 1) {
            setSongIds(new Long[0]);
        } else {
            Long[] newIds = new Long[ids.length - 1];
            for (int i = 0; i < index; i++) {
                newIds[i] = ids[i];
            }

            for (int i = index; i < newIds.length; i++) {
                newIds[i] = ids[i+1];
            }

            setSongIds(newIds);
        }
    }
}
