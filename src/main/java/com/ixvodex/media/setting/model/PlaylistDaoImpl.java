/*
 * Implements PlaylistDao on a Room database with hand-built statements. Three entity adapters bind
 * a Playlist's id, name, songIds and two dates to insert, delete and update SQL, and each write
 * runs inside its own transaction. Reads map cursor columns by name into new Playlist objects,
 * converting date strings through DateConverter, and close the cursor and release the query in
 * finally.
 */
package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PlaylistDaoImpl implements PlaylistDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Playlist> __insertionAdapterOfPlaylist;

  private final EntityDeletionOrUpdateAdapter<Playlist> __deletionAdapterOfPlaylist;

  private final EntityDeletionOrUpdateAdapter<Playlist> __updateAdapterOfPlaylist;

  public PlaylistDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // nullif sends NULL for a bound id of 0, leaving that id to the table's key rules. OR
        // REPLACE lets an insert with an existing id overwrite that row.
        return "INSERT OR REPLACE INTO `playlist`(`id`,`name`,`list`,`last_listen`,`add_date`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Playlist value) {
        // Placeholders 1 to 5 follow the column list; a null name, songIds or converted date is
        // bound as SQL NULL.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.songIds == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.songIds);
        }
        // Dates are stored as the strings DateConverter produces, and a null result binds NULL.
        final String _tmp = DateConverter.toTimestamp(value.lastListen);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = DateConverter.toTimestamp(value.addDate);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so only the id of the passed object matters.
        return "DELETE FROM `playlist` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Playlist value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // id is set and matched with the same value, so an update never moves a row to another id.
        // OR ABORT stops the statement on a constraint conflict.
        return "UPDATE OR ABORT `playlist` SET `id` = ?,`name` = ?,`list` = ?,`last_listen` = ?,`add_date` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Playlist value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.songIds == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.songIds);
        }
        final String _tmp = DateConverter.toTimestamp(value.lastListen);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = DateConverter.toTimestamp(value.addDate);
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // The sixth placeholder is the WHERE id.
        stmt.bindLong(6, value.id);
      }
    };
  }

  @Override
  public Playlist[] getAll() {
    final String _sql = "SELECT * FROM playlist";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      // The list column holds the joined song id string.
      final int _cursorIndexOfSongIds = _cursor.getColumnIndexOrThrow("list");
      final int _cursorIndexOfLastListen = _cursor.getColumnIndexOrThrow("last_listen");
      final int _cursorIndexOfAddDate = _cursor.getColumnIndexOrThrow("add_date");
      final Playlist[] _result = new Playlist[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Playlist _item;
        _item = new Playlist();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpSongIds;
        _tmpSongIds = _cursor.getString(_cursorIndexOfSongIds);
        _item.songIds = _tmpSongIds;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLastListen);
        _item.lastListen = DateConverter.fromTimestamp(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAddDate);
        _item.addDate = DateConverter.fromTimestamp(_tmp_1);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final Playlist proxy) {
    // The transaction commits only if handle finishes without throwing; endTransaction in finally
    // rolls back otherwise.
    __db.beginTransaction();
    try {
      __deletionAdapterOfPlaylist.handle(proxy);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Playlist[] getById(final long id) {
    final String _sql = "SELECT * FROM playlist WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfSongIds = _cursor.getColumnIndexOrThrow("list");
      final int _cursorIndexOfLastListen = _cursor.getColumnIndexOrThrow("last_listen");
      final int _cursorIndexOfAddDate = _cursor.getColumnIndexOrThrow("add_date");
      final Playlist[] _result = new Playlist[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Playlist _item;
        _item = new Playlist();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpSongIds;
        _tmpSongIds = _cursor.getString(_cursorIndexOfSongIds);
        _item.songIds = _tmpSongIds;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLastListen);
        _item.lastListen = DateConverter.fromTimestamp(_tmp);
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAddDate);
        _item.addDate = DateConverter.fromTimestamp(_tmp_1);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final Playlist playlist) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPlaylist.handle(playlist);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAndGetId(final Playlist playlist) {
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the inserted row's id. The value is returned from inside try, so
      // endTransaction still runs after the success mark.
      long _result = __insertionAdapterOfPlaylist.insertAndReturnId(playlist);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String getFavoriteIds() {
    // Reads the raw joined list of the row with id 1, unsplit; the result is null when that row
    // does not exist.
    final String _sql = "SELECT list FROM playlist WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
