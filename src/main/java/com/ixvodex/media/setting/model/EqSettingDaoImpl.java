package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j;
import androidx.room.m;
import b.r.a.f_2;

/**
 * Access to the eq_setting table through androidx.room helpers. Every write method wraps its
 * statement in __db.c() and __db.q(), with __db.g() in finally.
 */
public final class EqSettingDaoImpl implements EqSettingDao {
  private final j __db;

  private final c_2<EqualizerPreset> __insertionAdapterOfEqualizerPreset;

  private final b_2<EqualizerPreset> __deletionAdapterOfEqualizerPreset;

  private final b_2<EqualizerPreset> __updateAdapterOfEqualizerPreset;

  public EqSettingDaoImpl(j __db) {
    this.__db = __db;
    this.__insertionAdapterOfEqualizerPreset = new c_2<EqualizerPreset>(__db) {
      @Override
      public String d() {
        // nullif turns an id of 0 into NULL, so a preset that has never been stored does not write
        // 0 as its key. REPLACE overwrites any existing row it conflicts with on a unique key.
        return "INSERT OR REPLACE INTO `eq_setting`(`id`,`name`,`eq60`,`eq150`,`eq400`,`eq1k`,`eq3k`,`eq8k`,`eq16k`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(f_2 stmt, EqualizerPreset value) {
        // Indexes 1 to 9 follow the placeholder order in the SQL text above, so reordering the
        // columns there means renumbering here.
        stmt.J(1, value.id);
        // A null name is written as SQL NULL, not as the text "null".
        if (value.name == null) {
          stmt.s(2);
        } else {
          stmt.n(2, value.name);
        }
        stmt.u(3, value.eq60);
        stmt.u(4, value.eq150);
        stmt.u(5, value.eq400);
        stmt.u(6, value.eq1k);
        stmt.u(7, value.eq3k);
        stmt.u(8, value.eq8k);
        stmt.u(9, value.eq16k);
      }
    };
    this.__deletionAdapterOfEqualizerPreset = new b_2<EqualizerPreset>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `eq_setting` WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, EqualizerPreset value) {
        stmt.J(1, value.id);
      }
    };
    this.__updateAdapterOfEqualizerPreset = new b_2<EqualizerPreset>(__db) {
      @Override
      public String d() {
        // The id appears twice, once as a new value and once in WHERE. Both take value.id, so an
        // update never changes the key. OR ABORT stops the statement on a constraint violation.
        return "UPDATE OR ABORT `eq_setting` SET `id` = ?,`name` = ?,`eq60` = ?,`eq150` = ?,`eq400` = ?,`eq1k` = ?,`eq3k` = ?,`eq8k` = ?,`eq16k` = ? WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, EqualizerPreset value) {
        stmt.J(1, value.id);
        if (value.name == null) {
          stmt.s(2);
        } else {
          stmt.n(2, value.name);
        }
        stmt.u(3, value.eq60);
        stmt.u(4, value.eq150);
        stmt.u(5, value.eq400);
        stmt.u(6, value.eq1k);
        stmt.u(7, value.eq3k);
        stmt.u(8, value.eq8k);
        stmt.u(9, value.eq16k);
        // Placeholder 10 is the WHERE id, so a preset whose id is not in the table changes no row.
        stmt.J(10, value.id);
      }
    };
  }

  @Override
  public EqualizerPreset[] getAll() {
    final String _sql = "SELECT * FROM eq_setting";
    final m _statement = m.L(_sql, 0);
    final Cursor _cursor = __db.p(_statement);
    try {
      // Throws if the result lacks any of these columns.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEq60 = _cursor.getColumnIndexOrThrow("eq60");
      final int _cursorIndexOfEq150 = _cursor.getColumnIndexOrThrow("eq150");
      final int _cursorIndexOfEq400 = _cursor.getColumnIndexOrThrow("eq400");
      final int _cursorIndexOfEq1k = _cursor.getColumnIndexOrThrow("eq1k");
      final int _cursorIndexOfEq3k = _cursor.getColumnIndexOrThrow("eq3k");
      final int _cursorIndexOfEq8k = _cursor.getColumnIndexOrThrow("eq8k");
      final int _cursorIndexOfEq16k = _cursor.getColumnIndexOrThrow("eq16k");
      // The array is sized from the row count before reading, so an empty table gives a
      // zero-length array, never null.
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
      _cursor.close();
      _statement.a0();
    }
  }

  @Override
  public void update(final EqualizerPreset setting) {
    // __db.g() sits in finally, so it runs even if the update throws before __db.q() is reached.
    __db.c();
    try {
      __updateAdapterOfEqualizerPreset.h(setting);
      __db.q();
    } finally {
      __db.g();
    }
  }

  @Override
  public void delete(final EqualizerPreset setting) {
    __db.c();
    try {
      __deletionAdapterOfEqualizerPreset.h(setting);
      __db.q();
    } finally {
      __db.g();
    }
  }

  @Override
  public long insert(final EqualizerPreset setting) {
    __db.c();
    try {
      final long _result = __insertionAdapterOfEqualizerPreset.i(setting);
      __db.q();
      return _result;
    } finally {
      __db.g();
    }
  }

  @Override
  public EqualizerPreset getById(long id) {
    // LIMIT 1 reads at most one row. When nothing matches this returns null, so callers must check
    // for it.
    final String _sql = "SELECT * FROM eq_setting WHERE id = ? LIMIT 1";
    final m _statement = m.L(_sql, 1);
    int _argIndex = 1;
    _statement.J(_argIndex, id);
    final Cursor _cursor = __db.p(_statement);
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
      _statement.a0();
    }
  }
}
