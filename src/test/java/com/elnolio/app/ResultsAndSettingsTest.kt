/*
 * Runs MainActivity under Robolectric through two flows: tallying results from ballots written
 * straight into the repositories, and changing settings and then wiping all data. Each test checks
 * both the Compose screen and the audit rows left in the database. Writes land off the test
 * thread, so database checks are polled with waitUntil.
 */
package com.elnolio.app

import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultsAndSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain applies the outer rule before the compose rule's statement runs, so resetApp
     * happens before MainActivity launches and ServiceLocator opens this test's fresh database.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> resetApp(); base }.around(compose)


    /**
     * Builds an item from a sequence number, candidate id, level, mark flag and correction id or
     * name, with the other arguments fixed.
     */
    private fun item(seq: Int, cand: Long, level: String, marked: Boolean = false, corrId: Long? = null, corrName: String? = null) =
        BallotItem(0, 0, seq, cand, "", 95f, level, marked, corrId, corrName)

    @Test fun resultsCountEachItemForTheNameItFinallyHolds() {
        runBlocking {
            // The items assume the imported candidates get ids 1, 2 and 3 in order. Ballot 1 has
            // candidate 1 and candidate 3 corrected to 2. Ballot 2 has candidate 1, marked, and
            // the write-in 赵六. That gives 张伟 2, 李娜 1, 赵六 1 and 王芳 none: 3 candidate votes, 1 other
            // and 4 in all, with 2 corrections and 1 mark.
            val task = ServiceLocator.taskRepo.create("社区换届", 3, 10, 2)
            ServiceLocator.candidateRepo.importBatch(task, "张伟\n李娜\n王芳")
            val b1 = ServiceLocator.ballotRepo.findOrCreateDraft(task, "1")
            ServiceLocator.ballotRepo.confirmBallot(task, b1.ballotId, "1",
                listOf(item(1, 1, "GREEN"), item(2, 3, "YELLOW", corrId = 2)), 2)
            val b2 = ServiceLocator.ballotRepo.findOrCreateDraft(task, "2")
            ServiceLocator.ballotRepo.confirmBallot(task, b2.ballotId, "2",
                listOf(item(1, 1, "GREEN", marked = true), item(2, 0, "YELLOW", corrName = "赵六")), 2)
            // A third ballot stays a draft, and the totals expect it not to count.
            ServiceLocator.ballotRepo.findOrCreateDraft(task, "3")
        }
        compose.waitFor("社区换届", 5000)
        // Waits for the task list to show 2 / 10 before opening the task.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("2 / 10"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("打开").performClick()
        compose.onNodeWithText("票确认").performClick()
        compose.waitFor("候选人得票合计", 5000)
        // The write-in row may lie below the visible area, so it is scrolled into view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("赵六"))
        listOf("候选人得票合计 3", "另选他人合计 1", "总票数 4", "人工修正 2 条 · 标记不一致 1 条", "1. 张伟", "2. 李娜", "赵六")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("2 票").assertExists()
        // 李娜 and 赵六 each show 1 票, and 王芳's absence shows the corrected vote left candidate 3.
        compose.onAllNodesWithText("1 票").assertCountEquals(2)
        compose.onNodeWithText("3. 王芳").assertDoesNotExist()
    }

    @Test fun settingsAreAuditedAppliedAndClearAllNeedsTheTypedConfirmation() {
        // Seeded so that clear-all has one task to remove, which the DESTROY detail reports.
        runBlocking { ServiceLocator.taskRepo.create("待清空", 3, 10, 2) }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasSetTextAction() and hasText("操作员姓名", substring = true)).run { performTextClearance(); performTextInput("王五") }
        compose.onNodeWithText("保存").performClick()
        // The single toggle turns secure screen off, and FLAG_SECURE must leave the live window.
        compose.onNode(isToggleable()).performClick()
        assertEquals(0, compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        compose.waitUntil(5000) { runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.count { it.actionType == "SETTING_CHANGE" } == 2 }
        // Sorting by logId gives write order, so the name change comes first and already records
        // the new name as its operator.
        val changes = runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.filter { it.actionType == "SETTING_CHANGE" }.sortedBy { it.logId }
        assertEquals(listOf("操作员", "王五", "王五"), changes[0].let { listOf(it.oldValue, it.newValue, it.operator) })
        assertEquals(listOf("true", "false"), listOf(changes[1].oldValue, changes[1].newValue))
        assertEquals(false, ServiceLocator.settings.secureScreen)

        compose.onNodeWithText("清空全部任务数据").performClick()
        val confirm = compose.onNode(hasSetTextAction() and hasText("输入确认文字"))
        // A partial phrase keeps the button disabled; only the exact phrase enables it.
        confirm.performTextInput("确认")
        compose.onNodeWithText("清空").assertIsNotEnabled()
        confirm.performTextClearance(); confirm.performTextInput("确认清空")
        compose.onNodeWithText("清空").assertIsEnabled().performClick()
        // Clearing also empties the audit log, leaving only the DESTROY row written afterwards.
        compose.waitUntil(5000) { runBlocking { ServiceLocator.db.taskDao().count() } == 0 &&
            runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.size == 1 }
        val last = runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.single()
        assertEquals(AuditActionType.DESTROY.name, last.actionType)
        assertTrue(last.detail.contains("原 1 个任务"))
    }
}
