/*
 * UI tests of ballot reading on MainActivity under Robolectric. They cover name recognition into
 * items, ballot number rules, manual rulings on RED segments, corrections, deduplication, and how
 * repeated corrections become learned rules or variants. Helpers seed a calibrated task through
 * ServiceLocator, open its reading screen from the task card, start a ballot and speak names.
 * Assertions read the stored ballots and items back from ballotRepo.
 */
package com.elnolio.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.di.ServiceLocator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    /**
     * Same pattern as the other UI tests: the compose rule runs inside the reset rule.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Reset runs first, so each test starts with no tasks before the activity launches.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ -> resetApp(); base }.around(compose)

    /** A task whose roster 张三/李四/王五 each has a pronunciation variant; returns its id and the ids by name. */
    private fun calibratedTask(name: String = "换届选举", perBallot: Int = 2) = runBlocking {
        val id = ServiceLocator.taskRepo.create(name, 3, 10, perBallot)
        ServiceLocator.candidateRepo.importBatch(id, "张三\n李四\n王五")
        val roster = ServiceLocator.candidateRepo.getByTask(id)
        roster.forEach { ServiceLocator.candidateRepo.addVariant(it.candidateId, it.speakText) }
        // The roster names here are unique, so associate loses no entries.
        id to roster.associate { it.formalName to it.candidateId }
    }


    /**
     * Clicks the single node whose text matches exactly.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The RED dialog's body scrolls on the small default screen. */
    private fun clickInDialog(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches the editable field by its label text.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Several task cards can be on screen, so the "打开" button is chosen inside the card that
     * contains the task name.
     */
    private fun openReading(task: String) {
        compose.waitFor(task)
        compose.onNode(hasText("打开") and hasAnyAncestor(hasText(task, substring = true))).performClick()
        click("读票")
        compose.waitFor("$task · 读票")
    }

    /** Starts ballot [number] with a silent microphone. */
    private fun start(number: String) {
        speak()
        type("选票编号", number)
        click("开始读票")
    }

    /** Speaks [name] and waits until it is item [seq]: the model drops a segment that comes while one is decoded. */
    private fun say(name: String, seq: Int) {
        speak(name)
        compose.waitFor("第 $seq 个姓名")
    }

    /**
     * Opens the review step, then confirms the ballot.
     */
    private fun confirmItems() {
        click("核对本张")
        click("确认本张")
    }

    private fun ballots(task: Long) = runBlocking { ServiceLocator.ballotRepo.getBallotsWithItems(task) }

    /**
     * single throws unless exactly one confirmed ballot has that number.
     */
    private fun confirmed(task: Long, number: String): List<BallotItem> =
        ballots(task).single { it.first.ballotNumber == number && it.first.status == "CONFIRMED" }.second

    /**
     * perBallot is 2, so two names fill the ballot. Marking inconsistency right after the second
     * name sets it on that item only, giving [false, true].
     */
    @Test fun readsTwoNamesOfACalibratedRosterAndConfirms() {
        val (task, ids) = calibratedTask()
        openReading("换届选举")
        start("1")
        say("张三", 1)
        // Pausing and resuming must not lose or duplicate items.
        click("暂停")
        click("继续")
        say("李四", 2)
        compose.waitFor("本张已满")
        click("标记不一致：显示与选票不符")
        confirmItems()
        // Progress counts confirmed ballots against the task's total.
        compose.waitFor("1 / 10")
        val items = confirmed(task, "1")
        assertEquals(listOf(ids["张三"], ids["李四"]), items.map { it.candidateId })
        assertEquals(listOf("GREEN", "GREEN"), items.map { it.level })
        assertEquals(listOf(false, true), items.map { it.markedInconsistent })
    }

    /**
     * Ballot "1" is confirmed in the first task before the second task is read, to show that
     * numbers are checked per task.
     */
    @Test fun numberIsDigitsOnlyAndBlankUncalibratedAndConfirmedNumbersAreRefused() {
        val (first, _) = calibratedTask("第一届")
        runBlocking {
            val draft = ServiceLocator.ballotRepo.findOrCreateDraft(first, "1")
            ServiceLocator.ballotRepo.confirmBallot(first, draft.ballotId, "1", emptyList(), 2)
        }
        val second = runBlocking { ServiceLocator.taskRepo.create("第二届", 1, 10, 2) }
        runBlocking { ServiceLocator.candidateRepo.importBatch(second, "赵六") }
        openReading("第二届")
        // With an empty number field, the start button shows a prompt instead of starting.
        click("开始读票")
        compose.waitFor("请输入选票编号")
        // Typing "a1" keeps only the digits, so the field shows "1".
        start("a1")
        compose.onNode(hasSetTextAction() and hasText("选票编号")).assert(hasText("1"))
        // The single candidate has no variant, so reading is refused until it is calibrated or
        // skipped.
        compose.waitFor("还有 1 人未完成校准朗读")
        // Marking the candidate as skipped is enough to allow reading.
        runBlocking { ServiceLocator.candidateRepo.setSkipped(ServiceLocator.candidateRepo.getByTask(second).single().candidateId, true) }
        click("开始读票")
        // number 1 of the first task does not take number 1 of this one
        compose.waitFor("第 1 号选票")
        // Starting reading creates a DRAFT ballot for number 1 in this task.
        assertEquals("DRAFT", ballots(second).single().first.status)

        // Back to the task list so the first task can be opened.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openReading("第一届")
        start("1")
        // Number 1 is already confirmed in the first task, so it is refused there.
        compose.waitFor("该编号已被确认过，不可重复")
        click("清空选票，重新统计")
        click("确认清空")
        compose.waitFor("已清空 1 张选票")
        // Clearing removes the confirmed ballot entirely.
        assertEquals(0, ballots(first).size)
    }

    /**
     * One name per ballot. An unrecognised segment waits for a ruling, its audio is replayed
     * through AudioTrack, an empty write-in is refused, and a named write-in is stored with its
     * correction rule.
     */
    @Test fun aRedSegmentWaitsIsReplayedAndIsResolvedAsAWriteIn() {
        val (task, _) = calibratedTask(perBallot = 1)
        val played = mutableListOf<Short>()
        // Every 16-bit little-endian sample written to any AudioTrack is collected.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { while (it.hasRemaining()) played += it.get() }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        openReading("换届选举")
        start("1")
        speak("赵钱孙")
        compose.waitFor("请人工裁决")
        clickInDialog("重听")
        // The listener is removed once the replay has run, so later sounds are not collected.
        ShadowAudioTrack.removeAudioDataListener(listener)
        // The set difference is empty only if every value mapped from the spoken characters
        // appears among the played samples.
        assertTrue(("赵钱孙".map { (it.code - 0x4E00 + 1024).toShort() } - played.toSet()).isEmpty())
        // With an empty write-in name the dialog stays open.
        clickInDialog("记为另选他人「」")
        compose.onNodeWithText("请人工裁决", substring = true).assertExists()
        type("名单外姓名", "赵谦孙")
        clickInDialog("记为另选他人「赵谦孙」")
        compose.waitFor("本张已满")
        confirmItems()
        compose.waitFor("1 / 10")
        val item = confirmed(task, "1").single()
        // A manual write-in is stored on candidate 0, with the typed name in correctedName and
        // level YELLOW.
        assertEquals(listOf(0L, "赵谦孙", "YELLOW"), listOf(item.candidateId, item.correctedName, item.level))
        val rule = runBlocking { ServiceLocator.db.correctionRuleDao().getByKey(task, "赵钱孙") }!!
        // The rule is keyed by the heard text. A write-in has no target candidate, one hit, and
        // ballot "1" as the last ballot.
        assertEquals(listOf("赵谦孙", null, 1, "1"), listOf(rule.correctedName, rule.targetCandidateId, rule.hitCount, rule.lastBallotNumber))
    }

    /**
     * Ballot 1 takes three names. Segment 1 is ignored, segment 2 is given to 李四, segment 3 is
     * kept as 张三 unchanged, and 王五 is read normally. The last part discards ballot 2.
     */
    @Test fun aRedSegmentCanBeDiscardedGivenToAnotherCandidateOrKeptAndABallotDiscarded() {
        val (task, ids) = calibratedTask(perBallot = 3)
        openReading("换届选举")
        start("1")
        speak("赵钱孙")
        compose.waitFor("请人工裁决")
        click("忽略本段")
        compose.waitFor("已忽略「赵钱孙」")
        speak("赵钱孙")
        compose.waitFor("请人工裁决")
        // Giving the segment to 李四 keeps the recognised 张三 as candidateId and stores 李四 as
        // correctedCandidateId with level YELLOW.
        clickInDialog("李四")
        compose.waitFor("第 1 个姓名")
        speak("赵钱孙")
        compose.waitFor("请人工裁决")
        // Keeping the suggested candidate stores no correction, and the item keeps level RED.
        click("保留【张三】")
        compose.waitFor("第 2 个姓名")
        say("王五", 3)
        click("核对本张")
        // Clicking the third item in the review list toggles its inconsistency mark, which gives
        // [false, false, true].
        click("3. 王五")
        click("返回读票")
        confirmItems()
        compose.waitFor("1 / 10")
        val items = confirmed(task, "1")
        assertEquals(listOf(ids["张三"], ids["张三"], ids["王五"]), items.map { it.candidateId })
        assertEquals(listOf(ids["李四"], null, null), items.map { it.correctedCandidateId })
        assertEquals(listOf("YELLOW", "RED", "GREEN"), items.map { it.level })
        assertEquals(listOf(false, false, true), items.map { it.markedInconsistent })

        start("2")
        say("张三", 1)
        click("核对本张")
        // Discarding keeps the ballot row as a DRAFT with its items removed, as the final
        // assertion shows.
        click("整张作废")
        compose.waitFor("本张已作废")
        assertEquals(listOf("DRAFT" to 0), ballots(task).filter { it.first.ballotNumber == "2" }.map { it.first.status to it.second.size })
    }

    /**
     * Corrections made from the review list keep the recognised candidateId and record either a
     * candidate or a write-in name; both are stored at level YELLOW.
     */
    @Test fun itemsAreCorrectedToAnotherCandidateAndToAWriteIn() {
        val (task, ids) = calibratedTask()
        openReading("换届选举")
        start("1")
        say("张三", 1)
        say("李四", 2)
        click("核对本张")
        // The first "改" belongs to item 1 and index [1] below to item 2.
        compose.onAllNodes(hasText("改")).onFirst().performClick()
        click("王五")
        compose.waitFor("1. 王五")
        compose.onAllNodes(hasText("改"))[1].performClick()
        type("名单外姓名", "钱七")
        click("记为另选他人「钱七」")
        compose.waitFor("2. 钱七")
        click("确认本张")
        compose.waitFor("1 / 10")
        val items = confirmed(task, "1")
        assertEquals(listOf(ids["张三"], ids["李四"]), items.map { it.candidateId })
        assertEquals(listOf(ids["王五"] to null, null to "钱七"), items.map { it.correctedCandidateId to it.correctedName })
        assertEquals(listOf("YELLOW", "YELLOW"), items.map { it.level })
    }

    /**
     * Reading 张三 twice fills both slots. Review flags the duplicate, and deduplicating keeps one
     * item, so itemCount becomes 1.
     */
    @Test fun aNameReadTwiceIsDeduplicatedOnConfirm() {
        val (task, ids) = calibratedTask()
        openReading("换届选举")
        start("1")
        say("张三", 1)
        say("张三", 2)
        click("核对本张")
        compose.waitFor("同票同名：张三×2")
        click("去重并确认")
        compose.waitFor("1 / 10")
        assertEquals(listOf(ids["张三"]), confirmed(task, "1").map { it.candidateId })
        assertEquals(1, ballots(task).single().first.itemCount)
    }

    /**
     * The same write-in correction on ballots 1 to 3 raises hitCount to 3 and marks the rule
     * learned. On ballot 4 the heard text is then recorded directly without a ruling.
     */
    @Test fun aWriteInCorrectedOnThreeBallotsIsThenRecordedDirectly() {
        val (task, _) = calibratedTask(perBallot = 1)
        openReading("换届选举")
        for (n in 1..3) {
            start("$n")
            speak("赵钱孙")
            compose.waitFor("请人工裁决")
            type("名单外姓名", "赵谦孙")
            clickInDialog("记为另选他人「赵谦孙」")
            compose.waitFor("本张已满")
            confirmItems()
            compose.waitFor("$n / 10")
        }
        val rule = runBlocking { ServiceLocator.db.correctionRuleDao().getByKey(task, "赵钱孙") }!!
        assertEquals(listOf(3, true), listOf(rule.hitCount, rule.learned))
        start("4")
        speak("赵钱孙")
        compose.waitFor("按历史修正记录为【赵谦孙】")
        confirmItems()
        compose.waitFor("4 / 10")
        val item = confirmed(task, "4").single()
        // a learned write-in is not a manual correction: it is named by speakTextMatched on candidate 0
        assertEquals(listOf(0L, "赵谦孙", null, "GREEN"), listOf(item.candidateId, item.speakTextMatched, item.correctedName, item.level))
        // Write-in statistics count the three manual write-ins and the learned one: 4 votes.
        assertEquals(listOf("赵谦孙" to 4), runBlocking { ServiceLocator.ballotRepo.getWriteInStats(task) }.map { it.name to it.votes })
    }

    /**
     * recordCorrection returns whether the rule became learned. The calls for ballots "1", "1",
     * "2", "3" give false, false, false, true: the repeat on ballot 1 counts once, so the third
     * distinct ballot triggers learning. After that, the heard text 黄五 is stored as a variant of
     * 王五.
     */
    @Test fun aCandidateCorrectionCountsOncePerBallotAndIsLearnedAsAVariant() = runBlocking {
        val (task, ids) = calibratedTask()
        val learned = listOf("1", "1", "2", "3").map {
            ServiceLocator.ballotRepo.recordCorrection(task, it, "黄五", "王五", ids["王五"])
        }
        assertEquals(listOf(false, false, false, true), learned)
        assertEquals(setOf("王五", "黄五"), ServiceLocator.candidateRepo.variantsForTask(task)[ids["王五"]]!!.toSet())
    }
}
