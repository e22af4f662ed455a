/*
 * Room database implementation for five tables (favorite, eq_setting, setting, playlist, history).
 * It builds the open helper whose delegate creates, drops and validates the schema, empties every
 * table on request, and hands out one lazily built DAO per table. When a connection opens, the
 * delegate stores it in mDatabase and starts invalidation tracking before any registered callback
 * runs. The five DAO fields are state shared across threads: each is filled once under the
 * instance lock and then read without it.
 */
package com.ixvodex.media.setting.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements AppDatabase's abstract DAO getters; the SQL in createAllTables and the expected
 * TableInfo in validateMigration must describe the same columns, or opening after a migration
 * throws.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that a DAO published inside synchronized(this) is seen fully built by threads
   * taking the getter's unlocked fast path.
   */
  private volatile EqSettingDao eqPresetDao;

  /**
   * Holds the FavoriteDaoImpl instance that getPlaylistDao returns.
   */
  private volatile FavoriteDao playlistDao;

  /**
   * Holds the SettingDaoImpl instance that getSettingDao returns.
   */
  private volatile SettingsStore settingDao;

  /**
   * Holds the PlaylistDaoImpl instance that getFavoriteDao returns.
   */
  private volatile PlaylistDao favoriteDao;

  private volatile HistoryDao historyDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose changes notify observers. A table left out here never triggers them,
    // and each name must match a table name in the SQL below.
    return new InvalidationTracker(this, "favorite","eq_setting","setting","playlist","history");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's 2 is the schema version. RoomOpenHelper uses it to choose between
    // createAllTables and migrations followed by validateMigration. It also compares the first
    // hash argument after the delegate with the row in room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // favorite's id is a primary key without AUTOINCREMENT, unlike eq_setting and playlist.
        // Only last_listen and album_art may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite` (`id` INTEGER NOT NULL, `listen_count` INTEGER NOT NULL, `rate` REAL NOT NULL, `last_listen` TEXT, `album_art` TEXT, PRIMARY KEY(`id`))");
        // The seven REAL band columns are NOT NULL, so every row carries a value for each band.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eq_setting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `eq60` REAL NOT NULL, `eq150` REAL NOT NULL, `eq400` REAL NOT NULL, `eq1k` REAL NOT NULL, `eq3k` REAL NOT NULL, `eq8k` REAL NOT NULL, `eq16k` REAL NOT NULL)");
        // setting has 40 columns, all NOT NULL except current_folder_name. Adding or removing one
        // means changing both this statement and the 40-entry map in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `setting` (`id` INTEGER NOT NULL, `current_song` INTEGER NOT NULL, `current_seek` INTEGER NOT NULL, `current_folder_type` INTEGER NOT NULL, `current_folder_name` TEXT, `shuffle_mode` INTEGER NOT NULL, `repeat_mode` INTEGER NOT NULL, `eq_enable` INTEGER NOT NULL, `eq_preset` INTEGER NOT NULL, `bass_range` INTEGER NOT NULL, `bass_gain` INTEGER NOT NULL, `treble_range` INTEGER NOT NULL, `treble_gain` INTEGER NOT NULL, `enable_spectrum` INTEGER NOT NULL, `enable_flash` INTEGER NOT NULL, `keep_screen_on` INTEGER NOT NULL, `off_sound_head_phone_out` INTEGER NOT NULL, `play_head_phone_in` INTEGER NOT NULL, `currentTheme` INTEGER NOT NULL, `pausePauseWhenHeadsetPlugOut` INTEGER NOT NULL, `alwaysScreenOn` INTEGER NOT NULL, `currentSpectrumLowColor` INTEGER NOT NULL, `currentSpectrumHighColor` INTEGER NOT NULL, `autoChangeColorLine` INTEGER NOT NULL, `currentLineColor` INTEGER NOT NULL, `turnOnFlashWhen` INTEGER NOT NULL, `playbackSpeed` REAL NOT NULL, `smartVolume` INTEGER NOT NULL, `musicWhenScreenOff` INTEGER NOT NULL, `fadeInFadeOut` INTEGER NOT NULL, `reserveField1` INTEGER NOT NULL, `reserveField2` INTEGER NOT NULL, `reserveField3` INTEGER NOT NULL, `reserveField4` INTEGER NOT NULL, `reserveField5` INTEGER NOT NULL, `reserveField6` INTEGER NOT NULL, `reserveField7` INTEGER NOT NULL, `reserveField8` INTEGER NOT NULL, `reserveField9` INTEGER NOT NULL, `reserveField10` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `list` TEXT, `last_listen` TEXT, `add_date` TEXT)");
        // history is the only table keyed by TEXT rather than INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `time` INTEGER NOT NULL, `data` TEXT, `temp` TEXT, PRIMARY KEY(`id`))");
        // Stores the schema identity hash in one row with id 42. INSERT OR REPLACE overwrites that
        // row instead of adding a second one, and the hash must equal the first hash argument
        // given to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9764e38479ec205ef5e9a6767f6b6d5f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Order does not matter because no table declares a foreign key. room_master_table is not
        // dropped; createAllTables replaces its row afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `favorite`");
        _db.execSQL("DROP TABLE IF EXISTS `eq_setting`");
        _db.execSQL("DROP TABLE IF EXISTS `setting`");
        _db.execSQL("DROP TABLE IF EXISTS `playlist`");
        _db.execSQL("DROP TABLE IF EXISTS `history`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, hence the guard; the indexed loop calls callbacks in
        // registration order.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first, so the tracker and the callbacks below can already reach
        // the database through this instance.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each block builds one table's expected shape and compares it with the live table. Column
        // arguments are name, type, NOT NULL flag and primary-key position, which is 1 for id and
        // 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsFavorite = new HashMap<String, TableInfo.Column>(5);
        _columnsFavorite.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFavorite.put("listen_count", new TableInfo.Column("listen_count", "INTEGER", true, 0));
        _columnsFavorite.put("rate", new TableInfo.Column("rate", "REAL", true, 0));
        _columnsFavorite.put("last_listen", new TableInfo.Column("last_listen", "TEXT", false, 0));
        _columnsFavorite.put("album_art", new TableInfo.Column("album_art", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavorite = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavorite = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavorite = new TableInfo("favorite", _columnsFavorite, _foreignKeysFavorite, _indicesFavorite);
        // Reads the live table's columns, foreign keys and indices. equals fails on any difference
        // in name, type, nullability or key position.
        final TableInfo _existingFavorite = TableInfo.read(_db, "favorite");
        if (!_infoFavorite.equals(_existingFavorite)) {
          // Throwing aborts the open, so a migration that leaves a wrong type or nullability fails
          // at startup instead of on a later query. The message prints both shapes.
          throw new IllegalStateException("Migration didn't properly handle favorite(com.ixvodex.media.setting.model.Favorite).\n"
                  + " Expected:\n" + _infoFavorite + "\n"
                  + " Found:\n" + _existingFavorite);
        }
        // Nine columns: id, name and seven REAL bands, all NOT NULL except name.
        final HashMap<String, TableInfo.Column> _columnsEqSetting = new HashMap<String, TableInfo.Column>(9);
        _columnsEqSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEqSetting.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsEqSetting.put("eq60", new TableInfo.Column("eq60", "REAL", true, 0));
        _columnsEqSetting.put("eq150", new TableInfo.Column("eq150", "REAL", true, 0));
        _columnsEqSetting.put("eq400", new TableInfo.Column("eq400", "REAL", true, 0));
        _columnsEqSetting.put("eq1k", new TableInfo.Column("eq1k", "REAL", true, 0));
        _columnsEqSetting.put("eq3k", new TableInfo.Column("eq3k", "REAL", true, 0));
        _columnsEqSetting.put("eq8k", new TableInfo.Column("eq8k", "REAL", true, 0));
        _columnsEqSetting.put("eq16k", new TableInfo.Column("eq16k", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEqSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEqSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEqSetting = new TableInfo("eq_setting", _columnsEqSetting, _foreignKeysEqSetting, _indicesEqSetting);
        final TableInfo _existingEqSetting = TableInfo.read(_db, "eq_setting");
        if (!_infoEqSetting.equals(_existingEqSetting)) {
          throw new IllegalStateException("Migration didn't properly handle eq_setting(com.ixvodex.media.setting.model.EqSetting).\n"
                  + " Expected:\n" + _infoEqSetting + "\n"
                  + " Found:\n" + _existingEqSetting);
        }
        // Capacity 40 matches the column count; a missing entry would make equals fail against a
        // correctly migrated table.
        final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(40);
        _columnsSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSetting.put("current_song", new TableInfo.Column("current_song", "INTEGER", true, 0));
        _columnsSetting.put("current_seek", new TableInfo.Column("current_seek", "INTEGER", true, 0));
        _columnsSetting.put("current_folder_type", new TableInfo.Column("current_folder_type", "INTEGER", true, 0));
        _columnsSetting.put("current_folder_name", new TableInfo.Column("current_folder_name", "TEXT", false, 0));
        _columnsSetting.put("shuffle_mode", new TableInfo.Column("shuffle_mode", "INTEGER", true, 0));
        _columnsSetting.put("repeat_mode", new TableInfo.Column("repeat_mode", "INTEGER", true, 0));
        _columnsSetting.put("eq_enable", new TableInfo.Column("eq_enable", "INTEGER", true, 0));
        _columnsSetting.put("eq_preset", new TableInfo.Column("eq_preset", "INTEGER", true, 0));
        _columnsSetting.put("bass_range", new TableInfo.Column("bass_range", "INTEGER", true, 0));
        _columnsSetting.put("bass_gain", new TableInfo.Column("bass_gain", "INTEGER", true, 0));
        _columnsSetting.put("treble_range", new TableInfo.Column("treble_range", "INTEGER", true, 0));
        _columnsSetting.put("treble_gain", new TableInfo.Column("treble_gain", "INTEGER", true, 0));
        _columnsSetting.put("enable_spectrum", new TableInfo.Column("enable_spectrum", "INTEGER", true, 0));
        _columnsSetting.put("enable_flash", new TableInfo.Column("enable_flash", "INTEGER", true, 0));
        _columnsSetting.put("keep_screen_on", new TableInfo.Column("keep_screen_on", "INTEGER", true, 0));
        _columnsSetting.put("off_sound_head_phone_out", new TableInfo.Column("off_sound_head_phone_out", "INTEGER", true, 0));
        _columnsSetting.put("play_head_phone_in", new TableInfo.Column("play_head_phone_in", "INTEGER", true, 0));
        _columnsSetting.put("currentTheme", new TableInfo.Column("currentTheme", "INTEGER", true, 0));
        _columnsSetting.put("pausePauseWhenHeadsetPlugOut", new TableInfo.Column("pausePauseWhenHeadsetPlugOut", "INTEGER", true, 0));
        _columnsSetting.put("alwaysScreenOn", new TableInfo.Column("alwaysScreenOn", "INTEGER", true, 0));
        _columnsSetting.put("currentSpectrumLowColor", new TableInfo.Column("currentSpectrumLowColor", "INTEGER", true, 0));
        _columnsSetting.put("currentSpectrumHighColor", new TableInfo.Column("currentSpectrumHighColor", "INTEGER", true, 0));
        _columnsSetting.put("autoChangeColorLine", new TableInfo.Column("autoChangeColorLine", "INTEGER", true, 0));
        _columnsSetting.put("currentLineColor", new TableInfo.Column("currentLineColor", "INTEGER", true, 0));
        _columnsSetting.put("turnOnFlashWhen", new TableInfo.Column("turnOnFlashWhen", "INTEGER", true, 0));
        _columnsSetting.put("playbackSpeed", new TableInfo.Column("playbackSpeed", "REAL", true, 0));
        _columnsSetting.put("smartVolume", new TableInfo.Column("smartVolume", "INTEGER", true, 0));
        _columnsSetting.put("musicWhenScreenOff", new TableInfo.Column("musicWhenScreenOff", "INTEGER", true, 0));
        _columnsSetting.put("fadeInFadeOut", new TableInfo.Column("fadeInFadeOut", "INTEGER", true, 0));
        _columnsSetting.put("reserveField1", new TableInfo.Column("reserveField1", "INTEGER", true, 0));
        _columnsSetting.put("reserveField2", new TableInfo.Column("reserveField2", "INTEGER", true, 0));
        _columnsSetting.put("reserveField3", new TableInfo.Column("reserveField3", "INTEGER", true, 0));
        _columnsSetting.put("reserveField4", new TableInfo.Column("reserveField4", "INTEGER", true, 0));
        _columnsSetting.put("reserveField5", new TableInfo.Column("reserveField5", "INTEGER", true, 0));
        _columnsSetting.put("reserveField6", new TableInfo.Column("reserveField6", "INTEGER", true, 0));
        _columnsSetting.put("reserveField7", new TableInfo.Column("reserveField7", "INTEGER", true, 0));
        _columnsSetting.put("reserveField8", new TableInfo.Column("reserveField8", "INTEGER", true, 0));
        _columnsSetting.put("reserveField9", new TableInfo.Column("reserveField9", "INTEGER", true, 0));
        _columnsSetting.put("reserveField10", new TableInfo.Column("reserveField10", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSetting = new TableInfo("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableInfo _existingSetting = TableInfo.read(_db, "setting");
        if (!_infoSetting.equals(_existingSetting)) {
          throw new IllegalStateException("Migration didn't properly handle setting(com.ixvodex.media.setting.model.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(5);
        _columnsPlaylist.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPlaylist.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPlaylist.put("list", new TableInfo.Column("list", "TEXT", false, 0));
        _columnsPlaylist.put("last_listen", new TableInfo.Column("last_listen", "TEXT", false, 0));
        _columnsPlaylist.put("add_date", new TableInfo.Column("add_date", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaylist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylist = new TableInfo("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final TableInfo _existingPlaylist = TableInfo.read(_db, "playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          throw new IllegalStateException("Migration didn't properly handle playlist(com.ixvodex.media.setting.model.Playlist).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        // id is expected as TEXT, NOT NULL, key position 1, matching history's CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsHistory.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsHistory.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsHistory.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsHistory.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        _columnsHistory.put("temp", new TableInfo.Column("temp", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(_db, "history");
        if (!_infoHistory.equals(_existingHistory)) {
          throw new IllegalStateException("Migration didn't properly handle history(com.ixvodex.media.setting.model.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
      }
    }, "9764e38479ec205ef5e9a6767f6b6d5f", "d50ac414603d375411cd8f6f96408e3a");
    // The RoomOpenHelper becomes the SQLite callback, so create, upgrade and open events reach the
    // delegate above. config.name is the database file name.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The configured factory decides the concrete helper, so this class is not tied to one SQLite
    // binding.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Room throws here on the main thread unless main-thread queries were allowed, because the
    // deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction, so either every table is emptied or, if one fails,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `favorite`");
      _db.execSQL("DELETE FROM `eq_setting`");
      _db.execSQL("DELETE FROM `setting`");
      _db.execSQL("DELETE FROM `playlist`");
      _db.execSQL("DELETE FROM `history`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so the transaction always closes; without setTransactionSuccessful it rolls
      // back.
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main file before VACUUM rebuilds it.
      // The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is open on
      // this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EqSettingDao getEqPresetDao() {
    // Unlocked fast path once the DAO exists. The null check inside synchronized keeps two threads
    // that both saw null from each building an instance.
    if (eqPresetDao != null) {
      return eqPresetDao;
    } else {
      synchronized(this) {
        if(eqPresetDao == null) {
          eqPresetDao = new EqSettingDaoImpl(this);
        }
        return eqPresetDao;
      }
    }
  }

  @Override
  public FavoriteDao getPlaylistDao() {
    // Same double-checked pattern: one FavoriteDaoImpl is built and shared by all callers.
    if (playlistDao != null) {
      return playlistDao;
    } else {
      synchronized(this) {
        if(playlistDao == null) {
          playlistDao = new FavoriteDaoImpl(this);
        }
        return playlistDao;
      }
    }
  }

  @Override
  public HistoryDao getHistoryDao() {
    // Same pattern, building one HistoryDaoImpl.
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new HistoryDaoImpl(this);
        }
        return historyDao;
      }
    }
  }

  @Override
  public PlaylistDao getFavoriteDao() {
    // Same pattern, building one PlaylistDaoImpl.
    if (favoriteDao != null) {
      return favoriteDao;
    } else {
      synchronized(this) {
        if(favoriteDao == null) {
          favoriteDao = new PlaylistDaoImpl(this);
        }
        return favoriteDao;
      }
    }
  }

  @Override
  public SettingsStore getSettingDao() {
    // Same pattern, building one SettingDaoImpl.
    if (settingDao != null) {
      return settingDao;
    } else {
      synchronized(this) {
        if(settingDao == null) {
          settingDao = new SettingDaoImpl(this);
        }
        return settingDao;
      }
    }
  }
}
