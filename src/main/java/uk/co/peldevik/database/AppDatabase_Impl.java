/*
 * Implements the Room database for one table, push_notification_log, with one row per
 * serverNotificationId. createOpenHelper builds the SQLite helper whose callback creates the table
 * on a new file and validates its shape on later opens. onOpen hands the open database to the
 * invalidation tracker and then to any registered callbacks. createInvalidationTracker names that
 * single table, so observers of queries on it learn of writes. clearAllTables empties it in a
 * transaction, and pushNotificationLogEntryDao builds one DAO lazily and shares it.
 */
package uk.co.peldevik.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao;
import uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntryDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a DAO assigned under the lock is seen fully built by threads that read the
  // field without taking the lock.
  private volatile PushNotificationLogEntryDao _pushNotificationLogEntryDao;

  // The delegate is given schema version 1 and two hashes; the first matches the one
  // createAllTables writes into the master table.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The identity hash is written to room_master_table on creation and compared on every open,
    // so a database file with a different schema is rejected instead of being read.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs on a file without tables. IF NOT EXISTS keeps a repeated run from failing, and INSERT
      // OR REPLACE on a fixed id keeps the master table at a single row.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // dateReceived is the only nullable column; the primary key and both flags are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `push_notification_log` (`serverNotificationId` INTEGER NOT NULL, `dateReceived` INTEGER, `didDisplayNotification` INTEGER NOT NULL, `didSendJsEvent` INTEGER NOT NULL, PRIMARY KEY(`serverNotificationId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8007c8eb5f72e97b058ade126884b45')");
      }

      // Drops only the data table; room_master_table stays, and createAllTables later overwrites
      // its row. Each registered callback is then told of the destructive migration.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `push_notification_log`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called for a new file after createAllTables, so each callback sees the empty table.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is kept for RoomDatabase's transaction methods, and the invalidation
        // tracker sets up its triggers on it before any callback runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Any FTS sync triggers are removed before a migration runs; this schema has no FTS tables,
      // so nothing else is prepared and onPostMigrate does nothing.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The table read back from the file must match the entity column for column: name, type,
        // NOT NULL and primary key position.
        final HashMap<String, TableInfo.Column> _columnsPushNotificationLog = new HashMap<String, TableInfo.Column>(4);
        // Primary key position 1 makes serverNotificationId the sole key column; the 0 on the
        // other columns means they are not part of the key.
        _columnsPushNotificationLog.put("serverNotificationId", new TableInfo.Column("serverNotificationId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushNotificationLog.put("dateReceived", new TableInfo.Column("dateReceived", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushNotificationLog.put("didDisplayNotification", new TableInfo.Column("didDisplayNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushNotificationLog.put("didSendJsEvent", new TableInfo.Column("didSendJsEvent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPushNotificationLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPushNotificationLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPushNotificationLog = new TableInfo("push_notification_log", _columnsPushNotificationLog, _foreignKeysPushNotificationLog, _indicesPushNotificationLog);
        final TableInfo _existingPushNotificationLog = TableInfo.read(_db, "push_notification_log");
        // Any difference fails the open. For example, if dateReceived were read back as NOT NULL,
        // the message would hold both the expected and the found table descriptions.
        if (! _infoPushNotificationLog.equals(_existingPushNotificationLog)) {
          return new RoomOpenHelper.ValidationResult(false, "push_notification_log(uk.co.peldevik.cordova.plugins.fcm.accountability.PushNotificationLogEntry).\n"
                  + " Expected:\n" + _infoPushNotificationLog + "\n"
                  + " Found:\n" + _existingPushNotificationLog);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f8007c8eb5f72e97b058ade126884b45", "852774d32ca6323b02ae088ed72d6f4d");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS tables and no views, so
    // push_notification_log is the only table tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "push_notification_log");
  }

  @Override
  public void clearAllTables() {
    // Clearing blocks on disk work, so a call from the main thread throws instead of running.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `push_notification_log`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, since VACUUM cannot run inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // The check stays true when this call runs inside an outer transaction; in that case VACUUM
      // is skipped and only the checkpoint runs.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO to the converter classes its implementation needs, so Room can match them
    // against the converters supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PushNotificationLogEntryDao.class, PushNotificationLogEntryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PushNotificationLogEntryDao pushNotificationLogEntryDao() {
    // Built on first use; the lock keeps concurrent callers from creating two DAOs.
    if (_pushNotificationLogEntryDao != null) {
      return _pushNotificationLogEntryDao;
    } else {
      synchronized(this) {
        if(_pushNotificationLogEntryDao == null) {
          _pushNotificationLogEntryDao = new PushNotificationLogEntryDao_Impl(this);
        }
        return _pushNotificationLogEntryDao;
      }
    }
  }
}
