/*
 * Implements the log DAO against a RoomDatabase by turning entries into SQLite rows and back. The
 * constructor builds reusable statements for the insert, the delete by id and the date purge. Each
 * write method wraps its statement in begin, setTransactionSuccessful and end, so a failure rolls
 * the write back. The select runs a one-off query and maps each cursor row into a new entry. Dates
 * pass through RoomConverters as epoch milliseconds, and booleans are stored as 1 or 0.
 */
package uk.co.peldevik.cordova.plugins.fcm.accountability;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PushNotificationLogEntryDao_Impl implements PushNotificationLogEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PushNotificationLogEntry> __insertionAdapterOfPushNotificationLogEntry;

  private final EntityDeletionOrUpdateAdapter<PushNotificationLogEntry> __deletionAdapterOfPushNotificationLogEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEntriesBeforeDate;

  public PushNotificationLogEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPushNotificationLogEntry = new EntityInsertionAdapter<PushNotificationLogEntry>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT raises a constraint error on a duplicate serverNotificationId, and
        // because insertAll runs in one transaction, no entry from that batch is kept.
        return "INSERT OR ABORT INTO `push_notification_log` (`serverNotificationId`,`dateReceived`,`didDisplayNotification`,`didSendJsEvent`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PushNotificationLogEntry value) {
        stmt.bindLong(1, value.serverNotificationId);
        // A null dateReceived is stored as SQL NULL instead of failing here.
        final Long _tmp = RoomConverters.dateToTimestamp(value.dateReceived);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final int _tmp_1;
        // Flags are written as 1 for true and 0 for false, and getEntriesBeforeDate reads any
        // non-zero value back as true.
        _tmp_1 = value.didDisplayNotification ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.didSendJsEvent ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
      }
    };
    this.__deletionAdapterOfPushNotificationLogEntry = new EntityDeletionOrUpdateAdapter<PushNotificationLogEntry>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the primary key alone, so the other fields of the passed entry are
        // ignored, and an id with no row deletes nothing.
        return "DELETE FROM `push_notification_log` WHERE `serverNotificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PushNotificationLogEntry value) {
        stmt.bindLong(1, value.serverNotificationId);
      }
    };
    this.__preparedStmtOfDeleteEntriesBeforeDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM push_notification_log WHERE dateReceived < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final PushNotificationLogEntry... pushNotificationLogEntries) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally commits only if setTransactionSuccessful was reached; if an insert
    // throws, the whole varargs batch is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPushNotificationLogEntry.insert(pushNotificationLogEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PushNotificationLogEntry pushNotificationLogEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPushNotificationLogEntry.handle(pushNotificationLogEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEntriesBeforeDate(final Date date) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken for reuse and must be released in finally so that later calls
    // can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntriesBeforeDate.acquire();
    int _argIndex = 1;
    final Long _tmp = RoomConverters.dateToTimestamp(date);
    // A null date binds NULL, and a comparison with NULL is never true in SQL, so nothing is
    // deleted.
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    __db.beginTransaction();
    try {
      // For example, with date at 1000 ms a row stamped 999 is removed and a row stamped 1000
      // stays.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEntriesBeforeDate.release(_stmt);
    }
  }

  @Override
  public List<PushNotificationLogEntry> getEntriesBeforeDate(final Date date) {
    final String _sql = "SELECT * FROM push_notification_log WHERE dateReceived < ?";
    // One bind slot is requested, and the pooled query object is handed back by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp = RoomConverters.dateToTimestamp(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the mapping does not depend on the column order of SELECT *,
      // and a missing column throws.
      final int _cursorIndexOfServerNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverNotificationId");
      final int _cursorIndexOfDateReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "dateReceived");
      final int _cursorIndexOfDidDisplayNotification = CursorUtil.getColumnIndexOrThrow(_cursor, "didDisplayNotification");
      final int _cursorIndexOfDidSendJsEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "didSendJsEvent");
      // The list is sized to the row count, so no matching rows gives an empty list rather than
      // null.
      final List<PushNotificationLogEntry> _result = new ArrayList<PushNotificationLogEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PushNotificationLogEntry _item;
        final long _tmpServerNotificationId;
        _tmpServerNotificationId = _cursor.getLong(_cursorIndexOfServerNotificationId);
        final Date _tmpDateReceived;
        final Long _tmp_1;
        // A NULL date comes back as a null Date through fromTimestamp instead of being read as a
        // number.
        if (_cursor.isNull(_cursorIndexOfDateReceived)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDateReceived);
        }
        _tmpDateReceived = RoomConverters.fromTimestamp(_tmp_1);
        final boolean _tmpDidDisplayNotification;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDidDisplayNotification);
        _tmpDidDisplayNotification = _tmp_2 != 0;
        final boolean _tmpDidSendJsEvent;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDidSendJsEvent);
        _tmpDidSendJsEvent = _tmp_3 != 0;
        _item = new PushNotificationLogEntry(_tmpServerNotificationId,_tmpDateReceived,_tmpDidDisplayNotification,_tmpDidSendJsEvent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No extra converter classes are reported, because the conversions are made through the static
  // RoomConverters calls above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
