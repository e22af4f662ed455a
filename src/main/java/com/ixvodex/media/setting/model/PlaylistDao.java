/*
 * Playlist table access: full and by-id reads, id-returning insert, update, delete, raw id-1 list.
 */
package com.ixvodex.media.setting.model;

public interface PlaylistDao {
    Playlist[] getAll();

    void delete(Playlist proxy);

    Playlist[] getById(long id);

    void update(Playlist playlist);

    long insertAndGetId(Playlist playlist);

    String getFavoriteIds();
}
