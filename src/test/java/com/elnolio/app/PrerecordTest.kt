/*
 * UI tests of the calibration (pre-record) screen, run through MainActivity on Robolectric. They
 * cover roster editing, the guided reading session, accent-offset learning, and how the session
 * ends on stop, background and back. Each test seeds data through ServiceLocator repositories and
 * opens the task from its card. It drives the UI with speak() and status texts, then checks stored
 * variants, uncalibrated counts and the accent profile in the repository.
 */
package com.elnolio.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.elnolio.app.di.ServiceLocator
import com.elnolio.app.ui.screen.prerecord.PrerecordViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrerecordTest {
    /**
     * The rule is created but not annotated, so it runs only through the RuleChain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule resets app state before the compose rule launches the activity, so the
     * activity starts against empty storage.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> resetApp(); base }.around(compose)

    /**
     * A getter, so each access reads ServiceLocator again instead of holding the instance from
     * construction time.
     */
    private val repo get() = ServiceLocator.candidateRepo
    /**
     * Polls for up to 5 s until no node contains the text, even as a substring.
     */
    private fun waitGone(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /** Makes a task (roster pasted through the repository) and opens its calibration screen from the card. */
    private fun openTask(roster: String): Long {
        // The repository writes happen before the UI waits, so the task card should appear from
        // the observed list.
        val id = runBlocking { ServiceLocator.taskRepo.create("换届", 3, 10, 1).also { repo.importBatch(it, roster) } }
        compose.waitFor("换届")
        compose.onNodeWithText("换届").performClick()
        // An empty roster lands on the paste prompt; a non-empty one lands on the
        // start-calibration button.
        compose.waitFor(if (roster.isEmpty()) "粘贴名单开始" else "开始校准朗读")
        return id
    }

    /**
     * Takes only the first emission, giving one variant count per candidate in list order.
     */
    private fun variantCounts(id: Long) = runBlocking { repo.observeWithVariantCount(id).first() }.map { it.variantCount }

    /** The list shows about one row on Robolectric's small screen: scroll to [name]'s row first. */
    private fun row(name: String): SemanticsNodeInteraction {
        // Scrolling is retried until it succeeds, because the list or the row may not exist yet;
        // runCatching turns each failed attempt into a retry.
        compose.waitUntil(5000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)) }.isSuccess }
        // Picks the row node that has both the name and an "操作" child, not just any text node with
        // the name.
        return compose.onNode(hasText(name) and hasAnyChild(hasContentDescription("操作")))
    }

    private fun candidateAction(name: String, action: String) {
        // Brings the row on screen before its button is looked up.
        row(name)
        // The row's button lies below Robolectric's small window: click it through its semantics action.
        compose.onNode(hasContentDescription("操作") and hasParent(hasText(name))).performSemanticsAction(SemanticsActions.OnClick)
        // Chooses the named entry from the opened action menu.
        compose.onNodeWithText(action).performClick()
    }

    /**
     * Waits up to 10 s for the speech engine, queues a speak() with no name, starts the session,
     * and waits until it is running (the pause button is shown).
     */
    private fun startSession() {
        compose.waitUntil(10_000) { ServiceLocator.asrEngine.available }
        speak()
        compose.onNodeWithText("开始校准朗读").performClick()
        compose.waitFor("暂停")
    }

    /**
     * Speaks a name and waits for the status text that the screen shows for it.
     */
    private fun say(name: String, expect: String) {
        speak(name)
        compose.waitFor(expect)
    }

    /**
     * The rows asserted at the end show that deleting a candidate does not renumber the others:
     * seqs 1, 3, 4 remain after seq 2 is removed.
     */
    @Test fun rosterPasteAddEditDeleteRecalibrateAndClear() {
        val id = openTask("")
        compose.onNodeWithText("粘贴名单开始", substring = true).performClick()
        // Names separated by "。" are imported as three separate candidates.
        compose.field("每行一个姓名").performTextInput("张伟。张玮。李四")
        compose.onNodeWithText("导入").performClick()
        // 张伟 and 张玮 trigger the near-homophone warning, which must be acknowledged before editing
        // continues.
        compose.waitFor("检测到同音/近音姓名")
        compose.onNodeWithText("张伟 / 张玮", substring = true).assertExists()
        compose.onNodeWithText("我已知晓").performClick()

        compose.onNodeWithText("幹").performClick()
        compose.field("正式姓名").performTextInput("王五")
        compose.field("朗读文本").performTextInput("王小五")
        compose.field("区分标签").performTextInput("政协")
        compose.onNodeWithText("保存").performClick()
        // A newly added candidate starts with no variants.
        row("王五").assert(hasText("变体0"))

        candidateAction("李四", "修改")
        compose.field("正式姓名").run { performTextClearance(); performTextInput("李斯") }
        compose.field("朗读文本").run { performTextClearance(); performTextInput("李斯") }
        compose.field("区分标签").performTextInput("人大")
        compose.onNodeWithText("保存").performClick()
        row("李斯")
        candidateAction("张玮", "删除")
        compose.waitUntil(5000) { runBlocking { repo.getByTask(id) }.size == 3 }
        val rows = runBlocking { repo.getByTask(id) }.map { listOf(it.seq, it.formalName, it.speakText, it.distinctionTag) }
        assertEquals(listOf(listOf(1, "张伟", "张伟", ""), listOf(3, "李斯", "李斯", "人大"), listOf(4, "王五", "王小五", "政协")), rows)

        // In seq order this gives a = 张伟 and b = 李斯; the third id is unused.
        val (a, b, _) = runBlocking { repo.getByTask(id) }.map { it.candidateId }
        // Gives 张伟 one variant and 李斯 two, and sets a profile, so the clear step below has
        // something to remove.
        runBlocking { repo.addVariant(a, "张维"); repo.addVariant(b, "李思"); repo.addVariant(b, "李司"); repo.saveAccentProfileJson(id, "S1=1") }
        row("李斯").assert(hasText("变体2"))
        candidateAction("李斯", "重新校准")
        // Recalibrating 李斯 drops only its own variants: [1, 2, 0] becomes [1, 0, 0].
        compose.waitUntil(5000) { variantCounts(id) == listOf(1, 0, 0) }
        row("李斯").assert(hasText("变体0"))
        // Clearing calibration removes every variant and the accent profile, leaving all three
        // candidates uncalibrated.
        compose.onNodeWithText("清除校准").performClick()
        compose.waitFor("已清除全部校准数据")
        assertEquals(listOf(0, 0, 0), variantCounts(id))
        assertEquals(3, runBlocking { repo.uncalibratedCount(id) })
        assertEquals(null, runBlocking { repo.accentProfileJson(id) })
    }

    /**
     * Script: 张三 is accepted; the unknown "赵钱孙" asks for 李四 again; 王五 read while 李四 is expected is
     * rejected; 李四 is skipped; 王五 is then accepted and the session completes.
     */
    @Test fun guidedSessionSavesMatchesRejectsOtherNamesSkipsAndCompletes() {
        val id = openTask("张三\n李四\n王五")
        // Without RECORD_AUDIO the screen shows the permission prompt instead of starting.
        compose.onNodeWithText("需要麦克风权限，请授权").assertExists()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Clicking again after the grant lets the screen see the permission and hide the prompt.
        compose.onNodeWithText("开始校准朗读").performClick()
        waitGone("需要麦克风权限")
        startSession()
        compose.onNodeWithText("暂停").performClick()
        compose.onNodeWithText("继续").performClick()
        say("张三", "张三 已记录发音「张三」")
        say("赵钱孙", "未听清（听到「赵钱孙」），请重念【李四】")
        say("王五", "听到【王五】不像【李四】，请重念；多次未通过可点「跳过」")
        compose.onNodeWithText("跳过").performClick()
        compose.waitFor("已跳过")
        say("王五", "王五 已记录发音「王五」")
        compose.waitFor("已完成")
        compose.onNodeWithText("暂停").assertDoesNotExist()
        // The skipped 李四 has no variant, so the counts are [1, 0, 1].
        assertEquals(listOf(1, 0, 1), variantCounts(id))
        // A skipped candidate is not counted as uncalibrated.
        assertEquals(0, runBlocking { repo.uncalibratedCount(id) })
        assertEquals(listOf("张三", "王五"), runBlocking { repo.variantsForTask(id) }.values.flatten().sorted())
    }

    /**
     * A near reading for one candidate stores the profile "S1=1". A second near reading for
     * another candidate makes the screen report the zh↔z rule, and the profile becomes "S1=2".
     */
    @Test fun nearReadingsLearnTheAccentOffsetAndReportItOnceActive() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val id = openTask("张三\n周平")
        startSession()
        say("葬三", "张三 已记录发音「葬三」")
        compose.waitUntil(5000) { runBlocking { repo.accentProfileJson(id) } == "S1=1" }
        say("邹平", "检测到口音规律并已容错：zh↔z")
        compose.waitUntil(5000) { runBlocking { repo.accentProfileJson(id) } == "S1=2" }
    }

    /**
     * Covers three ways a session ends: the stop button, moving the activity to the background,
     * and back navigation. It also checks that clearing calibration resets the stored accent
     * profile.
     */
    @Test fun stopBackgroundAndBackEndTheSessionAndClearingForgetsTheAccent() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val id = openTask("张三\n周平")
        startSession()
        say("葬三", "张三 已记录发音「葬三」")
        compose.onNodeWithText("停止").performClick()
        // After stopping, one candidate remains, and the screen offers to continue rather than
        // restart.
        compose.waitFor("继续校准剩余 1 人")
        compose.onNodeWithText("清除校准").performClick()
        compose.waitFor("已清除全部校准数据")
        compose.onNodeWithText("开始校准朗读").performClick()
        say("葬三", "张三 已记录发音「葬三」")
        compose.waitUntil(5000) { runBlocking { repo.accentProfileJson(id) } != null }
        // After the clear, the profile starts again at "S1=1" instead of carrying over the earlier
        // value.
        assertEquals("S1=1", runBlocking { repo.accentProfileJson(id) })
        // Dropping to CREATED and back to RESUMED simulates going to the background; afterwards
        // the session must be inactive.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitFor("继续校准剩余 1 人")
        compose.onNodeWithText("暂停").assertDoesNotExist()
        compose.onNodeWithText("继续校准剩余 1 人").performClick()
        compose.waitFor("暂停")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitFor("选票进度")
        // The key "prerecord_$id" must match the one the screen uses, so this provider returns the
        // same ViewModel instance.
        assertEquals(false, ViewModelProvider(compose.activity)["prerecord_$id", PrerecordViewModel::class.java].guidedActive.value)
    }
}
