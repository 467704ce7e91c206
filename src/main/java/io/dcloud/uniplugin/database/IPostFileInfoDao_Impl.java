/*
 * Implements IPostFileInfoDao on Room's SQLite layer. Each write runs inside a transaction,
 * through either a prepared INSERT OR REPLACE adapter or a shared DELETE statement. Reads return
 * LiveData that re-runs the SELECT whenever the PostFileInfo table is invalidated. The insert
 * binder and the cursor reader walk the same ten columns, mapping each nullable field to SQL NULL
 * and back. All three operations run against the one database passed to the constructor.
 */
package io.dcloud.uniplugin.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IPostFileInfoDao_Impl implements IPostFileInfoDao {
  // Database that owns the connection, the transactions and the invalidation tracking used by
  // every method below.
  private final RoomDatabase __db;

  // Prepares the insert once and reuses it; bind fills one row per insert, so a batch binds and
  // executes it once per element.
  private final EntityInsertionAdapter<PostFileInfo> __insertionAdapterOfPostFileInfo;

  // One cached DELETE statement, borrowed with acquire and returned with release in cleanData.
  private final SharedSQLiteStatement __preparedStmtOfCleanData;

  public IPostFileInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPostFileInfo = new EntityInsertionAdapter<PostFileInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 10 follow this column list and bind must use the same order; for
        // example, index 6 is fileUrl and index 8 is time. On a conflict with an existing row, the
        // old row is replaced.
        return "INSERT OR REPLACE INTO `PostFileInfo` (`id`,`taskId`,`name`,`appName`,`padCode`,`fileUrl`,`autoInstall`,`time`,`taskStatus`,`userId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PostFileInfo value) {
        // Each nullable getter is tested first, so a missing value is stored as SQL NULL instead
        // of failing on unboxing; the same pattern repeats for all ten columns.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          // Integer fields are widened to long for bindLong, and SQLite stores them as INTEGER
          // either way.
          stmt.bindLong(1, value.getId());
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTaskId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppName());
        }
        if (value.getPadCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPadCode());
        }
        if (value.getFileUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFileUrl());
        }
        if (value.getAutoInstall() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getAutoInstall());
        }
        if (value.getTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getTime());
        }
        if (value.getTaskStatus() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getTaskStatus());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserId());
        }
      }
    };
    this.__preparedStmtOfCleanData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PostFileInfo";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PostFileInfo fileInfo) {
    // Rejects calls made from inside a suspending Room transaction, which this blocking method
    // does not join.
    __db.assertNotSuspendingTransaction();
    // Order is begin, mark successful, end. If insert throws, endTransaction runs without the
    // success mark and the write is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPostFileInfo.insert(fileInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBatch(final List<PostFileInfo> batch) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list commits together: if the third of five rows fails, the two already written
      // roll back too. An empty list commits nothing.
      __insertionAdapterOfPostFileInfo.insert(batch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void cleanData() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanData.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanData.release(_stmt);
    }
  }

  @Override
  public LiveData<List<PostFileInfo>> queryInfo() {
    final String _sql = "SELECT * FROM PostFileInfo ORDER BY time DESC";
    // There are zero bind arguments because the SQL has no placeholders. The query object is kept
    // for the LiveData's lifetime rather than released after one run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only PostFileInfo. Any insert, batch insert or cleanData on this database
    // invalidates it, and the callable runs again to give observers a fresh list. The false flag
    // runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PostFileInfo"}, false,new Callable<List<PostFileInfo>>() {
      @Override
      public List<PostFileInfo> call() throws Exception {
        // Passes no cancellation signal and makes no cursor copy; the cursor is closed in finally
        // after all rows are read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by name, so the physical column order does not matter here; a
          // column missing from the result throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfPadCode = CursorUtil.getColumnIndexOrThrow(_cursor, "padCode");
          final int _cursorIndexOfFileUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUrl");
          final int _cursorIndexOfAutoInstall = CursorUtil.getColumnIndexOrThrow(_cursor, "autoInstall");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfTaskStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "taskStatus");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          // The list is sized from the row count. Rows arrive already sorted by time descending,
          // for example 300, 200, 100, with NULL times last because SQLite sorts NULL lowest.
          final List<PostFileInfo> _result = new ArrayList<PostFileInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PostFileInfo _item;
            _item = new PostFileInfo();
            final Integer _tmpId;
            // isNull is checked before reading because getInt on a NULL cell can yield 0, which
            // would turn a missing id into 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpTaskId;
            if (_cursor.isNull(_cursorIndexOfTaskId)) {
              _tmpTaskId = null;
            } else {
              _tmpTaskId = _cursor.getString(_cursorIndexOfTaskId);
            }
            _item.setTaskId(_tmpTaskId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            final String _tmpAppName;
            if (_cursor.isNull(_cursorIndexOfAppName)) {
              _tmpAppName = null;
            } else {
              _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            }
            _item.setAppName(_tmpAppName);
            final String _tmpPadCode;
            if (_cursor.isNull(_cursorIndexOfPadCode)) {
              _tmpPadCode = null;
            } else {
              _tmpPadCode = _cursor.getString(_cursorIndexOfPadCode);
            }
            _item.setPadCode(_tmpPadCode);
            final String _tmpFileUrl;
            if (_cursor.isNull(_cursorIndexOfFileUrl)) {
              _tmpFileUrl = null;
            } else {
              _tmpFileUrl = _cursor.getString(_cursorIndexOfFileUrl);
            }
            _item.setFileUrl(_tmpFileUrl);
            final Integer _tmpAutoInstall;
            if (_cursor.isNull(_cursorIndexOfAutoInstall)) {
              _tmpAutoInstall = null;
            } else {
              _tmpAutoInstall = _cursor.getInt(_cursorIndexOfAutoInstall);
            }
            _item.setAutoInstall(_tmpAutoInstall);
            final Long _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              // time is read with getLong to match its Long field; getInt would truncate values
              // above 2147483647.
              _tmpTime = _cursor.getLong(_cursorIndexOfTime);
            }
            _item.setTime(_tmpTime);
            final Integer _tmpTaskStatus;
            if (_cursor.isNull(_cursorIndexOfTaskStatus)) {
              _tmpTaskStatus = null;
            } else {
              _tmpTaskStatus = _cursor.getInt(_cursorIndexOfTaskStatus);
            }
            _item.setTaskStatus(_tmpTaskStatus);
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            _item.setUserId(_tmpUserId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list: every field maps directly to a SQLite type, so no type converters are
  // required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
