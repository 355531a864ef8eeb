/*
 * Room entity for a task's candidate, pairing its formal name with its spoken text, indexed by
 * task and by speakText.
 */
package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "candidates",
    indices = [Index("taskId"), Index("speakText")]
)
data class CandidateEntity(
    @PrimaryKey(autoGenerate = true) val candidateId: Long = 0,
    val taskId: Long,
    val seq: Int,   // 候选序号
    val formalName: String,  // 正式名
    val speakText: String,   // 口令
    val distinctionTag: String = "",
    val calibSkipped: Boolean = false  // 标定中取消
)
