/*
 * Appends audit entries and reads them newest first. Reads cover one task, as a live Flow or a
 * one-shot list, or all tasks capped by a limit.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.elnolio.app.data.db.entity.AuditLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditLogDao {

    /**
     * Returns the new logId. Without a conflict strategy, a key clash aborts the insert.
     */
    @Insert
    suspend fun insert(log: AuditLogEntity): Long

    /**
     * logId breaks ties between entries with the same timestamp, so the order stays stable.
     */
    @Query("SELECT * FROM audit_logs WHERE taskId = :taskId ORDER BY timestamp DESC, logId DESC")
    fun observeByTask(taskId: Long): Flow<List<AuditLogEntity>>

    /**
     * The default of 500 keeps the global read bounded, and the same timestamp-then-logId order
     * applies.
     */
    @Query("SELECT * FROM audit_logs ORDER BY timestamp DESC, logId DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 500): List<AuditLogEntity>

    @Query("SELECT * FROM audit_logs WHERE taskId = :taskId ORDER BY timestamp DESC, logId DESC")
    suspend fun getByTask(taskId: Long): List<AuditLogEntity>

    @Query("SELECT COUNT(*) FROM audit_logs")
    suspend fun count(): Int
}
