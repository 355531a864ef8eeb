/*
 * Migration test: it builds a version-1 database by hand at the app's database path, then lets
 * ServiceLocator.init open it so the database library runs every migration up to version 4. The
 * version-1 rows must still read correctly afterwards, and the tables and columns added later must
 * be usable. The raw database is closed before init so that only the app's helper holds the file.
 */
package com.elnolio.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    /**
     * Clears earlier app state so the hand-built file is the one init finds.
     */
    @Before fun setUp() = resetApp()

    /** The tables as they stood at version 1: no variants, rules or profiles, nor the columns 2→3 adds. */
    private val version1 = listOf(
        "CREATE TABLE `tasks` (`taskId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `candidateCount` INTEGER NOT NULL, `ballotTotal` INTEGER NOT NULL, `namesPerBallot` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL)",
        "CREATE TABLE `candidates` (`candidateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `formalName` TEXT NOT NULL, `speakText` TEXT NOT NULL, `distinctionTag` TEXT NOT NULL)",
        "CREATE INDEX `index_candidates_taskId` ON `candidates` (`taskId`)",
        "CREATE INDEX `index_candidates_speakText` ON `candidates` (`speakText`)",
        "CREATE TABLE `voice_templates` (`templateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `candidateId` INTEGER NOT NULL, `version` INTEGER NOT NULL, `mfccFeatures` BLOB NOT NULL, `isRepresentative` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)",
        "CREATE TABLE `ballots` (`ballotId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `ballotNumber` TEXT NOT NULL, `status` TEXT NOT NULL, `itemCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `confirmedAt` INTEGER)",
        "CREATE INDEX `index_ballots_taskId` ON `ballots` (`taskId`)",
        "CREATE UNIQUE INDEX `index_ballots_taskId_ballotNumber` ON `ballots` (`taskId`, `ballotNumber`)",
        "CREATE TABLE `ballot_items` (`itemId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ballotId` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `candidateId` INTEGER NOT NULL, `speakTextMatched` TEXT NOT NULL, `similarity` REAL NOT NULL, `level` TEXT NOT NULL, `markedInconsistent` INTEGER NOT NULL, `correctedCandidateId` INTEGER)",
        "CREATE INDEX `index_ballot_items_ballotId` ON `ballot_items` (`ballotId`)",
        "CREATE INDEX `index_ballot_items_candidateId` ON `ballot_items` (`candidateId`)",
        "CREATE TABLE `audit_logs` (`logId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER, `actionType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `operator` TEXT NOT NULL, `ballotNumber` TEXT, `detail` TEXT NOT NULL, `oldValue` TEXT, `newValue` TEXT)",
        "CREATE INDEX `index_audit_logs_taskId` ON `audit_logs` (`taskId`)",
        "CREATE INDEX `index_audit_logs_ballotNumber` ON `audit_logs` (`ballotNumber`)",
        "CREATE INDEX `index_audit_logs_timestamp` ON `audit_logs` (`timestamp`)",
        "INSERT INTO tasks VALUES (1, '旧任务', 2, 5, 1, 1, 'ACTIVE')",
        "INSERT INTO candidates VALUES (1, 1, 1, '张伟', '张伟', '')",
        "INSERT INTO ballots VALUES (1, 1, '1', 'CONFIRMED', 1, 1, 1)",
        "INSERT INTO ballot_items VALUES (1, 1, 1, 1, '张伟', 95, 'GREEN', 0, NULL)",
    )

    /**
     * One confirmed ballot with one GREEN item for candidate 1 is the fixture that the vote and
     * count assertions rely on.
     */
    @Test fun aVersion1DatabaseOpensAtVersion4WithItsRows() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The parent directory is created because a fresh Robolectric environment may not have the
        // databases folder yet. The use block closes the connection before init runs.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(AppDatabase.DB_NAME).apply { parentFile?.mkdirs() }, null).use { db ->
            version1.forEach(db::execSQL)
            // Sets SQLite's user_version, which the database library reads to choose the migration
            // path from 1.
            db.version = 1
        }
        ServiceLocator.init(context)
        // The old task row survives with its name.
        assertEquals("旧任务", ServiceLocator.taskRepo.getById(1)?.name)
        assertEquals(1, ServiceLocator.ballotRepo.confirmedCount(1))
        // The single migrated ballot item still yields one vote.
        assertEquals(listOf(1), ServiceLocator.ballotRepo.getVoteStats(1).map { it.votes })
        // Version 1 had no variants table, so the lone candidate counts as uncalibrated after
        // migration.
        assertEquals(1, ServiceLocator.candidateRepo.uncalibratedCount(1))
        // These three calls write to the tables and columns added by later versions; they would
        // fail if a migration had skipped them.
        ServiceLocator.candidateRepo.addVariant(1, "张为")
        ServiceLocator.candidateRepo.saveAccentProfileJson(1, "S1=1")
        ServiceLocator.ballotRepo.recordCorrection(1, "1", "张为", "张伟", 1)
        // The added variant makes candidate 1 count as calibrated.
        assertEquals(0, ServiceLocator.candidateRepo.uncalibratedCount(1))
        assertEquals("S1=1", ServiceLocator.candidateRepo.accentProfileJson(1))
        // The schema version the app now expects.
        assertEquals(4, ServiceLocator.db.openHelper.readableDatabase.version)
    }
}
