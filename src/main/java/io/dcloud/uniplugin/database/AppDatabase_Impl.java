/*
 * Gives Room the concrete database behind AppDatabase. createOpenHelper wires a RoomOpenHelper
 * that creates, drops, validates and opens the single PostFileInfo table at schema version 1,
 * checking the stored identity hash against the one given here. The invalidation tracker watches
 * that table, postFileInfoDao lazily builds one DAO shared by all callers, and clearAllTables
 * empties the table off the main thread. No migrations or auto-migrations are declared.
 */
package io.dcloud.uniplugin.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase, written by hand in the form room-compiler 2.6.1 gives it
 * (the compiler is not run, since IPostFileInfoDao_Impl is already here). The schema is the one
 * PostFileInfo declares and the DAO's SQL uses; the identity hash is the MD5 of its CREATE TABLE
 * statement, so a changed schema needs a new version.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the double-checked creation in postFileInfoDao publishes a fully built DAO.
  private volatile IPostFileInfoDao _iPostFileInfoDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1. The same hash is passed as both the identity hash and the legacy hash, and
    // RoomOpenHelper compares it with the one stored in room_master_table when an existing file is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The columns and types here must match the TableInfo in onValidateSchema exactly, or
        // opening an existing file fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PostFileInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `taskId` TEXT, `name` TEXT, `appName` TEXT, `padCode` TEXT, `fileUrl` TEXT, `autoInstall` INTEGER, `time` INTEGER, `taskStatus` INTEGER, `userId` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in Room's single master row so later opens can detect a schema
        // change.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5df39d0d4d40d9dcd22f295d681f4663')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used for a destructive migration: the table is dropped, then each registered callback is
        // told.
        db.execSQL("DROP TABLE IF EXISTS `PostFileInfo`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the file is new, after createAllTables, and passes the fresh database to
        // the callbacks.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker starts, so the tracker works on this connection, and
        // before the user callbacks run.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops Room's FTS sync triggers ahead of a migration, as RoomOpenHelper expects.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
        // no FTS tables, so nothing to restore after a migration
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsPostFileInfo = new HashMap<String, TableInfo.Column>(10);
        // id is position 1 of the primary key; every other column has position 0, meaning it is
        // outside the key, and none is NOT NULL, which matches the CREATE TABLE.
        _columnsPostFileInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("taskId", new TableInfo.Column("taskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("appName", new TableInfo.Column("appName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("padCode", new TableInfo.Column("padCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("fileUrl", new TableInfo.Column("fileUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("autoInstall", new TableInfo.Column("autoInstall", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("taskStatus", new TableInfo.Column("taskStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPostFileInfo.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPostFileInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPostFileInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPostFileInfo = new TableInfo("PostFileInfo", _columnsPostFileInfo, _foreignKeysPostFileInfo, _indicesPostFileInfo);
        // Reads the live table's schema; any difference in columns, foreign keys or indices fails
        // validation, with both schemas in the message.
        final TableInfo _existingPostFileInfo = TableInfo.read(db, "PostFileInfo");
        if (!_infoPostFileInfo.equals(_existingPostFileInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "PostFileInfo(io.dcloud.uniplugin.database.PostFileInfo).\n"
                  + " Expected:\n" + _infoPostFileInfo + "\n"
                  + " Found:\n" + _existingPostFileInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5df39d0d4d40d9dcd22f295d681f4663", "5df39d0d4d40d9dcd22f295d681f4663");
    // Built through the configured factory, so the file name and open callback come from config.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only PostFileInfo is observed; there are no FTS shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PostFileInfo");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread unless the builder allowed main-thread queries, since this method
    // writes to and vacuums the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete runs in a transaction so it either fully happens or not at all.
      _db.execSQL("DELETE FROM `PostFileInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction, a full WAL checkpoint writes the change into the main file. VACUUM,
      // which SQLite refuses inside a transaction, then shrinks the file only when no transaction
      // is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to the converters its implementation declares it needs.
    _typeConvertersMap.put(IPostFileInfoDao.class, IPostFileInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, since no auto-migration specs exist.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, since there are no auto-migrations for version 1.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public IPostFileInfoDao postFileInfoDao() {
    // Takes the lock-free path once the DAO exists; the second check under the lock keeps two
    // threads from each making one.
    if (_iPostFileInfoDao != null) {
      return _iPostFileInfoDao;
    } else {
      synchronized(this) {
        if(_iPostFileInfoDao == null) {
          _iPostFileInfoDao = new IPostFileInfoDao_Impl(this);
        }
        return _iPostFileInfoDao;
      }
    }
  }
}
