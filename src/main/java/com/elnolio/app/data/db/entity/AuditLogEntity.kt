/*
 * Room entity storing one audit_logs row per recorded action, indexed by task, ballot number and
 * timestamp so each can be queried quickly.
 */
package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 选票审计日志 */
@Entity(
    tableName = "audit_logs",
    indices = [Index("taskId"), Index("ballotNumber"), Index("timestamp")]
)
/**
 * taskId may be null, so a log row need not belong to any task.
 */
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val logId: Long = 0,
    val taskId: Long?,
    val actionType: String,
    val timestamp: Long,
    val operator: String,
    val ballotNumber: String? = null,
    val detail: String = "",
    val oldValue: String? = null,
    val newValue: String? = null
)
