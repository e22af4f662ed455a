/*
 * Builds an in-memory index of the device's music from MediaUtils queries and exposes it through
 * static maps that every caller shares. load reads everything into a private Library on a worker
 * thread. On the main thread, publish then copies that Library into the shared maps in place, so
 * references already handed out see the new content. delete later removes single songs or whole
 * groups from every index. Publishing and the listener callback both run on the main thread.
 */
package com.ixvodex.media.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.media.MediaUtils;
import com.ixvodex.media.setting.model.AppDatabase;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.Logger;

/**
 * The media library in memory: every song of at least 30 s that MediaStore holds (through
 * MediaUtils), by id, by folder (parent directory path), by artist name and by album name, plus
 * the whole list sorted by name. Songs without an artist or album get the unknown string. The
 * folder art maps give, per album and per artist name, the album art of its first song that has
 * one.
 */
public class DataHolderNew {
    /**
     * Songs keyed by getId(); the same AudioData objects also sit in the grouped lists and the
     * sorted list.
     */
    public static HashMap<Long, AudioData> listMusicById = new HashMap<>();
    /**
     * Group keys are the parent directory path, the artist name and the album name; each group
     * list keeps the order of listMusicAllSorted.
     */
    public static HashMap<String, ArrayList<AudioData>> listMusicByFolder = new HashMap<>();
    public static HashMap<String, ArrayList<AudioData>> listMusicByArtist = new HashMap<>();
    public static HashMap<String, ArrayList<AudioData>> listMusicByAlbum = new HashMap<>();
    public static ArrayList<AudioData> listMusicAllSorted = new ArrayList<>();
    /**
     * Art path per album or artist name, taken from the first song in sorted order whose art is
     * non-empty; reached only through the getters.
     */
    private static HashMap<String, String> folderArtByAlbum = new HashMap<>();
    private static HashMap<String, String> folderArtByArtist = new HashMap<>();

    public static HashMap<Long, AudioData> getListMusicById() {
        return listMusicById;
    }

    public static HashMap<String, ArrayList<AudioData>> getListMusicByFolder() {
        return listMusicByFolder;
    }

    public static HashMap<String, ArrayList<AudioData>> getListMusicByArtist() {
        return listMusicByArtist;
    }

    public static HashMap<String, ArrayList<AudioData>> getListMusicByAlbum() {
        return listMusicByAlbum;
    }

    public static ArrayList<AudioData> getListMusicAllSorted() {
        return listMusicAllSorted;
    }

    public static HashMap<String, String> getFolderArtByAlbum() {
        return folderArtByAlbum;
    }

    public static HashMap<String, String> getFolderArtByArtist() {
        return folderArtByArtist;
    }

