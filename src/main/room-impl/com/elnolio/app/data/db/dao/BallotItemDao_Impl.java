/*
 * Implements the ballot-item data access interface over a Room database: insert a batch, update
 * one row, delete by id, and read all items of a ballot in sequence order. Each suspend method
 * wraps its SQL in a Callable that CoroutinesRoom.execute runs for the caller's continuation. The
 * three write paths each run in their own transaction. The single read path maps cursor rows back
 * into BallotItemEntity objects with the same ten columns that the two binders write.
 */
package com.elnolio.app.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elnolio.app.data.db.entity.BallotItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BallotItemDao_Impl implements BallotItemDao {
  // Database handle shared by all adapters and statements built in the constructor; every method
  // opens transactions and cursors through it.
  private final RoomDatabase __db;

  // Writes whole entities through the INSERT text below, binding fields in column order.
  private final EntityInsertionAdapter<BallotItemEntity> __insertionAdapterOfBallotItemEntity;

  // Writes whole entities through the UPDATE text below, matching the row by its itemId.
  private final EntityDeletionOrUpdateAdapter<BallotItemEntity> __updateAdapterOfBallotItemEntity;

  // Reusable DELETE statement; acquire and release must be paired around each use so the compiled
  // statement can be shared.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public BallotItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBallotItemEntity = new EntityInsertionAdapter<BallotItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an itemId of 0 into NULL, so a fresh entity with id 0 does not write
        // a literal 0 key; any other id is stored as given. OR ABORT makes a constraint conflict
        // fail the statement with an exception.
        return "INSERT OR ABORT INTO `ballot_items` (`itemId`,`ballotId`,`seq`,`candidateId`,`speakTextMatched`,`similarity`,`level`,`markedInconsistent`,`correctedCandidateId`,`correctedName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, BallotItemEntity entity) {
        statement.bindLong(1, entity.getItemId());
        statement.bindLong(2, entity.getBallotId());
        statement.bindLong(3, entity.getSeq());
        statement.bindLong(4, entity.getCandidateId());
        statement.bindString(5, entity.getSpeakTextMatched());
        statement.bindDouble(6, entity.getSimilarity());
        statement.bindString(7, entity.getLevel());
        // The column holds the flag as an integer, 1 for true and 0 for false; getByBallot reads
        // any nonzero value back as true.
        final int _tmp = entity.getMarkedInconsistent() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // The corrected id and name are nullable, so a null field binds SQL NULL instead of
        // calling bindLong or bindString.
        if (entity.getCorrectedCandidateId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getCorrectedCandidateId());
        }
        if (entity.getCorrectedName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCorrectedName());
        }
      }
    };
    this.__updateAdapterOfBallotItemEntity = new EntityDeletionOrUpdateAdapter<BallotItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // Every column, itemId included, is rewritten from the entity; the trailing placeholder
        // reuses the same itemId to find the row, so the key itself never changes here.
        return "UPDATE OR ABORT `ballot_items` SET `itemId` = ?,`ballotId` = ?,`seq` = ?,`candidateId` = ?,`speakTextMatched` = ?,`similarity` = ?,`level` = ?,`markedInconsistent` = ?,`correctedCandidateId` = ?,`correctedName` = ? WHERE `itemId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, BallotItemEntity entity) {
        statement.bindLong(1, entity.getItemId());
        statement.bindLong(2, entity.getBallotId());
        statement.bindLong(3, entity.getSeq());
        statement.bindLong(4, entity.getCandidateId());
        statement.bindString(5, entity.getSpeakTextMatched());
        statement.bindDouble(6, entity.getSimilarity());
        statement.bindString(7, entity.getLevel());
        final int _tmp = entity.getMarkedInconsistent() ? 1 : 0;
        statement.bindLong(8, _tmp);
        if (entity.getCorrectedCandidateId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getCorrectedCandidateId());
        }
        if (entity.getCorrectedName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCorrectedName());
        }
        // Eleventh placeholder is the WHERE key, bound after the ten SET values so the positions
        // line up with the query text.
        statement.bindLong(11, entity.getItemId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes at most the one row whose key equals the bound id; an unknown id deletes nothing
        // and raises no error.
        final String _query = "DELETE FROM ballot_items WHERE itemId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<BallotItemEntity> items,
      final Continuation<? super Unit> $completion) {
    // The true argument marks this work as a write transaction for Room's coroutine runner.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The whole list goes in one transaction, so if any row aborts, setTransactionSuccessful
        // is skipped and endTransaction rolls back the rows already inserted.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBallotItemEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final BallotItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of changed rows, which is dropped here, so updating an
          // entity with no matching row completes silently.
          __updateAdapterOfBallotItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long itemId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is bound before the transaction opens; the outer finally returns it
        // to the pool even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, itemId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByBallot(final long ballotId,
      final Continuation<? super List<BallotItemEntity>> $completion) {
    // ORDER BY seq returns items in their stored sequence, not in insertion or key order.
    final String _sql = "SELECT * FROM ballot_items WHERE ballotId = ? ORDER BY seq";
    // Room query with one argument slot, filled by the ballot id below; it is released in the
    // callable's finally once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ballotId);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BallotItemEntity>>() {
      @Override
      public List<BallotItemEntity> call() throws Exception {
        // The cursor is opened inside the callable, so it runs on Room's executor rather than the
        // caller's thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name before the loop; a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
          final int _cursorIndexOfBallotId = CursorUtil.getColumnIndexOrThrow(_cursor, "ballotId");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, "candidateId");
          final int _cursorIndexOfSpeakTextMatched = CursorUtil.getColumnIndexOrThrow(_cursor, "speakTextMatched");
          final int _cursorIndexOfSimilarity = CursorUtil.getColumnIndexOrThrow(_cursor, "similarity");
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfMarkedInconsistent = CursorUtil.getColumnIndexOrThrow(_cursor, "markedInconsistent");
          final int _cursorIndexOfCorrectedCandidateId = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedCandidateId");
          final int _cursorIndexOfCorrectedName = CursorUtil.getColumnIndexOrThrow(_cursor, "correctedName");
          // The list is presized from the row count; a ballot with no items yields an empty list,
          // never null.
          final List<BallotItemEntity> _result = new ArrayList<BallotItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BallotItemEntity _item;
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            final long _tmpBallotId;
            _tmpBallotId = _cursor.getLong(_cursorIndexOfBallotId);
            final int _tmpSeq;
            _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
            final long _tmpCandidateId;
            _tmpCandidateId = _cursor.getLong(_cursorIndexOfCandidateId);
            final String _tmpSpeakTextMatched;
            _tmpSpeakTextMatched = _cursor.getString(_cursorIndexOfSpeakTextMatched);
            final float _tmpSimilarity;
            // Similarity was written with bindDouble but is read back as a float, so a stored
            // 0.123456789 returns as roughly 0.12345679.
            _tmpSimilarity = _cursor.getFloat(_cursorIndexOfSimilarity);
            final String _tmpLevel;
            _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
            final boolean _tmpMarkedInconsistent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMarkedInconsistent);
            _tmpMarkedInconsistent = _tmp != 0;
            final Long _tmpCorrectedCandidateId;
            // isNull is checked first because getLong on a NULL cell would give 0 rather than
            // null.
            if (_cursor.isNull(_cursorIndexOfCorrectedCandidateId)) {
              _tmpCorrectedCandidateId = null;
            } else {
              _tmpCorrectedCandidateId = _cursor.getLong(_cursorIndexOfCorrectedCandidateId);
            }
            final String _tmpCorrectedName;
            if (_cursor.isNull(_cursorIndexOfCorrectedName)) {
              _tmpCorrectedName = null;
            } else {
              _tmpCorrectedName = _cursor.getString(_cursorIndexOfCorrectedName);
            }
            // Arguments follow the entity constructor's order, which matches the column order used
            // by both binders.
            _item = new BallotItemEntity(_tmpItemId,_tmpBallotId,_tmpSeq,_tmpCandidateId,_tmpSpeakTextMatched,_tmpSimilarity,_tmpLevel,_tmpMarkedInconsistent,_tmpCorrectedCandidateId,_tmpCorrectedName);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor before releasing the query keeps the pooled statement from being
          // reused while rows are still being read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a built-in SQLite type here, so no type
  // converters are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
