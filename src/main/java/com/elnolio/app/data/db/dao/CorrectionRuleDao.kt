/*
 * Keeps per-task correction rules that map a recognized text to a corrected name. The unique index
 * allows one row per (taskId, recognizedText), and getByTask lists the most-hit rules first, then
 * the most recently updated.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elnolio.app.data.db.entity.CorrectionRuleEntity

@Dao
interface CorrectionRuleDao {

    /**
     * Returns the row id written. A clash on the unique pair replaces the old rule rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: CorrectionRuleEntity): Long

    @Query("SELECT * FROM correction_rules WHERE taskId = :taskId ORDER BY hitCount DESC, updatedAt DESC")
    suspend fun getByTask(taskId: Long): List<CorrectionRuleEntity>

    @Query("SELECT * FROM correction_rules WHERE taskId = :taskId AND recognizedText = :recognizedText LIMIT 1")
    suspend fun getByKey(taskId: Long, recognizedText: String): CorrectionRuleEntity?

    @Query("DELETE FROM correction_rules WHERE taskId = :taskId")
    suspend fun deleteByTask(taskId: Long)
}
