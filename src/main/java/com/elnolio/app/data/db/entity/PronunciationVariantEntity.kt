package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

// 候选人读音别名表。
@Entity(
    tableName = "pronunciation_variants",
    foreignKeys = [ForeignKey(entity = CandidateEntity::class, parentColumns = ["candidateId"],
        childColumns = ["candidateId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("candidateId")]
)
data class PronunciationVariantEntity(
    @PrimaryKey(autoGenerate = true) val variantId: Long = 0L,
    val candidateId: Long,
    val variantText: String,
    val createdAt: Long,
)
