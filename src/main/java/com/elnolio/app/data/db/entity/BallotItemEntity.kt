/*
 * Room entity for one entry on a ballot, holding its position, the bound candidate, the matched
 * spoken text and its similarity score and level.
 */
package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ballot_items",
    indices = [Index("ballotId"), Index("candidateId")]
)
/**
 * correctedCandidateId and correctedName default to null and are kept separate from candidateId.
 */
data class BallotItemEntity(
    @PrimaryKey(autoGenerate = true) val itemId: Long = 0,
    val ballotId: Long,
    val seq: Int,                // 在选票内的序号
    val candidateId: Long,       // 绑定到候选人
    val speakTextMatched: String,
    val similarity: Float,
    val level: String,
    val markedInconsistent: Boolean = false,
    val correctedCandidateId: Long? = null,   // 修正校对后填
    val correctedName: String? = null
)
