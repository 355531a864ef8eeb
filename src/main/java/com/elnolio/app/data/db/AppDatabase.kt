/*
 * Declares the Room database over nine entity tables at schema version 4 and exposes one DAO
 * accessor per table. It also holds the step migrations 1→2, 2→3 and 3→4 that bring an older
 * on-disk schema forward. Each migration only creates tables or indexes or adds columns, so
 * existing rows survive. For Room to chain the migrations they must be passed to the database
 * builder: a file at version 1 runs all three in order. With exportSchema false, no schema JSON is
 * written at build time.
 */
package com.elnolio.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.elnolio.app.data.db.dao.AccentProfileDao
import com.elnolio.app.data.db.dao.AuditLogDao
import com.elnolio.app.data.db.dao.BallotDao
import com.elnolio.app.data.db.dao.BallotItemDao
import com.elnolio.app.data.db.dao.CandidateDao
import com.elnolio.app.data.db.dao.CorrectionRuleDao
import com.elnolio.app.data.db.dao.PronunciationVariantDao
import com.elnolio.app.data.db.dao.TaskDao
import com.elnolio.app.data.db.dao.VoiceTemplateDao
import com.elnolio.app.data.db.entity.AccentProfileEntity
import com.elnolio.app.data.db.entity.AuditLogEntity
import com.elnolio.app.data.db.entity.BallotEntity
import com.elnolio.app.data.db.entity.BallotItemEntity
import com.elnolio.app.data.db.entity.CandidateEntity
import com.elnolio.app.data.db.entity.CorrectionRuleEntity
import com.elnolio.app.data.db.entity.PronunciationVariantEntity
import com.elnolio.app.data.db.entity.TaskEntity
import com.elnolio.app.data.db.entity.VoiceTemplateEntity

/**
 * 本地数据库。
 */
@Database(
    entities = [
        TaskEntity::class,
        CandidateEntity::class,
        VoiceTemplateEntity::class,
        BallotEntity::class,
        BallotItemEntity::class,
        AuditLogEntity::class,
        PronunciationVariantEntity::class,
        CorrectionRuleEntity::class,
        AccentProfileEntity::class
    ],
    version = 4,
    exportSchema = false
)
/**
 * Room generates the concrete subclass and every DAO implementation. The version number must equal
 * the end point of the last migration, or opening an older file fails.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun candidateDao(): CandidateDao
    abstract fun voiceTemplateDao(): VoiceTemplateDao
    abstract fun ballotDao(): BallotDao
    abstract fun ballotItemDao(): BallotItemDao
    abstract fun auditLogDao(): AuditLogDao
    abstract fun pronunciationVariantDao(): PronunciationVariantDao
    abstract fun correctionRuleDao(): CorrectionRuleDao
    abstract fun accentProfileDao(): AccentProfileDao

    /**
     * DB_NAME and the migrations live in the companion so they can be handed to the database
     * builder before any instance exists.
     */
    companion object {
        /** 数据库文件名 */
        const val DB_NAME: String = "vote_voice.db"

        /**
         * v1 → v2：新增 pronunciation_variants（识别发音变体库）。
         * 仅建表，不 drop 其他表。
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Room checks the schema after migrating and throws on any mismatch. So this SQL must
            // match what Room derives from PronunciationVariantEntity: column types, nullability,
            // the foreign key and the index name.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pronunciation_variants` (" +
                        "`variantId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`candidateId` INTEGER NOT NULL, " +
                        "`variantText` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "FOREIGN KEY(`candidateId`) REFERENCES `candidates`(`candidateId`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                // The index on candidateId serves lookups and deletes by candidate, and its name
                // has to be exactly the one Room expects for the entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pronunciation_variants_candidateId` ON `pronunciation_variants` (`candidateId`)")
            }
        }

        /**
         * v2 → v3：
         * - tasks 加 passwordHash（默认空串）
         * - candidates 加 calibSkipped（是否已跳过录制，默认 0）
         * - ballot_items 加 correctedName（纠错后的候选人姓名，可空）
         * - 新建 correction_rules 表（纠错规则）
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // Adding a NOT NULL column needs a DEFAULT so existing rows get a value. Old tasks get
            // passwordHash '' and old candidates get calibSkipped 0, so they count as not skipped.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `tasks` ADD COLUMN `passwordHash` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `candidates` ADD COLUMN `calibSkipped` INTEGER NOT NULL DEFAULT 0")
                // correctedName has no default and allows null, so every item written before v3
                // reads back as null.
                db.execSQL("ALTER TABLE `ballot_items` ADD COLUMN `correctedName` TEXT")
                // In this table only targetCandidateId may be null, and no foreign key ties taskId
                // or targetCandidateId to other tables.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `correction_rules` (" +
                        "`ruleId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`taskId` INTEGER NOT NULL, " +
                        "`recognizedText` TEXT NOT NULL, " +
                        "`correctedName` TEXT NOT NULL, " +
                        "`targetCandidateId` INTEGER, " +
                        "`hitCount` INTEGER NOT NULL, " +
                        "`learned` INTEGER NOT NULL, " +
                        "`lastBallotNumber` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL)"
                )
                // The unique index makes (taskId, recognizedText) the natural key of a rule. The
                // REPLACE upsert in CorrectionRuleDao depends on it to overwrite a rule instead of
                // adding a second one.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_correction_rules_taskId_recognizedText` " +
                        "ON `correction_rules` (`taskId`, `recognizedText`)"
                )
            }
        }

        /**
         * v3 → v4：新增 accent_profiles（口音档案）。
         * 纯建表，不 drop 其他表。
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // taskId is the primary key without AUTOINCREMENT, so each task holds at most one
            // profile, stored as a single JSON text.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `accent_profiles` (" +
                        "`taskId` INTEGER PRIMARY KEY NOT NULL, " +
                        "`profileJson` TEXT NOT NULL)"
                )
            }
        }
    }
}