    /**
     * Reads the library on a background thread. The maps are then refilled on the main thread,
     * the songs of the saved playlists are resolved again, and listener.onLoaded is called there.
     * If reading fails, the maps keep their old content and onLoaded is still called.
     */
    public static void load(Context context, final AppDatabase database, final DataHolderNewListener listener) {
        // Falls back to the given context when there is no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when read throws, and the main-thread step then leaves the shared
                // maps untouched.
                Library library = null;
                try {
                    // MediaUtils queries through CursorLoader, which makes a Handler on the thread
                    // that creates it, so this thread needs a Looper (it never loops).
                    Looper.prepare();
                    library = read(appContext);
                } catch (Exception e) {
                    Logger.error("load media library: " + e.getMessage());
                }
                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals.
                final Library result = library;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // reloadPlaylists runs after publish so its lookups see the new
                            // library.
                            publish(result);
                            reloadPlaylists(appContext, database);
                        }
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                });
            }
        }, "DataHolderNew.load").start();
    }

    /**
     * Removes the song, matched by id, from every map and list. Groups left empty are dropped
     * together with their folder art.
     */
    public static void delete(AudioData audio) {
        if (audio == null) return;
        long id = audio.getId();
        // One song can sit in several groups, so every map is scanned; only the id map is removed
        // by key.
        listMusicById.remove(id);
        removeById(listMusicAllSorted, id);
        removeFromGroups(listMusicByFolder, id, null);
        // Folders have no art map, hence null. If the only song of album "X" is deleted, both
        // listMusicByAlbum["X"] and folderArtByAlbum["X"] go.
        removeFromGroups(listMusicByArtist, id, folderArtByArtist);
        removeFromGroups(listMusicByAlbum, id, folderArtByAlbum);
    }

    /**
     * Removes every song of the group (a folder, artist or album) as delete(AudioData) does.
     */
    public static void delete(app.playlist.Playlist group) {
        if (group == null || group.getSongs() == null) return;
        // A copy, since the group's list may be the very list held in one of the maps.
        for (AudioData audio : new ArrayList<>(group.getSongs())) {
            delete(audio);
        }
    }

    /**
     * Staging copy filled off the main thread, so the shared maps are never seen half built.
     */
    private static class Library {
        final HashMap<Long, AudioData> byId = new HashMap<>();
        final HashMap<String, ArrayList<AudioData>> byFolder = new HashMap<>();
        final HashMap<String, ArrayList<AudioData>> byArtist = new HashMap<>();
        final HashMap<String, ArrayList<AudioData>> byAlbum = new HashMap<>();
        final ArrayList<AudioData> allSorted = new ArrayList<>();
        final HashMap<String, String> artByAlbum = new HashMap<>();
        final HashMap<String, String> artByArtist = new HashMap<>();
    }

    /**
     * MediaUtils supplies the songs plus album and artist records keyed by id; each song's missing
     * names are filled from those records or from the unknown string.
     */
    private static Library read(Context context) {
        ArrayList<AudioData> songs = MediaUtils.INSTANCE.getAllMusic(context);
        HashMap<Long, AudioData> albums = MediaUtils.INSTANCE.getAlbumInformation(context);
        HashMap<Long, AudioData> artists = MediaUtils.INSTANCE.getArtistInformation(context);
        String unknown = context.getString(R.string.unknown);

        Library library = new Library();
        for (AudioData audio : songs) {
            // An artist or album set from the edited info file is kept.
            if (TextUtils.isEmpty(audio.getArtist())) {
                // A null artist id, or one with no artist record, yields the unknown string.
                AudioData artist = audio.getArtistId() == null ? null : artists.get(audio.getArtistId());
                audio.setArtist(artist != null ? artist.getArtist() : unknown);
            }
            // The album is looked up even when the album name is kept, because the art always
            // comes from the album record.
            AudioData album = audio.getAlbumId() == null ? null : albums.get(audio.getAlbumId());
            if (TextUtils.isEmpty(audio.getAlbum())) {
                audio.setAlbum(album != null ? album.getAlbum() : unknown);
            }
            // Art is overwritten on every load, and is null when the album id has no record.
            audio.setAlbumArt(album != null ? album.getAlbumArt() : null);
            library.byId.put(audio.getId(), audio);
            library.allSorted.add(audio);
        }
        // The query sorts by title; an edited name may differ, so the list is sorted by the shown
        // name, ignoring case. The groups keep this order.
        Collections.sort(library.allSorted, new Comparator<AudioData>() {
            @Override
            public int compare(AudioData a, AudioData b) {
                return String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
            }
        });
        // Walking the sorted list keeps each group list in name order and makes the first-with-art
        // choice follow that order.
        for (AudioData audio : library.allSorted) {
            // Songs without a file path join no folder; a path with no parent gives a null key,
            // which addTo skips.
            if (audio.getData() != null) {
                addTo(library.byFolder, new File(audio.getData()).getParent(), audio);
            }
            addTo(library.byArtist, audio.getArtist(), audio);
            addTo(library.byAlbum, audio.getAlbum(), audio);
            String art = audio.getAlbumArt();
            if (!TextUtils.isEmpty(art)) {
                // First song wins: with songs "a" (art P) and "B" (art Q) on one album, the
                // case-insensitive order puts "a" first, so the album gets P.
                if (!library.artByAlbum.containsKey(audio.getAlbum())) library.artByAlbum.put(audio.getAlbum(), art);
                if (!library.artByArtist.containsKey(audio.getArtist())) library.artByArtist.put(audio.getArtist(), art);
            }
        }
        return library;
    }

    private static void addTo(HashMap<String, ArrayList<AudioData>> map, String key, AudioData audio) {
        // A null key drops the song from that grouping only.
        if (key == null) return;
        ArrayList<AudioData> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(audio);
    }

    private static void publish(Library library) {
        // Each shared collection is cleared and refilled rather than replaced, so objects already
        // returned by the getters stay current.
        listMusicById.clear();
        listMusicById.putAll(library.byId);
        listMusicByFolder.clear();
        listMusicByFolder.putAll(library.byFolder);
        listMusicByArtist.clear();
        listMusicByArtist.putAll(library.byArtist);
        listMusicByAlbum.clear();
        listMusicByAlbum.putAll(library.byAlbum);
        listMusicAllSorted.clear();
        listMusicAllSorted.addAll(library.allSorted);
        folderArtByAlbum.clear();
        folderArtByAlbum.putAll(library.artByAlbum);
        folderArtByArtist.clear();
        folderArtByArtist.putAll(library.artByArtist);
    }

    /**
     * Saved playlists hold song ids; their songs are looked up here again in the new library.
     */
    private static void reloadPlaylists(Context context, AppDatabase database) {
        // Without a database the playlist step is skipped; load still calls the listener.
        if (database == null) return;
        try {
            for (Playlist playlist : Playlist.loadPlaylists(database.getFavoriteDao(), context)) {
                playlist.reloadSongs();
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so load still reaches the listener.
            Logger.error("reload playlist songs: " + e.getMessage());
        }
    }

    private static void removeById(ArrayList<AudioData> list, long id) {
        // Removing through the iterator avoids ConcurrentModificationException; every entry with
        // the id goes, not just the first, and null entries are skipped.
        Iterator<AudioData> it = list.iterator();
        while (it.hasNext()) {
            AudioData audio = it.next();
            if (audio != null && audio.getId() == id) {
                it.remove();
            }
        }
    }

    private static void removeFromGroups(HashMap<String, ArrayList<AudioData>> map, long id, HashMap<String, String> art) {
        // Removing the entry through the iterator lets an emptied group be dropped during the
        // scan.
        Iterator<Map.Entry<String, ArrayList<AudioData>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<AudioData>> entry = it.next();
            removeById(entry.getValue(), id);
            if (entry.getValue().isEmpty()) {
                it.remove();
                if (art != null) art.remove(entry.getKey());
            }
        }
    }
}
