package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// 候选人的 MFCC 语音模板。
@Entity(tableName = "voice_templates")
data class VoiceTemplateEntity(
    @PrimaryKey(autoGenerate = true) val templateId: Long = 0L,
    val candidateId: Long,
    val version: Int,
    val mfccFeatures: ByteArray,
    val isRepresentative: Boolean = false,
    val createdAt: Long,
)
