package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// 候选人读音别名表。
@Entity(tableName = "pronunciation_variants")
data class PronunciationVariantEntity(
    @PrimaryKey(autoGenerate = true) val variantId: Long = 0L,
    val candidateId: Long,
    val variantText: String,
    val createdAt: Long,
)
