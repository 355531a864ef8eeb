/*
 * Manages a task's candidate roster: single and bulk writes, reads ordered by seq, seq allocation
 * and the calibSkipped flag. uncalibratedCount and observeWithVariantCount also read
 * pronunciation_variants, so their results change as variants are recorded or cleared. replaceAll
 * swaps the whole roster inside one transaction, deleting first and then upserting each entry.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import com.elnolio.app.data.db.entity.CandidateEntity
import com.elnolio.app.data.model.CandidateWithVariantCount
import kotlinx.coroutines.flow.Flow

@Dao
interface CandidateDao {

    /**
     * On a key clash, REPLACE deletes the existing row and inserts the new one, whereas upsert
     * updates a matching row in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(candidate: CandidateEntity): Long

    @Upsert
    suspend fun upsert(candidate: CandidateEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(candidates: List<CandidateEntity>)

    @Update
    suspend fun update(candidate: CandidateEntity)

    @Query("DELETE FROM candidates WHERE candidateId = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM candidates WHERE taskId = :taskId")
    suspend fun deleteByTask(taskId: Long)

    @Query("SELECT * FROM candidates WHERE taskId = :taskId ORDER BY seq ASC")
    fun observeByTask(taskId: Long): Flow<List<CandidateEntity>>

    @Query("SELECT * FROM candidates WHERE taskId = :taskId ORDER BY seq ASC")
    suspend fun getByTask(taskId: Long): List<CandidateEntity>

    /**
     * Returns null when no candidate has that id.
     */
    @Query("SELECT * FROM candidates WHERE candidateId = :id")
    suspend fun getById(id: Long): CandidateEntity?

    /** 下一个候选人序号（max+1）。 */
    @Query("SELECT COALESCE(MAX(seq), 0) + 1 FROM candidates WHERE taskId = :taskId")
    suspend fun nextSeq(taskId: Long): Int

    /** 标记候选人是否已跳过录制（calibSkipped=1）。 */
    @Query("UPDATE candidates SET calibSkipped = :skipped WHERE candidateId = :id")
    suspend fun setCalibSkipped(id: Long, skipped: Boolean)

    /** 清除本任务全部已跳过标记，让跳过录制的候选人重新回到待录队列。 */
    @Query("UPDATE candidates SET calibSkipped = 0 WHERE taskId = :taskId")
    suspend fun resetCalibSkipped(taskId: Long)

    /** 候选人及其识别发音变体数。 */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query(
        "SELECT c.*, (SELECT COUNT(*) FROM pronunciation_variants v WHERE v.candidateId = c.candidateId) AS variantCount " +
            "FROM candidates c WHERE c.taskId = :taskId ORDER BY c.seq"
    )
    /**
     * variantCount comes from a correlated subquery per candidate and is 0 when the candidate has
     * no variants. The rewrite annotation lets Room drop any c.* columns the result class does not
     * map.
     */
    fun observeWithVariantCount(taskId: Long): Flow<List<CandidateWithVariantCount>>

    /**
     * 待录音候选人数：未跳过录制（calibSkipped=0）且没有任何 pronunciation_variants 记录。
     */
    @Query("SELECT COUNT(*) FROM candidates c WHERE c.taskId = :taskId AND c.calibSkipped = 0 AND NOT EXISTS (SELECT 1 FROM pronunciation_variants v WHERE v.candidateId = c.candidateId)")
    suspend fun uncalibratedCount(taskId: Long): Int

    /** 替换整份候选人名单：先删旧名单，再逐个写入。 */
    @Transaction
    suspend fun replaceAll(taskId: Long, candidates: List<CandidateEntity>) {
        // Deleting first removes candidates that are absent from the new list. Because of
        // @Transaction, a failure partway through rolls back and the old roster stays.
        deleteByTask(taskId)
        // For example, with old ids 5, 6 and 7 and a new list holding ids 5 and 8, the task ends
        // with exactly 5 and 8.
        candidates.forEach { upsert(it) }
    }
}
