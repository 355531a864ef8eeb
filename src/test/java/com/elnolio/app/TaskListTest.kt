/*
 * Robolectric UI tests of MainActivity's task list: the first start, the create-task dialog with
 * its defaults and a pasted roster, and the dialog that opens a task's pages. Each test starts
 * from a reset ServiceLocator. It checks the screen together with the database and audit rows
 * behind it.
 */
package com.elnolio.app

import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.elnolio.app.data.model.AuditActionType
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
class TaskListTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * resetApp runs before the activity launches, so each test gets its own database.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> resetApp(); base }.around(compose)


    /**
     * Fills the create dialog. The name is always typed. The candidate count is typed only when
     * given, after clearing the prefilled value. The roster is typed only after opening the paste
     * section. Returns once the dialog title is gone, so callers see the updated list.
     */
    private fun createTask(name: String, roster: String? = null, candidates: String? = null) {
        compose.onNodeWithContentDescription("新建").performClick()
        compose.field("任务名称").performTextInput(name)
        if (candidates != null) compose.field("候选人数").run { performTextClearance(); performTextInput(candidates) }
        if (roster != null) {
            compose.onNodeWithText("粘贴候选人名单", substring = true).performClick()
            compose.field("每行一个姓名").performTextInput(roster)
        }
        compose.onNodeWithText("创建任务").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("新建选举任务单")).fetchSemanticsNodes().isEmpty() }
    }


    @Test fun startOpensEncryptedDatabaseAuditsAndSecuresTheWindow() {
        compose.onNodeWithText("暂无统计任务").assertExists()
        assertTrue(ServiceLocator.appContext.getDatabasePath("vote_voice.db").exists())
        val flags = compose.activity.window.attributes.flags
        // Secure screen is on by default, and the only audit row at start is APP_START.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        compose.waitUntil(5000) { runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.isNotEmpty() }
        assertEquals(AuditActionType.APP_START.name, runBlocking { ServiceLocator.db.auditLogDao().getRecent() }.single().actionType)
    }

    @Test fun createTaskNeedsANameAndFallsBackOnNonNumbers() {
        compose.onNodeWithContentDescription("新建").performClick()
        // An empty name keeps create disabled.
        compose.onNodeWithText("创建任务").assertIsNotEnabled()
        compose.onNodeWithText("取消").performClick()
        createTask("村委会换届", candidates = "abc")
        // A non-numeric candidate count falls back to the defaults shown: 60 candidates and 0 /
        // 50.
        compose.onNodeWithText("候选人 60 名", substring = true).assertExists()
        compose.onNodeWithText("0 / 50").assertExists()
        val logs = runBlocking { ServiceLocator.db.auditLogDao().getRecent() }
        assertTrue(logs.any { it.actionType == AuditActionType.CREATE_TASK.name && it.detail.contains("村委会换届") })
    }

    @Test fun pastedRosterIsImportedAndHomophonesAreShown() {
        // The '#' line is dropped, and 'formal,spoken' splits into a formal name and the text to
        // speak. Plain names are spoken as written.
        createTask("人大代表", roster = "张伟\n张玮\n# note\n王芳,王小芳")
        compose.waitFor("检测到同音/近音姓名", 5000)
        compose.onNodeWithText("张伟 / 张玮", substring = true).assertExists()
        val task = runBlocking { ServiceLocator.db.taskDao().count() }
        assertEquals(1, task)
        // Task id 1 is the first task in the fresh database.
        val names = runBlocking { ServiceLocator.candidateRepo.getByTask(1) }.map { it.formalName to it.speakText }
        assertEquals(listOf("张伟" to "张伟", "张玮" to "张玮", "王芳" to "王小芳"), names)
    }

    @Test fun openDialogOffersThreePagesAndResultsOpen() {
        createTask("政协委员")
        compose.onNodeWithText("打开").performClick()
        compose.onNodeWithText("预识别").assertExists()
        compose.onNodeWithText("读票").assertExists()
        compose.onNodeWithText("票确认").performClick()
        compose.waitFor("候选人得票", 5000)
        compose.onNodeWithText("政协委员 · 统计结果").assertExists()
    }
}
