package com.elnolio.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 口音画像 */
@Entity(tableName = "accent_profiles")
data class AccentProfileEntity(
    @PrimaryKey val taskId: Long,
    val profileJson: String
)
