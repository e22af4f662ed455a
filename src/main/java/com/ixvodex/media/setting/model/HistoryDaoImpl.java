package com.ixvodex.media.setting.model;

import android.database.Cursor;

import androidx.room.b_2;
import androidx.room.c_2;
import androidx.room.j;
import androidx.room.m;
import androidx.room.n;
import b.r.a.f_2;

/**
 * musicId is written to and read from the column named id, so history rows are keyed by the music
 * id text.
 */
public final class HistoryDaoImpl implements HistoryDao {
  private final j __db;

  private final c_2<HistoryItem> __insertionAdapterOfHistoryItem;

  private final b_2<HistoryItem> __deletionAdapterOfHistoryItem;

  private final n __preparedStmtOfClear;

  public HistoryDaoImpl(j __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryItem = new c_2<HistoryItem>(__db) {
      @Override
      public String d() {
        // REPLACE means inserting a row that conflicts with an existing one on a unique key
        // overwrites it, including its time.
        return "INSERT OR REPLACE INTO `history`(`id`,`state`,`time`,`data`,`temp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void g(f_2 stmt, HistoryItem value) {
        // Null strings go in as SQL NULL. The HistoryItem defaults are "" rather than null.
        if (value.musicId == null) {
          stmt.s(1);
        } else {
          stmt.n(1, value.musicId);
        }
        stmt.J(2, value.state);
        stmt.J(3, value.time);
        if (value.data == null) {
          stmt.s(4);
        } else {
          stmt.n(4, value.data);
        }
        if (value.temp == null) {
          stmt.s(5);
        } else {
          stmt.n(5, value.temp);
        }
      }
    };
    this.__deletionAdapterOfHistoryItem = new b_2<HistoryItem>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `history` WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, HistoryItem value) {
        // Matches on musicId alone. State, time, data and temp are not compared.
        if (value.musicId == null) {
          stmt.s(1);
        } else {
          stmt.n(1, value.musicId);
        }
      }
    };
    // Update adapter is built but never kept
    new b_2<HistoryItem>(__db) {
      @Override
      public String d() {
        return "UPDATE OR ABORT `history` SET `id` = ?,`state` = ?,`time` = ?,`data` = ?,`temp` = ? WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, HistoryItem value) {
        if (value.musicId == null) {
          stmt.s(1);
        } else {
          stmt.n(1, value.musicId);
        }
        stmt.J(2, value.state);
        stmt.J(3, value.time);
        if (value.data == null) {
          stmt.s(4);
        } else {
          stmt.n(4, value.data);
        }
        if (value.temp == null) {
          stmt.s(5);
        } else {
          stmt.n(5, value.temp);
        }
        if (value.musicId == null) {
          stmt.s(6);
        } else {
          stmt.n(6, value.musicId);
        }
      }
    };
    this.__preparedStmtOfClear = new n(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  @Override
  public HistoryItem[] getAll() {
    // Rows come largest time first. An empty table gives a zero-length array.
    final String _sql = "SELECT * FROM history ORDER BY time DESC";
    final m _statement = m.L(_sql, 0);
    final Cursor _cursor = __db.p(_statement);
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
        // Column id holds the music id, which is read back as text.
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
      _statement.a0();
    }
  }

  @Override
  public void clear() {
    // The statement is taken before __db.c() and passed to __preparedStmtOfClear.f in finally,
    // after __db.g(), whether or not the delete succeeds.
    final f_2 _stmt = __preparedStmtOfClear.a();
    __db.c();
    try {
      // Removes every history row, with no filter.
      _stmt.p();
      __db.q();
    } finally {
      __db.g();
      __preparedStmtOfClear.f(_stmt);
    }
  }

  @Override
  public long insert(final HistoryItem historyItem) {
    // __db.g() in finally runs whether the insert succeeds or throws.
    __db.c();
    try {
      final long _result = __insertionAdapterOfHistoryItem.i(historyItem);
      __db.q();
      return _result;
    } finally {
      __db.g();
    }
  }

  @Override
  public void delete(final HistoryItem Subscriber) {
    // __db.g() in finally runs whether the delete succeeds or throws.
    __db.c();
    try {
      __deletionAdapterOfHistoryItem.h(Subscriber);
      __db.q();
    } finally {
      __db.g();
    }
  }
}
