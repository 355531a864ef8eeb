/*
 * Creates and updates task rows, looks one up by id, and streams all tasks newest first. setStatus
 * changes the status column by id without loading the row.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elnolio.app.data.db.entity.TaskEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {

    @Insert
    suspend fun insert(task: TaskEntity): Long

    @Update
    suspend fun update(task: TaskEntity)

    @Query("SELECT * FROM tasks WHERE taskId = :id")
    suspend fun getById(id: Long): TaskEntity?

    @Query("SELECT * FROM tasks ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<TaskEntity>>

    /**
     * status is free text here. An id with no row updates nothing and raises no error.
     */
    @Query("UPDATE tasks SET status = :status WHERE taskId = :id")
    suspend fun setStatus(id: Long, status: String)

    @Query("SELECT COUNT(*) FROM tasks")
    suspend fun count(): Int
}
