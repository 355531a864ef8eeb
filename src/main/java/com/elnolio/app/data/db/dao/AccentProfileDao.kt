/*
 * Stores at most one accent profile per task, keyed by taskId. upsert replaces that task's
 * existing row, and getByTask returns null when the task has none.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elnolio.app.data.db.entity.AccentProfileEntity

@Dao
interface AccentProfileDao {

    /** 删除该任务的口音档案。 */
    @Query("DELETE FROM accent_profiles WHERE taskId = :taskId")
    suspend fun deleteByTask(taskId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: AccentProfileEntity)

    @Query("SELECT * FROM accent_profiles WHERE taskId = :taskId LIMIT 1")
    suspend fun getByTask(taskId: Long): AccentProfileEntity?
}
