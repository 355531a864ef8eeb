package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// 任务表：保存一次计票任务的总体配置。
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey(autoGenerate = true) val taskId: Long = 0L,
    val name: String, // 任务名称。
    val candidateCount: Int, // 候选人数量。
    val ballotTotal: Int, // 下发票数。
    val namesPerBallot: Int = 50,
    val createdAt: Long,
    val status: String = "ACTIVE",
    val passwordHash: String = "",
)
