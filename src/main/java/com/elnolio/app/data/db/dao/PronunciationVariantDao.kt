/*
 * Stores recorded pronunciation variants per candidate and returns them newest first. A variant
 * row holds only candidateId, so task-wide reads and deletes reach it through candidates.taskId.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elnolio.app.data.db.entity.PronunciationVariantEntity

@Dao
interface PronunciationVariantDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(variant: PronunciationVariantEntity): Long

    @Query("SELECT * FROM pronunciation_variants WHERE candidateId = :candidateId ORDER BY createdAt DESC")
    suspend fun getByCandidate(candidateId: Long): List<PronunciationVariantEntity>

    @Query(
        "SELECT pv.* FROM pronunciation_variants pv " +
            "JOIN candidates c ON pv.candidateId = c.candidateId " +
            "WHERE c.taskId = :taskId " +
            "ORDER BY pv.createdAt DESC"
    )
    /**
     * The inner join leaves out variants whose candidate row no longer exists. Among variants with
     * equal createdAt the order is undefined.
     */
    suspend fun getByTask(taskId: Long): List<PronunciationVariantEntity>

    /** 删除某候选人的全部发音变体 */
    @Query("DELETE FROM pronunciation_variants WHERE candidateId = :candidateId")
    suspend fun deleteByCandidate(candidateId: Long)

    /** 清除该任务下全部变体 */
    @Query(
        "DELETE FROM pronunciation_variants WHERE candidateId IN " +
            "(SELECT candidateId FROM candidates WHERE taskId = :taskId)"
    )
    /**
     * Must run while the task's candidate rows still exist. Once they are gone, the subquery finds
     * no ids and nothing is deleted.
     */
    suspend fun deleteByTask(taskId: Long)
}
