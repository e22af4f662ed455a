/*
 * Keeps AppSettings as one row through three statements: an INSERT OR REPLACE, an UPDATE keyed on
 * id, and a SELECT that rebuilds the object column by column. The constructor builds both write
 * adapters once, and each write runs inside its own transaction on the given RoomDatabase. A read
 * takes a pooled query object and always gives it back. The bind order, the column list in each
 * SQL string and the cursor lookups in load must stay in step, so adding or moving one field means
 * editing all four places the same way.
 */
package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Access to the single-row setting table. Its columns map to the AppSettings fields in declaration
 * order (id = playlistId, current_song = lastAudioId, ..., eq_preset = lastPosition, ...,
 * reserveField10 = ratingFilter); booleans are stored as 0 or 1.
 */
public final class SettingDaoImpl implements SettingsStore {
  /**
   * Every statement and transaction in this class goes through this database, which the caller
   * supplies and this object holds for its whole life.
   */
  private final RoomDatabase __db;

  /**
   * Holds the prepared insert statement; insert reuses it on every call instead of building new
   * SQL.
   */
  private final EntityInsertionAdapter<AppSettings> __insertionAdapterOfAppSettings;

  /**
   * Runs the keyed UPDATE for one AppSettings; update hands its argument straight to it.
   */
  private final EntityDeletionOrUpdateAdapter<AppSettings> __updateAdapterOfAppSettings;

