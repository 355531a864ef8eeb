/*
 * Reads and deletes a task's voice templates through the candidates table, since a template row is
 * tied to a candidate, not a task. deleteByTask therefore finds nothing once the task's candidates
 * are gone.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import com.elnolio.app.data.db.entity.VoiceTemplateEntity

@Dao
interface VoiceTemplateDao {

    @Query("SELECT * FROM voice_templates WHERE candidateId IN (SELECT candidateId FROM candidates WHERE taskId = :taskId)")
    suspend fun getByTask(taskId: Long): List<VoiceTemplateEntity>

    @Query("DELETE FROM voice_templates WHERE candidateId IN (SELECT candidateId FROM candidates WHERE taskId = :taskId)")
    suspend fun deleteByTask(taskId: Long)
}
