/*
 * Stores and reads correction rules in the correction_rules table by implementing
 * CorrectionRuleDao on a RoomDatabase. Each rule belongs to a task and is keyed within it by
 * recognized text. Every method wraps its SQL in a Callable passed to CoroutinesRoom.execute, and
 * the caller gets the value through its Continuation. Writes (upsert, deleteByTask) run inside a
 * transaction. Reads bind their arguments first, map each cursor row into a CorrectionRuleEntity
 * column by column, and free the cursor and pooled query in finally. The insertion adapter and the
 * delete statement are built once in the constructor and shared by every call.
 */
package com.elnolio.app.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elnolio.app.data.db.entity.CorrectionRuleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CorrectionRuleDao_Impl implements CorrectionRuleDao {
  // Database that every statement and query here runs against; it also owns the transaction the
  // write methods open.
  private final RoomDatabase __db;

  // Builds and binds the insert for one entity; upsert reuses it on each call.
  private final EntityInsertionAdapter<CorrectionRuleEntity> __insertionAdapterOfCorrectionRuleEntity;

  // One compiled DELETE reused across calls; deleteByTask borrows it with acquire and gives it
  // back with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTask;

  public CorrectionRuleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCorrectionRuleEntity = new EntityInsertionAdapter<CorrectionRuleEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a conflict on a unique key delete the old row and write this one, which
        // is how upsert overwrites an existing rule. nullif(?, 0) turns a ruleId of 0 into NULL,
        // so a new entity with the default id gets a fresh id from SQLite instead of being stored
        // under 0.
        return "INSERT OR REPLACE INTO `correction_rules` (`ruleId`,`taskId`,`recognizedText`,`correctedName`,`targetCandidateId`,`hitCount`,`learned`,`lastBallotNumber`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CorrectionRuleEntity entity) {
        // Parameter indexes 1 to 9 follow the column list in createQuery, so reordering one side
        // means reordering the other.
        statement.bindLong(1, entity.getRuleId());
        statement.bindLong(2, entity.getTaskId());
        statement.bindString(3, entity.getRecognizedText());
        statement.bindString(4, entity.getCorrectedName());
        // targetCandidateId is the only nullable column here; a null Long is bound as SQL NULL
        // rather than unboxed, which would throw.
        if (entity.getTargetCandidateId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getTargetCandidateId());
        }
        statement.bindLong(6, entity.getHitCount());
        // The boolean learned is stored as 1 or 0, and the reads turn any nonzero value back into
        // true.
        final int _tmp = entity.getLearned() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindString(8, entity.getLastBallotNumber());
        statement.bindLong(9, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteByTask = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM correction_rules WHERE taskId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final CorrectionRuleEntity rule,
      final Continuation<? super Long> $completion) {
    // true runs the callable as a write transaction; the written row id reaches the caller through
    // $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId gives the rowid of the written row, so a caller that passed ruleId 0
          // learns the id that was assigned.
          final Long _result = __insertionAdapterOfCorrectionRuleEntity.insertAndReturnId(rule);
          // Without this mark endTransaction rolls back, so an exception from the insert skips it
          // and undoes the write.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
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
        // Arguments are bound before the transaction starts; the outer finally returns the shared
        // statement even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTask.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        try {
          __db.beginTransaction();
          try {
            // Removes every rule of the task and discards the deleted-row count; a task with no
            // rules simply deletes nothing.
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
  public Object getByTask(final long taskId,
      final Continuation<? super List<CorrectionRuleEntity>> $completion) {
    // Most-hit rules come first, with ties broken by the newest updatedAt: rules with hitCount 5,
    // 3 (updatedAt 200) and 3 (updatedAt 100) come back in exactly that order.
    final String _sql = "SELECT * FROM correction_rules WHERE taskId = ? ORDER BY hitCount DESC, updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    // Passed to execute so that cancelling the caller's coroutine can cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CorrectionRuleEntity>>() {
      @Override
      @NonNull
      public List<CorrectionRuleEntity> call() throws Exception {
        final String _result_columnName = "ruleId";
        final String _result_columnName_1 = "taskId";
        final String _result_columnName_2 = "recognizedText";
        final String _result_columnName_3 = "correctedName";
        final String _result_columnName_4 = "targetCandidateId";
        final String _result_columnName_5 = "hitCount";
        final String _result_columnName_6 = "learned";
        final String _result_columnName_7 = "lastBallotNumber";
        final String _result_columnName_8 = "updatedAt";
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved once by name, so the table's column order does not matter; a
          // missing column throws before any row is read.
          final int _result_columnIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName);
          final int _result_columnIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_1);
          final int _result_columnIndexOfRecognizedText = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_2);
          final int _result_columnIndexOfCorrectedName = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_3);
          final int _result_columnIndexOfTargetCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_4);
          final int _result_columnIndexOfHitCount = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_5);
          final int _result_columnIndexOfLearned = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_6);
          final int _result_columnIndexOfLastBallotNumber = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_7);
          final int _result_columnIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_8);
          // Pre-sized to the row count; an empty result gives an empty list, never null.
          final List<CorrectionRuleEntity> _result = new ArrayList<CorrectionRuleEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CorrectionRuleEntity _item;
            final long _tmpRuleId;
            _tmpRuleId = _cursor.getLong(_result_columnIndexOfRuleId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_result_columnIndexOfTaskId);
            final String _tmpRecognizedText;
            _tmpRecognizedText = _cursor.getString(_result_columnIndexOfRecognizedText);
            final String _tmpCorrectedName;
            _tmpCorrectedName = _cursor.getString(_result_columnIndexOfCorrectedName);
            final Long _tmpTargetCandidateId;
            // isNull is checked first because getLong would read a NULL as 0.
            if (_cursor.isNull(_result_columnIndexOfTargetCandidateId)) {
              _tmpTargetCandidateId = null;
            } else {
              _tmpTargetCandidateId = _cursor.getLong(_result_columnIndexOfTargetCandidateId);
            }
            final int _tmpHitCount;
            _tmpHitCount = _cursor.getInt(_result_columnIndexOfHitCount);
            final boolean _tmpLearned;
            final int _tmp;
            _tmp = _cursor.getInt(_result_columnIndexOfLearned);
            _tmpLearned = _tmp != 0;
            final String _tmpLastBallotNumber;
            _tmpLastBallotNumber = _cursor.getString(_result_columnIndexOfLastBallotNumber);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_result_columnIndexOfUpdatedAt);
            _item = new CorrectionRuleEntity(_tmpRuleId,_tmpTaskId,_tmpRecognizedText,_tmpCorrectedName,_tmpTargetCandidateId,_tmpHitCount,_tmpLearned,_tmpLastBallotNumber,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query in finally keeps both from leaking
          // when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByKey(final long taskId, final String recognizedText,
      final Continuation<? super CorrectionRuleEntity> $completion) {
    // LIMIT 1 returns at most one rule for the pair; with no ORDER BY, if several rows shared it,
    // SQLite decides which one comes back.
    final String _sql = "SELECT * FROM correction_rules WHERE taskId = ? AND recognizedText = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    _argIndex = 2;
    _statement.bindString(_argIndex, recognizedText);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CorrectionRuleEntity>() {
      @Override
      @Nullable
      public CorrectionRuleEntity call() throws Exception {
        final String _result_columnName = "ruleId";
        final String _result_columnName_1 = "taskId";
        final String _result_columnName_2 = "recognizedText";
        final String _result_columnName_3 = "correctedName";
        final String _result_columnName_4 = "targetCandidateId";
        final String _result_columnName_5 = "hitCount";
        final String _result_columnName_6 = "learned";
        final String _result_columnName_7 = "lastBallotNumber";
        final String _result_columnName_8 = "updatedAt";
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _result_columnIndexOfRuleId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName);
          final int _result_columnIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_1);
          final int _result_columnIndexOfRecognizedText = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_2);
          final int _result_columnIndexOfCorrectedName = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_3);
          final int _result_columnIndexOfTargetCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_4);
          final int _result_columnIndexOfHitCount = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_5);
          final int _result_columnIndexOfLearned = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_6);
          final int _result_columnIndexOfLastBallotNumber = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_7);
          final int _result_columnIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, _result_columnName_8);
          final CorrectionRuleEntity _result;
          // moveToFirst fails on an empty cursor, so an unknown task and text pair yields null
          // instead of throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpRuleId;
            _tmpRuleId = _cursor.getLong(_result_columnIndexOfRuleId);
            final long _tmpTaskId;
            _tmpTaskId = _cursor.getLong(_result_columnIndexOfTaskId);
            final String _tmpRecognizedText;
            _tmpRecognizedText = _cursor.getString(_result_columnIndexOfRecognizedText);
            final String _tmpCorrectedName;
            _tmpCorrectedName = _cursor.getString(_result_columnIndexOfCorrectedName);
            final Long _tmpTargetCandidateId;
            if (_cursor.isNull(_result_columnIndexOfTargetCandidateId)) {
              _tmpTargetCandidateId = null;
            } else {
              _tmpTargetCandidateId = _cursor.getLong(_result_columnIndexOfTargetCandidateId);
            }
            final int _tmpHitCount;
            _tmpHitCount = _cursor.getInt(_result_columnIndexOfHitCount);
            final boolean _tmpLearned;
            final int _tmp;
            _tmp = _cursor.getInt(_result_columnIndexOfLearned);
            _tmpLearned = _tmp != 0;
            final String _tmpLastBallotNumber;
            _tmpLastBallotNumber = _cursor.getString(_result_columnIndexOfLastBallotNumber);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_result_columnIndexOfUpdatedAt);
            _result = new CorrectionRuleEntity(_tmpRuleId,_tmpTaskId,_tmpRecognizedText,_tmpCorrectedName,_tmpTargetCandidateId,_tmpHitCount,_tmpLearned,_tmpLastBallotNumber,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column maps straight to a long, int, String or boolean, so no type
  // converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
