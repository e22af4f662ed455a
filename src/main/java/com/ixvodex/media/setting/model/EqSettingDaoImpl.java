/*
 * Reads and writes equalizer presets in the eq_setting table, each a name plus seven float band
 * gains keyed by a long id. The constructor builds one statement adapter each for insert, delete
 * and update, and each write method passes a preset to its adapter inside a transaction. Reads run
 * a query, copy each cursor row by column name into a new EqualizerPreset, and close the cursor
 * and release the query in finally.
 */
package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Access to the eq_setting table through androidx.room helpers. Every write method wraps its
 * statement in beginTransaction() and setTransactionSuccessful(), with endTransaction() in finally.
 */
public final class EqSettingDaoImpl implements EqSettingDao {
  /**
   * Database that every statement and transaction here runs on; it is supplied by the caller and
   * never replaced.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EqualizerPreset> __insertionAdapterOfEqualizerPreset;

  private final EntityDeletionOrUpdateAdapter<EqualizerPreset> __deletionAdapterOfEqualizerPreset;

  private final EntityDeletionOrUpdateAdapter<EqualizerPreset> __updateAdapterOfEqualizerPreset;

  public EqSettingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert uses INSERT OR REPLACE, so a preset whose id already exists overwrites that row
    // instead of failing.
    this.__insertionAdapterOfEqualizerPreset = new EntityInsertionAdapter<EqualizerPreset>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so such a preset is not stored under key 0; for
        // example, id 0 binds NULL, while id 5 binds 5 and replaces row 5.
        return "INSERT OR REPLACE INTO `eq_setting`(`id`,`name`,`eq60`,`eq150`,`eq400`,`eq1k`,`eq3k`,`eq8k`,`eq16k`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqualizerPreset value) {
        stmt.bindLong(1, value.id);
        // name is the only nullable value bound here; a null name is stored as SQL NULL, while the
        // band gains are primitives and are always bound as numbers.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // Float band gains are widened to double for binding and read back with getFloat.
        stmt.bindDouble(3, value.eq60);
        stmt.bindDouble(4, value.eq150);
        stmt.bindDouble(5, value.eq400);
        stmt.bindDouble(6, value.eq1k);
        stmt.bindDouble(7, value.eq3k);
        stmt.bindDouble(8, value.eq8k);
        stmt.bindDouble(9, value.eq16k);
      }
    };
    // Delete matches on id alone; the other fields of the passed preset are ignored.
    this.__deletionAdapterOfEqualizerPreset = new EntityDeletionOrUpdateAdapter<EqualizerPreset>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `eq_setting` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqualizerPreset value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfEqualizerPreset = new EntityDeletionOrUpdateAdapter<EqualizerPreset>(__db) {
      @Override
      public String createQuery() {
        // Id appears in both SET and WHERE, and slots 1 and 10 both get value.id, so the row is
        // found and rewritten under the same id. A preset whose id matches no row leaves the table
        // unchanged, and OR ABORT makes a constraint conflict fail the statement.
        return "UPDATE OR ABORT `eq_setting` SET `id` = ?,`name` = ?,`eq60` = ?,`eq150` = ?,`eq400` = ?,`eq1k` = ?,`eq3k` = ?,`eq8k` = ?,`eq16k` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EqualizerPreset value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindDouble(3, value.eq60);
        stmt.bindDouble(4, value.eq150);
        stmt.bindDouble(5, value.eq400);
        stmt.bindDouble(6, value.eq1k);
        stmt.bindDouble(7, value.eq3k);
        stmt.bindDouble(8, value.eq8k);
        stmt.bindDouble(9, value.eq16k);
        stmt.bindLong(10, value.id);
      }
    };
  }

  @Override
  public EqualizerPreset[] getAll() {
    final String _sql = "SELECT * FROM eq_setting";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEq60 = _cursor.getColumnIndexOrThrow("eq60");
      final int _cursorIndexOfEq150 = _cursor.getColumnIndexOrThrow("eq150");
      final int _cursorIndexOfEq400 = _cursor.getColumnIndexOrThrow("eq400");
      final int _cursorIndexOfEq1k = _cursor.getColumnIndexOrThrow("eq1k");
      final int _cursorIndexOfEq3k = _cursor.getColumnIndexOrThrow("eq3k");
      final int _cursorIndexOfEq8k = _cursor.getColumnIndexOrThrow("eq8k");
      final int _cursorIndexOfEq16k = _cursor.getColumnIndexOrThrow("eq16k");
      // The array is sized from getCount() before reading, so each row fills one slot in cursor
      // order; an empty table yields a zero-length array, not null.
      final EqualizerPreset[] _result = new EqualizerPreset[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final EqualizerPreset _item;
        _item = new EqualizerPreset();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.eq60 = _cursor.getFloat(_cursorIndexOfEq60);
        _item.eq150 = _cursor.getFloat(_cursorIndexOfEq150);
        _item.eq400 = _cursor.getFloat(_cursorIndexOfEq400);
        _item.eq1k = _cursor.getFloat(_cursorIndexOfEq1k);
        _item.eq3k = _cursor.getFloat(_cursorIndexOfEq3k);
        _item.eq8k = _cursor.getFloat(_cursorIndexOfEq8k);
        _item.eq16k = _cursor.getFloat(_cursorIndexOfEq16k);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      // Both calls run even if a read throws, so the cursor is closed and the pooled query object
      // is returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final EqualizerPreset setting) {
    // endTransaction() sits in finally, so it runs even if the update throws before it commits.
    __db.beginTransaction();
    try {
      // handle() runs the UPDATE for this one preset; the affected-row count is dropped, so an
      // update that matches no row passes silently.
      __updateAdapterOfEqualizerPreset.handle(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final EqualizerPreset setting) {
    __db.beginTransaction();
    try {
      // As with update, deleting an id that has no row is not reported.
      __deletionAdapterOfEqualizerPreset.handle(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final EqualizerPreset setting) {
    __db.beginTransaction();
    try {
      // Returns the row id of the written row; for an id-0 preset this is the key the database
      // assigned, which the caller can store back into the preset.
      final long _result = __insertionAdapterOfEqualizerPreset.insertAndReturnId(setting);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EqualizerPreset getById(long id) {
    // LIMIT 1 with moveToFirst() reads at most one row; when no row has this id the method returns
    // null instead of throwing.
    final String _sql = "SELECT * FROM eq_setting WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Fills the single ? placeholder that was acquired with an argument count of 1.
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEq60 = _cursor.getColumnIndexOrThrow("eq60");
      final int _cursorIndexOfEq150 = _cursor.getColumnIndexOrThrow("eq150");
      final int _cursorIndexOfEq400 = _cursor.getColumnIndexOrThrow("eq400");
      final int _cursorIndexOfEq1k = _cursor.getColumnIndexOrThrow("eq1k");
      final int _cursorIndexOfEq3k = _cursor.getColumnIndexOrThrow("eq3k");
      final int _cursorIndexOfEq8k = _cursor.getColumnIndexOrThrow("eq8k");
      final int _cursorIndexOfEq16k = _cursor.getColumnIndexOrThrow("eq16k");
      final EqualizerPreset _result;
      if(_cursor.moveToFirst()) {
        _result = new EqualizerPreset();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.eq60 = _cursor.getFloat(_cursorIndexOfEq60);
        _result.eq150 = _cursor.getFloat(_cursorIndexOfEq150);
        _result.eq400 = _cursor.getFloat(_cursorIndexOfEq400);
        _result.eq1k = _cursor.getFloat(_cursorIndexOfEq1k);
        _result.eq3k = _cursor.getFloat(_cursorIndexOfEq3k);
        _result.eq8k = _cursor.getFloat(_cursorIndexOfEq8k);
        _result.eq16k = _cursor.getFloat(_cursorIndexOfEq16k);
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
