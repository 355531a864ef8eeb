/*
 * Stores text variants tied to candidates in the pronunciation_variants table by implementing
 * PronunciationVariantDao on a RoomDatabase. Inserts and deletes run as transactional Callables
 * through CoroutinesRoom.execute. The two reads bind their id, run with a cancellation signal and
 * map rows into PronunciationVariantEntity objects. Variants point at candidates by candidateId,
 * and the per-task delete and read reach a task only through the candidates table, so both depend
 * on those candidate rows still existing. The insertion adapter and the prepared statements are
 * created once in the constructor and shared by every call.
 */
package com.elnolio.app.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elnolio.app.data.db.entity.PronunciationVariantEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PronunciationVariantDao_Impl implements PronunciationVariantDao {
  // Database that every statement runs against; its transaction brackets each write.
  private final RoomDatabase __db;

  // Shared builder and binder for the insert statement used by insert.
  private final EntityInsertionAdapter<PronunciationVariantEntity> __insertionAdapterOfPronunciationVariantEntity;

  // Compiled DELETE for one candidate's variants, lent out and returned on each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByCandidate;

  // Compiled DELETE for all variants of a task's candidates, lent out the same way.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTask;

  public PronunciationVariantDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPronunciationVariantEntity = new EntityInsertionAdapter<PronunciationVariantEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Like the correction-rule insert, OR REPLACE replaces a row with the same variantId.
        // nullif(?, 0) again maps a variantId of 0 to NULL, so SQLite generates a new id.
        return "INSERT OR REPLACE INTO `pronunciation_variants` (`variantId`,`candidateId`,`variantText`,`createdAt`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PronunciationVariantEntity entity) {
        // Indexes 1 to 4 must match the column order in createQuery; no column here is bound as
        // NULL.
        statement.bindLong(1, entity.getVariantId());
        statement.bindLong(2, entity.getCandidateId());
        statement.bindString(3, entity.getVariantText());
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteByCandidate = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pronunciation_variants WHERE candidateId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTask = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // The subquery resolves the task to its candidate ids when it runs, so it must run before
        // the task's candidates are deleted; after that it matches nothing and the variants
        // remain.
        final String _query = "\n"
                + "        DELETE FROM pronunciation_variants WHERE candidateId IN\n"
                + "        (SELECT candidateId FROM candidates WHERE taskId = ?)\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PronunciationVariantEntity variant,
      final Continuation<? super Long> $completion) {
    // true runs the insert as a write transaction; the new row id reaches the caller through
    // $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid written, so a variant passed with id 0 reports the id just assigned.
          final Long _result = __insertionAdapterOfPronunciationVariantEntity.insertAndReturnId(variant);
          // Skipped if the insert throws, which lets endTransaction roll back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByCandidate(final long candidateId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Bound before the transaction starts; the outer finally returns the shared statement even
        // when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCandidate.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, candidateId);
        try {
          __db.beginTransaction();
          try {
            // Deletes every variant of the candidate and drops the row count; an unknown id
            // deletes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByCandidate.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByTask(final long taskId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTask.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        try {
          __db.beginTransaction();
          try {
            // One statement clears the variants of every candidate in the task, all within this
            // transaction.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByTask.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByCandidate(final long candidateId,
      final Continuation<? super List<PronunciationVariantEntity>> $completion) {
    // A candidate's variants come back newest first.
    final String _sql = "SELECT * FROM pronunciation_variants WHERE candidateId = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, candidateId);
    // Lets cancelling the caller's coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PronunciationVariantEntity>>() {
      @Override
      @NonNull
      public List<PronunciationVariantEntity> call() throws Exception {
        final String _result_columnName = "variantId";
        final String _result_columnName_1 = "candidateId";
        final String _result_columnName_2 = "variantText";
        final String _result_columnName_3 = "createdAt";
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query; a missing column throws before
          // any row is mapped.
          final int _result_columnIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName);
          final int _result_columnIndexOfCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_1);
          final int _result_columnIndexOfVariantText = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_2);
          final int _result_columnIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_3);
          // Sized from the row count; no match gives an empty list.
          final List<PronunciationVariantEntity> _result = new ArrayList<PronunciationVariantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PronunciationVariantEntity _item;
            final long _tmpVariantId;
            _tmpVariantId = _cursor.getLong(_result_columnIndexOfVariantId);
            final long _tmpCandidateId;
            _tmpCandidateId = _cursor.getLong(_result_columnIndexOfCandidateId);
            final String _tmpVariantText;
            _tmpVariantText = _cursor.getString(_result_columnIndexOfVariantText);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_result_columnIndexOfCreatedAt);
            _item = new PronunciationVariantEntity(_tmpVariantId,_tmpCandidateId,_tmpVariantText,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and pooled query are freed in finally, whether mapping succeeds or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByTask(final long taskId,
      final Continuation<? super List<PronunciationVariantEntity>> $completion) {
    // Selecting v.* keeps the variant column names unprefixed, so the lookups below can find them.
    // The inner join drops variants whose candidate row is missing. Rows come back newest first.
    final String _sql = "\n"
            + "        SELECT v.* FROM pronunciation_variants v\n"
            + "        INNER JOIN candidates c ON c.candidateId = v.candidateId\n"
            + "        WHERE c.taskId = ?\n"
            + "        ORDER BY v.createdAt DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PronunciationVariantEntity>>() {
      @Override
      @NonNull
      public List<PronunciationVariantEntity> call() throws Exception {
        final String _result_columnName = "variantId";
        final String _result_columnName_1 = "candidateId";
        final String _result_columnName_2 = "variantText";
        final String _result_columnName_3 = "createdAt";
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _result_columnIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName);
          final int _result_columnIndexOfCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_1);
          final int _result_columnIndexOfVariantText = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_2);
          final int _result_columnIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_3);
          // Maps rows the same way as getByCandidate; a task with no candidates, or candidates
          // without variants, gives an empty list.
          final List<PronunciationVariantEntity> _result = new ArrayList<PronunciationVariantEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PronunciationVariantEntity _item;
            final long _tmpVariantId;
            _tmpVariantId = _cursor.getLong(_result_columnIndexOfVariantId);
            final long _tmpCandidateId;
            _tmpCandidateId = _cursor.getLong(_result_columnIndexOfCandidateId);
            final String _tmpVariantText;
            _tmpVariantText = _cursor.getString(_result_columnIndexOfVariantText);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_result_columnIndexOfCreatedAt);
            _item = new PronunciationVariantEntity(_tmpVariantId,_tmpCandidateId,_tmpVariantText,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column is a long or a String, so no converters are required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
