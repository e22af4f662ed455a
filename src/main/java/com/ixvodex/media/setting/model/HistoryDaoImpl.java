/*
 * Persists HistoryItem entries in the history table, where the id column carries the item's
 * musicId string and time orders the entries. Each write runs in its own transaction, with
 * endTransaction() in finally. Reads copy each cursor row into a new HistoryItem and always close
 * the cursor. clear() reuses one prepared DELETE statement that is held for the life of this
 * object.
 */
package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class HistoryDaoImpl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryItem> __insertionAdapterOfHistoryItem;

  private final EntityDeletionOrUpdateAdapter<HistoryItem> __deletionAdapterOfHistoryItem;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public HistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryItem = new EntityInsertionAdapter<HistoryItem>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE removes any row that conflicts on a unique key before inserting; when
        // id is that key, adding the same musicId again replaces the old entry, for example with a
        // new time.
        return "INSERT OR REPLACE INTO `history`(`id`,`state`,`time`,`data`,`temp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryItem value) {
        // musicId defaults to an empty string in HistoryItem but can be set to null through the
        // constructor, and in that case it is bound as NULL.
        if (value.musicId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.musicId);
        }
        stmt.bindLong(2, value.state);
        stmt.bindLong(3, value.time);
        if (value.data == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.data);
        }
        if (value.temp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.temp);
        }
      }
    };
    // Deletes by id only, so the passed item's musicId is the sole value used.
    this.__deletionAdapterOfHistoryItem = new EntityDeletionOrUpdateAdapter<HistoryItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `history` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryItem value) {
        // A null musicId binds NULL, and id = NULL matches no row in SQL, so such a delete removes
        // nothing.
        if (value.musicId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.musicId);
        }
      }
    };
    // Update adapter is built but never kept
    new EntityDeletionOrUpdateAdapter<HistoryItem>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `history` SET `id` = ?,`state` = ?,`time` = ?,`data` = ?,`temp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryItem value) {
        if (value.musicId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.musicId);
        }
        stmt.bindLong(2, value.state);
        stmt.bindLong(3, value.time);
        if (value.data == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.data);
        }
        if (value.temp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.temp);
        }
        if (value.musicId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.musicId);
        }
      }
    };
    // A SharedSQLiteStatement compiles DELETE FROM history once and hands it out through acquire()
    // and release(), so repeated clear() calls reuse it.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  @Override
  public HistoryItem[] getAll() {
    // ORDER BY time DESC puts the entry with the largest time first; entries with equal times come
    // back in no guaranteed order.
    final String _sql = "SELECT * FROM history ORDER BY time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfTemp = _cursor.getColumnIndexOrThrow("temp");
      final HistoryItem[] _result = new HistoryItem[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final HistoryItem _item;
        _item = new HistoryItem();
        // The id column is read back into musicId as a string, matching how insert bound it.
        _item.musicId = _cursor.getString(_cursorIndexOfId);
        _item.state = _cursor.getInt(_cursorIndexOfState);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.data = _cursor.getString(_cursorIndexOfData);
        _item.temp = _cursor.getString(_cursorIndexOfTemp);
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
  public void clear() {
    // The statement is taken before beginTransaction() and released in finally,
    // after endTransaction(), whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete() returns the number of deleted rows, which is discarded; clearing an
      // empty table changes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public long insert(final HistoryItem historyItem) {
    // endTransaction() in finally runs whether the insert succeeds or throws.
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the written row, not the musicId.
      final long _result = __insertionAdapterOfHistoryItem.insertAndReturnId(historyItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final HistoryItem Subscriber) {
    // endTransaction() in finally runs whether the delete succeeds or throws.
    __db.beginTransaction();
    try {
      // The affected-row count from handle() is dropped, so deleting an entry that is not stored
      // is not reported.
      __deletionAdapterOfHistoryItem.handle(Subscriber);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
