/*
 * Wraps the task DAO so callers work with Task models instead of TaskEntity rows. Reads pass each
 * entity through toModel, and writes go straight to the DAO.
 */
package com.elnolio.app.data.repository

import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.data.db.entity.TaskEntity
import com.elnolio.app.data.model.Task
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TaskRepository(private val db: AppDatabase) {

    /**
     * The returned flow emits a fully mapped list each time the DAO flow emits.
     */
    fun observeAll(): Flow<List<Task>> = db.taskDao().observeAll().toModels()

    suspend fun getById(id: Long): Task? = db.taskDao().getById(id)?.let(::toModel)

    /**
     * createdAt is stamped here in wall-clock milliseconds. taskId and status are not passed, so
     * the entity's defaults apply, and the returned id is whatever the DAO insert yields.
     */
    suspend fun create(name: String, candidateCount: Int, ballotTotal: Int, namesPerBallot: Int): Long {
        val entity = TaskEntity(
            name = name,
            candidateCount = candidateCount,
            ballotTotal = ballotTotal,
            namesPerBallot = namesPerBallot,
            createdAt = System.currentTimeMillis(),
        )
        return db.taskDao().insert(entity)
    }

    /**
     * status is a plain string, passed through unchecked.
     */
    suspend fun setStatus(id: Long, status: String) {
        db.taskDao().setStatus(id, status)
    }

    private fun toModel(e: TaskEntity) = Task(
        taskId = e.taskId,
        name = e.name,
        candidateCount = e.candidateCount,
        ballotTotal = e.ballotTotal,
        namesPerBallot = e.namesPerBallot,
        createdAt = e.createdAt,
        status = e.status,
    )

    private fun Flow<List<TaskEntity>>.toModels(): Flow<List<Task>> = map { list -> list.map(::toModel) }
}
