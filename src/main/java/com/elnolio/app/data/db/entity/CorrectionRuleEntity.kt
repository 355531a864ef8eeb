package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 语音纠错规则：识别文本对应的校正姓名。
@Entity(tableName = "correction_rules", indices = [Index(value = ["taskId", "recognizedText"], unique = true)])
data class CorrectionRuleEntity(
    @PrimaryKey(autoGenerate = true) val ruleId: Long = 0L,
    val taskId: Long,
    val recognizedText: String,
    val correctedName: String,
    val targetCandidateId: Long? = null,
    val hitCount: Int = 0,
    val learned: Boolean = false,
    val lastBallotNumber: String = "",
    val updatedAt: Long,
)
