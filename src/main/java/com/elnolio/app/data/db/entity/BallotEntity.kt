package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * ballotNumber is unique across the whole table, not per task, so a repeated number violates the
 * constraint.
 */
@Entity(
    tableName = "ballot",
    indices = [Index("taskId"), Index("ballotNumber", unique = true)]
)
data class BallotEntity(
    @PrimaryKey(autoGenerate = true) val ballotId: Long = 0,
    val taskId: Long,
    val ballotNumber: String,
    val status: String = "DRAFT",
    val itemCount: Int = 0,
    val createdAt: Long,
    val confirmedAt: Long? = null
)
