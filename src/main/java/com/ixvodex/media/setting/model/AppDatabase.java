/*
 * Each abstract getter hands out the DAO for one area of the schema. Every Date field in the
 * listed entities is stored through DateConverter.
 */
package com.ixvodex.media.setting.model;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The app's Room database, version 2 (migration 1 to 2 adds history). AppDatabase_Impl implements
 * it: tables favorite, eq_setting, setting, playlist and history.
 */
@Database(entities = {Favorite.class, EqualizerPreset.class, AppSettings.class, Playlist.class, HistoryItem.class}, version = 2)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    public abstract EqSettingDao getEqPresetDao();

    public abstract FavoriteDao getPlaylistDao();

    public abstract HistoryDao getHistoryDao();

    public abstract PlaylistDao getFavoriteDao();

    // Gives the SettingsStore that SettingDaoImpl implements over the single-row setting table.
    public abstract SettingsStore getSettingDao();
}