  /**
   * Builds both adapters up front so later calls only bind values; nothing touches the table until
   * insert, load or update runs.
   */
  public SettingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSettings = new EntityInsertionAdapter<AppSettings>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete any row that would clash on a unique key and write the
        // new one, instead of aborting the insert. There are forty placeholders, one per column,
        // filled in the order bind numbers them.
        return "INSERT OR REPLACE INTO `setting`(`id`,`current_song`,`current_seek`,`current_folder_type`,`current_folder_name`,`shuffle_mode`,`repeat_mode`,`eq_enable`,`eq_preset`,`bass_range`,`bass_gain`,`treble_range`,`treble_gain`,`enable_spectrum`,`enable_flash`,`keep_screen_on`,`off_sound_head_phone_out`,`play_head_phone_in`,`currentTheme`,`pausePauseWhenHeadsetPlugOut`,`alwaysScreenOn`,`currentSpectrumLowColor`,`currentSpectrumHighColor`,`autoChangeColorLine`,`currentLineColor`,`turnOnFlashWhen`,`playbackSpeed`,`smartVolume`,`musicWhenScreenOff`,`fadeInFadeOut`,`reserveField1`,`reserveField2`,`reserveField3`,`reserveField4`,`reserveField5`,`reserveField6`,`reserveField7`,`reserveField8`,`reserveField9`,`reserveField10`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSettings value) {
        // Placeholder indexes start at 1, and index n fills the nth column named in createQuery.
        // For example, index 9 writes lastPosition into eq_preset.
        stmt.bindLong(1, value.playlistId);
        stmt.bindLong(2, value.lastAudioId);
        stmt.bindLong(3, value.lastAlbumId);
        stmt.bindLong(4, value.lastFolderId);
        // folderPath is the only field checked for null. A null goes in as SQL NULL, so load reads
        // it back as null rather than as text.
        if (value.folderPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.folderPath);
        }
        stmt.bindLong(6, value.shuffleMode);
        stmt.bindLong(7, value.repeatMode);
        // Booleans are written as 1 for true and 0 for false; load turns any nonzero value back
        // into true.
        stmt.bindLong(8, value.shuffle ? 1 : 0);
        stmt.bindLong(9, value.lastPosition);
        stmt.bindLong(10, value.sleepTimer);
        stmt.bindLong(11, value.volume);
        stmt.bindLong(12, value.timeout);
        stmt.bindLong(13, value.fadeDuration);
        stmt.bindLong(14, value.eqBand);
        stmt.bindLong(15, value.gaplessEnabled ? 1 : 0);
        stmt.bindLong(16, value.repeatAll ? 1 : 0);
        stmt.bindLong(17, value.notificationEnabled ? 1 : 0);
        stmt.bindLong(18, value.lockScreenEnabled ? 1 : 0);
        stmt.bindLong(19, value.themeIndex);
        stmt.bindLong(20, value.autoPlay ? 1 : 0);
        stmt.bindLong(21, value.muted ? 1 : 0);
        stmt.bindLong(22, value.bitrate);
        stmt.bindLong(23, value.downloadLimit);
        stmt.bindLong(24, value.scrobble ? 1 : 0);
        stmt.bindLong(25, value.visualizerMode);
        stmt.bindLong(26, value.languageIndex);
        // playbackSpeed is the only real-valued column; it is bound as a double here and read back
        // with getFloat in load.
        stmt.bindDouble(27, value.playbackSpeed);
        stmt.bindLong(28, value.bassBoost ? 1 : 0);
        stmt.bindLong(29, value.showCover ? 1 : 0);
        stmt.bindLong(30, value.hideShortTracks ? 1 : 0);
        stmt.bindLong(31, value.gridColumns);
        stmt.bindLong(32, value.sortOrder);
        stmt.bindLong(33, value.retryCount);
        stmt.bindLong(34, value.bufferSize);
        stmt.bindLong(35, value.eqPreset);
        stmt.bindLong(36, value.widgetStyle);
        stmt.bindLong(37, value.dimLevel);
        stmt.bindLong(38, value.scanDepth);
        stmt.bindLong(39, value.historyLimit);
        stmt.bindLong(40, value.ratingFilter);
      }
    };
    this.__updateAdapterOfAppSettings = new EntityDeletionOrUpdateAdapter<AppSettings>(__db) {
      @Override
      public String createQuery() {
        // Sets the same forty columns as the insert, in the same order, and a forty-first
        // placeholder feeds the WHERE clause.
        return "UPDATE OR ABORT `setting` SET `id` = ?,`current_song` = ?,`current_seek` = ?,`current_folder_type` = ?,`current_folder_name` = ?,`shuffle_mode` = ?,`repeat_mode` = ?,`eq_enable` = ?,`eq_preset` = ?,`bass_range` = ?,`bass_gain` = ?,`treble_range` = ?,`treble_gain` = ?,`enable_spectrum` = ?,`enable_flash` = ?,`keep_screen_on` = ?,`off_sound_head_phone_out` = ?,`play_head_phone_in` = ?,`currentTheme` = ?,`pausePauseWhenHeadsetPlugOut` = ?,`alwaysScreenOn` = ?,`currentSpectrumLowColor` = ?,`currentSpectrumHighColor` = ?,`autoChangeColorLine` = ?,`currentLineColor` = ?,`turnOnFlashWhen` = ?,`playbackSpeed` = ?,`smartVolume` = ?,`musicWhenScreenOff` = ?,`fadeInFadeOut` = ?,`reserveField1` = ?,`reserveField2` = ?,`reserveField3` = ?,`reserveField4` = ?,`reserveField5` = ?,`reserveField6` = ?,`reserveField7` = ?,`reserveField8` = ?,`reserveField9` = ?,`reserveField10` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSettings value) {
        // Indexes 1 to 40 must match the SET list exactly as the insert binding does. A shift here
        // would write every later field into its neighbour's column.
        stmt.bindLong(1, value.playlistId);
        stmt.bindLong(2, value.lastAudioId);
        stmt.bindLong(3, value.lastAlbumId);
        stmt.bindLong(4, value.lastFolderId);
        if (value.folderPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.folderPath);
        }
        stmt.bindLong(6, value.shuffleMode);
        stmt.bindLong(7, value.repeatMode);
        stmt.bindLong(8, value.shuffle ? 1 : 0);
        stmt.bindLong(9, value.lastPosition);
        stmt.bindLong(10, value.sleepTimer);
        stmt.bindLong(11, value.volume);
        stmt.bindLong(12, value.timeout);
        stmt.bindLong(13, value.fadeDuration);
        stmt.bindLong(14, value.eqBand);
        stmt.bindLong(15, value.gaplessEnabled ? 1 : 0);
        stmt.bindLong(16, value.repeatAll ? 1 : 0);
        stmt.bindLong(17, value.notificationEnabled ? 1 : 0);
        stmt.bindLong(18, value.lockScreenEnabled ? 1 : 0);
        stmt.bindLong(19, value.themeIndex);
        stmt.bindLong(20, value.autoPlay ? 1 : 0);
        stmt.bindLong(21, value.muted ? 1 : 0);
        stmt.bindLong(22, value.bitrate);
        stmt.bindLong(23, value.downloadLimit);
        stmt.bindLong(24, value.scrobble ? 1 : 0);
        stmt.bindLong(25, value.visualizerMode);
        stmt.bindLong(26, value.languageIndex);
        stmt.bindDouble(27, value.playbackSpeed);
        stmt.bindLong(28, value.bassBoost ? 1 : 0);
        stmt.bindLong(29, value.showCover ? 1 : 0);
        stmt.bindLong(30, value.hideShortTracks ? 1 : 0);
        stmt.bindLong(31, value.gridColumns);
        stmt.bindLong(32, value.sortOrder);
        stmt.bindLong(33, value.retryCount);
        stmt.bindLong(34, value.bufferSize);
        stmt.bindLong(35, value.eqPreset);
        stmt.bindLong(36, value.widgetStyle);
        stmt.bindLong(37, value.dimLevel);
        stmt.bindLong(38, value.scanDepth);
        stmt.bindLong(39, value.historyLimit);
        stmt.bindLong(40, value.ratingFilter);
        // The WHERE clause takes playlistId again, so the row changed is the one whose id equals
        // the object's current playlistId. If playlistId is changed before update, a different row
        // is targeted, or none.
        stmt.bindLong(41, value.playlistId);
      }
    };
  }

  /**
   * Returns the rowid that SQLite reports for the row just written.
   */
  @Override
  public long insert(final AppSettings settings) {
    // The single insert runs in a transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the write
    // back.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfAppSettings.insertAndReturnId(settings);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AppSettings load() {
    // Returns null when the table is empty, so AppSettings.getInstance inserts the defaults.
    final String _sql = "SELECT * FROM setting LIMIT 1";
    // The argument count is zero because the SQL has no placeholders. The query object comes from
    // a shared pool and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name before any row is read, so the order of SELECT *
      // does not matter. A missing column throws IllegalArgumentException instead of quietly
      // reading the wrong value.
      final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLastAudioId = _cursor.getColumnIndexOrThrow("current_song");
      final int _cursorIndexOfLastAlbumId = _cursor.getColumnIndexOrThrow("current_seek");
      final int _cursorIndexOfLastFolderId = _cursor.getColumnIndexOrThrow("current_folder_type");
      final int _cursorIndexOfFolderPath = _cursor.getColumnIndexOrThrow("current_folder_name");
      final int _cursorIndexOfShuffleMode = _cursor.getColumnIndexOrThrow("shuffle_mode");
      final int _cursorIndexOfRepeatMode = _cursor.getColumnIndexOrThrow("repeat_mode");
      final int _cursorIndexOfShuffle = _cursor.getColumnIndexOrThrow("eq_enable");
      final int _cursorIndexOfLastPosition = _cursor.getColumnIndexOrThrow("eq_preset");
      final int _cursorIndexOfSleepTimer = _cursor.getColumnIndexOrThrow("bass_range");
      final int _cursorIndexOfVolume = _cursor.getColumnIndexOrThrow("bass_gain");
      final int _cursorIndexOfTimeout = _cursor.getColumnIndexOrThrow("treble_range");
      final int _cursorIndexOfFadeDuration = _cursor.getColumnIndexOrThrow("treble_gain");
      final int _cursorIndexOfEqBand = _cursor.getColumnIndexOrThrow("enable_spectrum");
      final int _cursorIndexOfGaplessEnabled = _cursor.getColumnIndexOrThrow("enable_flash");
      final int _cursorIndexOfRepeatAll = _cursor.getColumnIndexOrThrow("keep_screen_on");
      final int _cursorIndexOfNotificationEnabled = _cursor.getColumnIndexOrThrow("off_sound_head_phone_out");
      final int _cursorIndexOfLockScreenEnabled = _cursor.getColumnIndexOrThrow("play_head_phone_in");
      final int _cursorIndexOfThemeIndex = _cursor.getColumnIndexOrThrow("currentTheme");
      final int _cursorIndexOfAutoPlay = _cursor.getColumnIndexOrThrow("pausePauseWhenHeadsetPlugOut");
      final int _cursorIndexOfMuted = _cursor.getColumnIndexOrThrow("alwaysScreenOn");
      final int _cursorIndexOfBitrate = _cursor.getColumnIndexOrThrow("currentSpectrumLowColor");
      final int _cursorIndexOfDownloadLimit = _cursor.getColumnIndexOrThrow("currentSpectrumHighColor");
      final int _cursorIndexOfScrobble = _cursor.getColumnIndexOrThrow("autoChangeColorLine");
      final int _cursorIndexOfVisualizerMode = _cursor.getColumnIndexOrThrow("currentLineColor");
      final int _cursorIndexOfLanguageIndex = _cursor.getColumnIndexOrThrow("turnOnFlashWhen");
      final int _cursorIndexOfPlaybackSpeed = _cursor.getColumnIndexOrThrow("playbackSpeed");
      final int _cursorIndexOfBassBoost = _cursor.getColumnIndexOrThrow("smartVolume");
      final int _cursorIndexOfShowCover = _cursor.getColumnIndexOrThrow("musicWhenScreenOff");
      final int _cursorIndexOfHideShortTracks = _cursor.getColumnIndexOrThrow("fadeInFadeOut");
      final int _cursorIndexOfGridColumns = _cursor.getColumnIndexOrThrow("reserveField1");
      final int _cursorIndexOfSortOrder = _cursor.getColumnIndexOrThrow("reserveField2");
      final int _cursorIndexOfRetryCount = _cursor.getColumnIndexOrThrow("reserveField3");
      final int _cursorIndexOfBufferSize = _cursor.getColumnIndexOrThrow("reserveField4");
      final int _cursorIndexOfEqPreset = _cursor.getColumnIndexOrThrow("reserveField5");
      final int _cursorIndexOfWidgetStyle = _cursor.getColumnIndexOrThrow("reserveField6");
      final int _cursorIndexOfDimLevel = _cursor.getColumnIndexOrThrow("reserveField7");
      final int _cursorIndexOfScanDepth = _cursor.getColumnIndexOrThrow("reserveField8");
      final int _cursorIndexOfHistoryLimit = _cursor.getColumnIndexOrThrow("reserveField9");
      final int _cursorIndexOfRatingFilter = _cursor.getColumnIndexOrThrow("reserveField10");
      final AppSettings _result;
      // moveToFirst is false only on an empty result, which is the only path to a null return.
      // With LIMIT 1, at most one row is read even if the table held more.
      if(_cursor.moveToFirst()) {
        _result = new AppSettings();
        _result.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        _result.lastAudioId = _cursor.getLong(_cursorIndexOfLastAudioId);
        _result.lastAlbumId = _cursor.getLong(_cursorIndexOfLastAlbumId);
        _result.lastFolderId = _cursor.getLong(_cursorIndexOfLastFolderId);
        // getString gives null for a NULL column, mirroring the bindNull used when writing.
        _result.folderPath = _cursor.getString(_cursorIndexOfFolderPath);
        _result.shuffleMode = _cursor.getInt(_cursorIndexOfShuffleMode);
        _result.repeatMode = _cursor.getInt(_cursorIndexOfRepeatMode);
        _result.shuffle = _cursor.getInt(_cursorIndexOfShuffle) != 0;
        // eq_preset is read with getLong to match the bindLong of lastPosition, while the
        // neighbouring integer columns use getInt.
        _result.lastPosition = _cursor.getLong(_cursorIndexOfLastPosition);
        _result.sleepTimer = _cursor.getInt(_cursorIndexOfSleepTimer);
        _result.volume = _cursor.getInt(_cursorIndexOfVolume);
        _result.timeout = _cursor.getInt(_cursorIndexOfTimeout);
        _result.fadeDuration = _cursor.getInt(_cursorIndexOfFadeDuration);
        _result.eqBand = _cursor.getInt(_cursorIndexOfEqBand);
        _result.gaplessEnabled = _cursor.getInt(_cursorIndexOfGaplessEnabled) != 0;
        _result.repeatAll = _cursor.getInt(_cursorIndexOfRepeatAll) != 0;
        _result.notificationEnabled = _cursor.getInt(_cursorIndexOfNotificationEnabled) != 0;
        _result.lockScreenEnabled = _cursor.getInt(_cursorIndexOfLockScreenEnabled) != 0;
        _result.themeIndex = _cursor.getInt(_cursorIndexOfThemeIndex);
        _result.autoPlay = _cursor.getInt(_cursorIndexOfAutoPlay) != 0;
        _result.muted = _cursor.getInt(_cursorIndexOfMuted) != 0;
        _result.bitrate = _cursor.getInt(_cursorIndexOfBitrate);
        _result.downloadLimit = _cursor.getInt(_cursorIndexOfDownloadLimit);
        _result.scrobble = _cursor.getInt(_cursorIndexOfScrobble) != 0;
        _result.visualizerMode = _cursor.getInt(_cursorIndexOfVisualizerMode);
        _result.languageIndex = _cursor.getInt(_cursorIndexOfLanguageIndex);
        // getFloat narrows the double written by bindDouble. A value like 1.25 round-trips
        // exactly, but one with more precision than a float holds may come back slightly
        // different.
        _result.playbackSpeed = _cursor.getFloat(_cursorIndexOfPlaybackSpeed);
        _result.bassBoost = _cursor.getInt(_cursorIndexOfBassBoost) != 0;
        _result.showCover = _cursor.getInt(_cursorIndexOfShowCover) != 0;
        _result.hideShortTracks = _cursor.getInt(_cursorIndexOfHideShortTracks) != 0;
        _result.gridColumns = _cursor.getInt(_cursorIndexOfGridColumns);
        _result.sortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        _result.retryCount = _cursor.getInt(_cursorIndexOfRetryCount);
        _result.bufferSize = _cursor.getInt(_cursorIndexOfBufferSize);
        _result.eqPreset = _cursor.getInt(_cursorIndexOfEqPreset);
        _result.widgetStyle = _cursor.getInt(_cursorIndexOfWidgetStyle);
        _result.dimLevel = _cursor.getInt(_cursorIndexOfDimLevel);
        _result.scanDepth = _cursor.getInt(_cursorIndexOfScanDepth);
        _result.historyLimit = _cursor.getInt(_cursorIndexOfHistoryLimit);
        _result.ratingFilter = _cursor.getInt(_cursorIndexOfRatingFilter);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both clean-up calls sit in finally, so they run even when a column lookup throws. The
      // query object is released only after the cursor built from it is closed.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final AppSettings settings) {
    // Uses the same pattern as insert: the update commits only if handle returns normally, and
    // endTransaction rolls it back otherwise.
    __db.beginTransaction();
    try {
      // The count of changed rows that handle returns is dropped. When no row has a matching id,
      // nothing is written and no error is raised.
      __updateAdapterOfAppSettings.handle(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
