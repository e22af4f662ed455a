package com.ixvodex.media.setting.model;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database class. It creates and drops the five tables, checks their shape against the
 * expected schema, and hands out one DAO of each kind per database object.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile because the getters read it without a lock. Without volatile,
   * another thread could see a reference to a DAO that is not yet fully constructed.
   */
  private volatile EqSettingDao eqPresetDao;

  private volatile FavoriteDao playlistDao;

  private volatile SettingsStore settingDao;

  private volatile PlaylistDao favoriteDao;

  private volatile HistoryDao historyDao;

  @Override
  protected androidx.room.g_2 e() {
    return new androidx.room.g_2(this, "favorite","eq_setting","setting","playlist","history");
  }

  @Override
  protected b.r.a.c_2 f(androidx.room.a_2 config) {
    final androidx.room.l _openCallback = new androidx.room.l(config, new androidx.room.l.a_2(2) {
      @Override
      public void a(b.r.a.b_2 _db) {
        // favorite takes its INTEGER id from the caller with no AUTOINCREMENT, so inserting an id
        // that already exists collides on the primary key.
        _db.R("CREATE TABLE IF NOT EXISTS `favorite` (`id` INTEGER NOT NULL, `listen_count` INTEGER NOT NULL, `rate` REAL NOT NULL, `last_listen` TEXT, `album_art` TEXT, PRIMARY KEY(`id`))");
        // eq_setting ids are AUTOINCREMENT, so SQLite does not hand out an id again after its row
        // is deleted.
        _db.R("CREATE TABLE IF NOT EXISTS `eq_setting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `eq60` REAL NOT NULL, `eq150` REAL NOT NULL, `eq400` REAL NOT NULL, `eq1k` REAL NOT NULL, `eq3k` REAL NOT NULL, `eq8k` REAL NOT NULL, `eq16k` REAL NOT NULL)");
        // setting has 40 columns, ten of them reserveField1..10. Every column except
        // current_folder_name is NOT NULL, so an insert must supply each one.
        _db.R("CREATE TABLE IF NOT EXISTS `setting` (`id` INTEGER NOT NULL, `current_song` INTEGER NOT NULL, `current_seek` INTEGER NOT NULL, `current_folder_type` INTEGER NOT NULL, `current_folder_name` TEXT, `shuffle_mode` INTEGER NOT NULL, `repeat_mode` INTEGER NOT NULL, `eq_enable` INTEGER NOT NULL, `eq_preset` INTEGER NOT NULL, `bass_range` INTEGER NOT NULL, `bass_gain` INTEGER NOT NULL, `treble_range` INTEGER NOT NULL, `treble_gain` INTEGER NOT NULL, `enable_spectrum` INTEGER NOT NULL, `enable_flash` INTEGER NOT NULL, `keep_screen_on` INTEGER NOT NULL, `off_sound_head_phone_out` INTEGER NOT NULL, `play_head_phone_in` INTEGER NOT NULL, `currentTheme` INTEGER NOT NULL, `pausePauseWhenHeadsetPlugOut` INTEGER NOT NULL, `alwaysScreenOn` INTEGER NOT NULL, `currentSpectrumLowColor` INTEGER NOT NULL, `currentSpectrumHighColor` INTEGER NOT NULL, `autoChangeColorLine` INTEGER NOT NULL, `currentLineColor` INTEGER NOT NULL, `turnOnFlashWhen` INTEGER NOT NULL, `playbackSpeed` REAL NOT NULL, `smartVolume` INTEGER NOT NULL, `musicWhenScreenOff` INTEGER NOT NULL, `fadeInFadeOut` INTEGER NOT NULL, `reserveField1` INTEGER NOT NULL, `reserveField2` INTEGER NOT NULL, `reserveField3` INTEGER NOT NULL, `reserveField4` INTEGER NOT NULL, `reserveField5` INTEGER NOT NULL, `reserveField6` INTEGER NOT NULL, `reserveField7` INTEGER NOT NULL, `reserveField8` INTEGER NOT NULL, `reserveField9` INTEGER NOT NULL, `reserveField10` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.R("CREATE TABLE IF NOT EXISTS `playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `list` TEXT, `last_listen` TEXT, `add_date` TEXT)");
        // history is keyed by a TEXT id rather than an integer.
        _db.R("CREATE TABLE IF NOT EXISTS `history` (`id` TEXT NOT NULL, `state` INTEGER NOT NULL, `time` INTEGER NOT NULL, `data` TEXT, `temp` TEXT, PRIMARY KEY(`id`))");
        _db.R("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.R("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9764e38479ec205ef5e9a6767f6b6d5f\")");
      }

      @Override
      public void b(b.r.a.b_2 _db) {
        _db.R("DROP TABLE IF EXISTS `favorite`");
        _db.R("DROP TABLE IF EXISTS `eq_setting`");
        _db.R("DROP TABLE IF EXISTS `setting`");
        _db.R("DROP TABLE IF EXISTS `playlist`");
        _db.R("DROP TABLE IF EXISTS `history`");
      }

      @Override
      protected void c(b.r.a.b_2 _db) {
        if (AppDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(b.r.a.b_2 _db) {
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.m(_db);
        if (AppDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void g(b.r.a.b_2 _db) {
        // Map capacities match the column counts: 5 here, 9 for eq_setting, 40 for setting.
        final HashMap<String, androidx.room.q.d_2.a_2> _columnsFavorite = new HashMap<String, androidx.room.q.d_2.a_2>(5);
        _columnsFavorite.put("id", new androidx.room.q.d_2.a_2("id", "INTEGER", true, 1));
        _columnsFavorite.put("listen_count", new androidx.room.q.d_2.a_2("listen_count", "INTEGER", true, 0));
        _columnsFavorite.put("rate", new androidx.room.q.d_2.a_2("rate", "REAL", true, 0));
        _columnsFavorite.put("last_listen", new androidx.room.q.d_2.a_2("last_listen", "TEXT", false, 0));
        _columnsFavorite.put("album_art", new androidx.room.q.d_2.a_2("album_art", "TEXT", false, 0));
        // No foreign keys or indices are expected for any of the five tables.
        final HashSet<androidx.room.q.d_2.b_2> _foreignKeysFavorite = new HashSet<androidx.room.q.d_2.b_2>(0);
        final HashSet<androidx.room.q.d_2.d_3> _indicesFavorite = new HashSet<androidx.room.q.d_2.d_3>(0);
        final androidx.room.q.d_2 _infoFavorite = new androidx.room.q.d_2("favorite", _columnsFavorite, _foreignKeysFavorite, _indicesFavorite);
        final androidx.room.q.d_2 _existingFavorite = androidx.room.q.d_2.a(_db, "favorite");
        if (!_infoFavorite.equals(_existingFavorite)) {
          throw new IllegalStateException("Migration didn't properly handle favorite(com.ixvodex.media.setting.model.Favorite).\n"
                  + " Expected:\n" + _infoFavorite + "\n"
                  + " Found:\n" + _existingFavorite);
        }
        final HashMap<String, androidx.room.q.d_2.a_2> _columnsEqSetting = new HashMap<String, androidx.room.q.d_2.a_2>(9);
        _columnsEqSetting.put("id", new androidx.room.q.d_2.a_2("id", "INTEGER", true, 1));
        _columnsEqSetting.put("name", new androidx.room.q.d_2.a_2("name", "TEXT", false, 0));
        _columnsEqSetting.put("eq60", new androidx.room.q.d_2.a_2("eq60", "REAL", true, 0));
        _columnsEqSetting.put("eq150", new androidx.room.q.d_2.a_2("eq150", "REAL", true, 0));
        _columnsEqSetting.put("eq400", new androidx.room.q.d_2.a_2("eq400", "REAL", true, 0));
        _columnsEqSetting.put("eq1k", new androidx.room.q.d_2.a_2("eq1k", "REAL", true, 0));
        _columnsEqSetting.put("eq3k", new androidx.room.q.d_2.a_2("eq3k", "REAL", true, 0));
        _columnsEqSetting.put("eq8k", new androidx.room.q.d_2.a_2("eq8k", "REAL", true, 0));
        _columnsEqSetting.put("eq16k", new androidx.room.q.d_2.a_2("eq16k", "REAL", true, 0));
        final HashSet<androidx.room.q.d_2.b_2> _foreignKeysEqSetting = new HashSet<androidx.room.q.d_2.b_2>(0);
        final HashSet<androidx.room.q.d_2.d_3> _indicesEqSetting = new HashSet<androidx.room.q.d_2.d_3>(0);
        final androidx.room.q.d_2 _infoEqSetting = new androidx.room.q.d_2("eq_setting", _columnsEqSetting, _foreignKeysEqSetting, _indicesEqSetting);
        final androidx.room.q.d_2 _existingEqSetting = androidx.room.q.d_2.a(_db, "eq_setting");
        if (!_infoEqSetting.equals(_existingEqSetting)) {
          throw new IllegalStateException("Migration didn't properly handle eq_setting(com.ixvodex.media.setting.model.EqSetting).\n"
                  + " Expected:\n" + _infoEqSetting + "\n"
                  + " Found:\n" + _existingEqSetting);
        }
        // 40 = 30 named columns plus reserveField1..10.
        final HashMap<String, androidx.room.q.d_2.a_2> _columnsSetting = new HashMap<String, androidx.room.q.d_2.a_2>(40);
        _columnsSetting.put("id", new androidx.room.q.d_2.a_2("id", "INTEGER", true, 1));
        _columnsSetting.put("current_song", new androidx.room.q.d_2.a_2("current_song", "INTEGER", true, 0));
        _columnsSetting.put("current_seek", new androidx.room.q.d_2.a_2("current_seek", "INTEGER", true, 0));
        _columnsSetting.put("current_folder_type", new androidx.room.q.d_2.a_2("current_folder_type", "INTEGER", true, 0));
        _columnsSetting.put("current_folder_name", new androidx.room.q.d_2.a_2("current_folder_name", "TEXT", false, 0));
        _columnsSetting.put("shuffle_mode", new androidx.room.q.d_2.a_2("shuffle_mode", "INTEGER", true, 0));
        _columnsSetting.put("repeat_mode", new androidx.room.q.d_2.a_2("repeat_mode", "INTEGER", true, 0));
        _columnsSetting.put("eq_enable", new androidx.room.q.d_2.a_2("eq_enable", "INTEGER", true, 0));
        _columnsSetting.put("eq_preset", new androidx.room.q.d_2.a_2("eq_preset", "INTEGER", true, 0));
        _columnsSetting.put("bass_range", new androidx.room.q.d_2.a_2("bass_range", "INTEGER", true, 0));
        _columnsSetting.put("bass_gain", new androidx.room.q.d_2.a_2("bass_gain", "INTEGER", true, 0));
        _columnsSetting.put("treble_range", new androidx.room.q.d_2.a_2("treble_range", "INTEGER", true, 0));
        _columnsSetting.put("treble_gain", new androidx.room.q.d_2.a_2("treble_gain", "INTEGER", true, 0));
        _columnsSetting.put("enable_spectrum", new androidx.room.q.d_2.a_2("enable_spectrum", "INTEGER", true, 0));
        _columnsSetting.put("enable_flash", new androidx.room.q.d_2.a_2("enable_flash", "INTEGER", true, 0));
        _columnsSetting.put("keep_screen_on", new androidx.room.q.d_2.a_2("keep_screen_on", "INTEGER", true, 0));
        _columnsSetting.put("off_sound_head_phone_out", new androidx.room.q.d_2.a_2("off_sound_head_phone_out", "INTEGER", true, 0));
        _columnsSetting.put("play_head_phone_in", new androidx.room.q.d_2.a_2("play_head_phone_in", "INTEGER", true, 0));
        _columnsSetting.put("currentTheme", new androidx.room.q.d_2.a_2("currentTheme", "INTEGER", true, 0));
        _columnsSetting.put("pausePauseWhenHeadsetPlugOut", new androidx.room.q.d_2.a_2("pausePauseWhenHeadsetPlugOut", "INTEGER", true, 0));
        _columnsSetting.put("alwaysScreenOn", new androidx.room.q.d_2.a_2("alwaysScreenOn", "INTEGER", true, 0));
        _columnsSetting.put("currentSpectrumLowColor", new androidx.room.q.d_2.a_2("currentSpectrumLowColor", "INTEGER", true, 0));
        _columnsSetting.put("currentSpectrumHighColor", new androidx.room.q.d_2.a_2("currentSpectrumHighColor", "INTEGER", true, 0));
        _columnsSetting.put("autoChangeColorLine", new androidx.room.q.d_2.a_2("autoChangeColorLine", "INTEGER", true, 0));
        _columnsSetting.put("currentLineColor", new androidx.room.q.d_2.a_2("currentLineColor", "INTEGER", true, 0));
        _columnsSetting.put("turnOnFlashWhen", new androidx.room.q.d_2.a_2("turnOnFlashWhen", "INTEGER", true, 0));
        _columnsSetting.put("playbackSpeed", new androidx.room.q.d_2.a_2("playbackSpeed", "REAL", true, 0));
        _columnsSetting.put("smartVolume", new androidx.room.q.d_2.a_2("smartVolume", "INTEGER", true, 0));
        _columnsSetting.put("musicWhenScreenOff", new androidx.room.q.d_2.a_2("musicWhenScreenOff", "INTEGER", true, 0));
        _columnsSetting.put("fadeInFadeOut", new androidx.room.q.d_2.a_2("fadeInFadeOut", "INTEGER", true, 0));
        _columnsSetting.put("reserveField1", new androidx.room.q.d_2.a_2("reserveField1", "INTEGER", true, 0));
        _columnsSetting.put("reserveField2", new androidx.room.q.d_2.a_2("reserveField2", "INTEGER", true, 0));
        _columnsSetting.put("reserveField3", new androidx.room.q.d_2.a_2("reserveField3", "INTEGER", true, 0));
        _columnsSetting.put("reserveField4", new androidx.room.q.d_2.a_2("reserveField4", "INTEGER", true, 0));
        _columnsSetting.put("reserveField5", new androidx.room.q.d_2.a_2("reserveField5", "INTEGER", true, 0));
        _columnsSetting.put("reserveField6", new androidx.room.q.d_2.a_2("reserveField6", "INTEGER", true, 0));
        _columnsSetting.put("reserveField7", new androidx.room.q.d_2.a_2("reserveField7", "INTEGER", true, 0));
        _columnsSetting.put("reserveField8", new androidx.room.q.d_2.a_2("reserveField8", "INTEGER", true, 0));
        _columnsSetting.put("reserveField9", new androidx.room.q.d_2.a_2("reserveField9", "INTEGER", true, 0));
        _columnsSetting.put("reserveField10", new androidx.room.q.d_2.a_2("reserveField10", "INTEGER", true, 0));
        final HashSet<androidx.room.q.d_2.b_2> _foreignKeysSetting = new HashSet<androidx.room.q.d_2.b_2>(0);
        final HashSet<androidx.room.q.d_2.d_3> _indicesSetting = new HashSet<androidx.room.q.d_2.d_3>(0);
        final androidx.room.q.d_2 _infoSetting = new androidx.room.q.d_2("setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final androidx.room.q.d_2 _existingSetting = androidx.room.q.d_2.a(_db, "setting");
        if (!_infoSetting.equals(_existingSetting)) {
          throw new IllegalStateException("Migration didn't properly handle setting(com.ixvodex.media.setting.model.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, androidx.room.q.d_2.a_2> _columnsPlaylist = new HashMap<String, androidx.room.q.d_2.a_2>(5);
        _columnsPlaylist.put("id", new androidx.room.q.d_2.a_2("id", "INTEGER", true, 1));
        _columnsPlaylist.put("name", new androidx.room.q.d_2.a_2("name", "TEXT", false, 0));
        _columnsPlaylist.put("list", new androidx.room.q.d_2.a_2("list", "TEXT", false, 0));
        _columnsPlaylist.put("last_listen", new androidx.room.q.d_2.a_2("last_listen", "TEXT", false, 0));
        _columnsPlaylist.put("add_date", new androidx.room.q.d_2.a_2("add_date", "TEXT", false, 0));
        final HashSet<androidx.room.q.d_2.b_2> _foreignKeysPlaylist = new HashSet<androidx.room.q.d_2.b_2>(0);
        final HashSet<androidx.room.q.d_2.d_3> _indicesPlaylist = new HashSet<androidx.room.q.d_2.d_3>(0);
        final androidx.room.q.d_2 _infoPlaylist = new androidx.room.q.d_2("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final androidx.room.q.d_2 _existingPlaylist = androidx.room.q.d_2.a(_db, "playlist");
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          throw new IllegalStateException("Migration didn't properly handle playlist(com.ixvodex.media.setting.model.Playlist).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        final HashMap<String, androidx.room.q.d_2.a_2> _columnsHistory = new HashMap<String, androidx.room.q.d_2.a_2>(5);
        // The key column here is TEXT, unlike in the other four tables.
        _columnsHistory.put("id", new androidx.room.q.d_2.a_2("id", "TEXT", true, 1));
        _columnsHistory.put("state", new androidx.room.q.d_2.a_2("state", "INTEGER", true, 0));
        _columnsHistory.put("time", new androidx.room.q.d_2.a_2("time", "INTEGER", true, 0));
        _columnsHistory.put("data", new androidx.room.q.d_2.a_2("data", "TEXT", false, 0));
        _columnsHistory.put("temp", new androidx.room.q.d_2.a_2("temp", "TEXT", false, 0));
        final HashSet<androidx.room.q.d_2.b_2> _foreignKeysHistory = new HashSet<androidx.room.q.d_2.b_2>(0);
        final HashSet<androidx.room.q.d_2.d_3> _indicesHistory = new HashSet<androidx.room.q.d_2.d_3>(0);
        final androidx.room.q.d_2 _infoHistory = new androidx.room.q.d_2("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final androidx.room.q.d_2 _existingHistory = androidx.room.q.d_2.a(_db, "history");
        if (!_infoHistory.equals(_existingHistory)) {
          throw new IllegalStateException("Migration didn't properly handle history(com.ixvodex.media.setting.model.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
      }
    }, "9764e38479ec205ef5e9a6767f6b6d5f", "d50ac414603d375411cd8f6f96408e3a");
    final b.r.a.c_2.b_2.a_2 _sqliteConfigBuilder = b.r.a.c_2.b_2.a(config.b);
    _sqliteConfigBuilder.c(config.c);
    _sqliteConfigBuilder.b(_openCallback);
    final b.r.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final b.r.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public EqSettingDao getEqPresetDao() {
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
