/*
 * Stores Favorite records in the favorite table through androidx.room helpers. getAll reads every
 * row into a Favorite array, and insert writes one record inside a transaction. Dates pass through
 * DateConverter in both directions, so last_listen is held as a string column. The constructor
 * prepares an insert-or-replace adapter that insert() reuses on each call.
 */
package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FavoriteDaoImpl implements FavoriteDao {
  private final RoomDatabase __db;

  /**
   * Reused for every insert; it binds a Favorite's five fields to the INSERT OR REPLACE
   * placeholders in column order.
   */
  private final EntityInsertionAdapter<Favorite> __insertionAdapterOfFavorite;

  public FavoriteDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new EntityInsertionAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        // Unlike the equalizer insert, the id is bound as it is, so an id of 0 is written as 0 and
        // any existing row with a clashing key is replaced.
        return "INSERT OR REPLACE INTO `favorite`(`id`,`listen_count`,`rate`,`last_listen`,`album_art`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.listenCount);
        stmt.bindDouble(3, value.rate);
        final String _tmp;
        // A null lastListen, or any date the converter maps to null, is stored as SQL NULL.
        _tmp = DateConverter.dateToString(value.lastListen);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.albumArt == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.albumArt);
        }
      }
    };
    // Deletion and update adapters are built but never kept
    new EntityDeletionOrUpdateAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `favorite` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.id);
      }
    };
    new EntityDeletionOrUpdateAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `favorite` SET `id` = ?,`listen_count` = ?,`rate` = ?,`last_listen` = ?,`album_art` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.listenCount);
        stmt.bindDouble(3, value.rate);
        final String _tmp;
        _tmp = DateConverter.dateToString(value.lastListen);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.albumArt == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.albumArt);
        }
        stmt.bindLong(6, value.id);
      }
    };
  }

  @Override
  public Favorite[] getAll() {
    final String _sql = "SELECT * FROM favorite";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfListenCount = _cursor.getColumnIndexOrThrow("listen_count");
      final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
      final int _cursorIndexOfLastListen = _cursor.getColumnIndexOrThrow("last_listen");
      final int _cursorIndexOfAlbumArt = _cursor.getColumnIndexOrThrow("album_art");
      // An empty table gives a zero-length array, which Favorite.load handles the same way as a
      // null result: its cache stays empty.
      final Favorite[] _result = new Favorite[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Favorite _item;
        _item = new Favorite();
        // Fields are set directly; the dao field stays null here and is filled in by
        // Favorite.load.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.listenCount = _cursor.getInt(_cursorIndexOfListenCount);
        _item.rate = _cursor.getFloat(_cursorIndexOfRate);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfLastListen);
        // The stored string goes back through DateConverter, the reverse of the conversion done on
        // insert.
        _item.lastListen = DateConverter.stringToDate(_tmp);
        _item.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final Favorite obj) {
    // endTransaction() in finally runs whether the insert succeeds or throws.
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replacing row.
      final long _result = __insertionAdapterOfFavorite.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
