/*
 * Robolectric tests of the data layer reached through ServiceLocator: task creation and audit
 * logging, pronunciation-variant storage order, and how a write-in correction replaces an earlier
 * candidate correction. Each test resets the app in setUp, then calls ServiceLocator.init itself
 * before using any repository or DAO.
 */
package com.elnolio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnolio.app.data.db.entity.PronunciationVariantEntity
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application Context that ServiceLocator.init needs.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Runs before every test so rows written by one test cannot leak into another.
     */
    @Before fun setUp() = resetApp()

    /**
     * The operator name is set before logging, and the stored audit row is expected to carry it.
     */
    @Test fun initOpensTheEncryptedDatabaseAndAuditsWithTheOperator() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext<Context>())
        ServiceLocator.settings.operatorName = "李四"
        // The task id returned here is reused as the audit log's task id.
        val id = ServiceLocator.taskRepo.create("换届选举", 3, 10, 2)
        assertEquals(listOf("换届选举"), ServiceLocator.taskRepo.observeAll().first().map { it.name })

        // The asserted row shows the summary and the detail stored together in one column, "新建 ·
        // d".
        val logId = ServiceLocator.audit.log(AuditActionType.CREATE_TASK, id, "7", "新建", detail = "d")
        // single() also asserts that this task has exactly one audit row, the one logged just
        // above.
        val row = ServiceLocator.db.auditLogDao().getByTask(id).single()
        assertEquals(logId, row.logId)
        assertEquals(listOf("CREATE_TASK", "李四", "7", "新建 · d"), listOf(row.actionType, row.operator, row.ballotNumber, row.detail))
    }

    /**
     * Checks that inserting with an existing id replaces that row, and that lists are ordered by
     * createdAt descending.
     */
    @Test fun variantsAreReplacedByIdAndListedNewestFirst() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext<Context>())
        val task = ServiceLocator.taskRepo.create("校准", 3, 10, 2)
        ServiceLocator.candidateRepo.importBatch(task, "张伟\n李娜")
        // Sorting by seq makes the destructuring follow roster order: 张伟 first, then 李娜.
        val (zhang, li) = ServiceLocator.candidateRepo.getByTask(task).sortedBy { it.seq }.map { it.candidateId }
        val dao = ServiceLocator.db.pronunciationVariantDao()
        // insert returns the new row id, which is kept so the row can be overwritten later.
        val first = dao.insert(PronunciationVariantEntity(candidateId = zhang, variantText = "a", createdAt = 100))
        dao.insert(PronunciationVariantEntity(candidateId = zhang, variantText = "b", createdAt = 200))
        dao.insert(PronunciationVariantEntity(candidateId = li, variantText = "c", createdAt = 300))
        // Same id as "a", so it replaces it: 张伟 then has b at 200 and a2 at 150, which gives [b,
        // a2]. Across the task, c at 300 comes first: [c, b, a2].
        dao.insert(PronunciationVariantEntity(first, zhang, "a2", 150))
        assertEquals(listOf("b", "a2"), dao.getByCandidate(zhang).map { it.variantText })
        assertEquals(listOf("c", "b", "a2"), dao.getByTask(task).map { it.variantText })
    }

    /**
     * A candidate correction followed by a write-in correction on the same item must leave no
     * candidate vote, only the write-in.
     */
    @Test fun aWriteInCorrectionDropsAnEarlierRedirect() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext<Context>())
        val repo = ServiceLocator.ballotRepo
        val task = ServiceLocator.taskRepo.create("查阅", 3, 10, 1)
        ServiceLocator.candidateRepo.importBatch(task, "张伟\n李娜")
        val draft = repo.findOrCreateDraft(task, "1")
        // Confirms ballot "1" with one item so there is something to correct.
        repo.confirmBallot(task, draft.ballotId, "1", listOf(BallotItem(0, 0, 1, 1, "张伟", 95f, "GREEN", false, null, null)), 1)
        // The item is re-read before each correction so the write-in acts on the row as the first
        // correction left it.
        repo.correctItem(repo.getBallotsWithItems(task).single().second.single(), 2)
        repo.correctItemWriteIn(repo.getBallotsWithItems(task).single().second.single(), "赵六")
        // A sum of zero shows that neither the original candidate nor the redirect target still
        // counts.
        assertEquals(0, repo.getVoteStats(task).sumOf { it.votes })
        assertEquals(listOf("赵六"), repo.getWriteInStats(task).map { it.name })
    }
}
