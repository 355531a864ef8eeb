package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * ballotNumber is unique within its task, so two tasks can both have ballot 1.
 */
@Entity(
    tableName = "ballots",
    indices = [Index("taskId"), Index(value = ["taskId", "ballotNumber"], unique = true)]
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
