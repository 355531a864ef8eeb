/*
 * Keeps the ballots of a counting task in the Room database. A ballot number first gets a DRAFT
 * row from findOrCreateDraft, then confirmBallot replaces that ballot's items and marks it
 * CONFIRMED in a single transaction. Later per-item edits rewrite one item row at a time.
 * recordCorrection keeps a separate per-task rule that counts how many different ballots corrected
 * a recognized text to the same target, and hands the text to the candidate repository once the
 * rule becomes learned. clearBallots removes a task's ballots, items and rules together, while the
 * statistics calls only read through the DAOs.
 */
package com.elnolio.app.data.repository

import androidx.room.withTransaction

import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.data.db.entity.BallotEntity
import com.elnolio.app.data.db.entity.BallotItemEntity
import com.elnolio.app.data.db.entity.CorrectionRuleEntity
import com.elnolio.app.data.model.Ballot
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.data.model.CandidateVotes
import com.elnolio.app.data.model.WriteInVotes

import kotlinx.coroutines.flow.Flow

class BallotRepository(
    private val db: AppDatabase,
    private val candidateRepo: CandidateRepository
) {
    /** 这个票号在任务里是否已经“录入成功”（confirm 过 → CONFIRMED） */
    suspend fun isNumberTaken(taskId: Long, number: String): Boolean {
        val existing = db.ballotDao().getByNumber(taskId, number)
        // A missing row or a DRAFT row both return false, so a number whose ballot was started but
        // not confirmed can still be entered.
        return existing?.status == Ballot.STATUS_CONFIRMED
    }

    /** 取该票号对应的 DRAFT；没有就新建一条空 DRAFT。绝不 upsert —— confirmed 票不会被改 */
    suspend fun findOrCreateDraft(taskId: Long, number: String): Ballot {
        val existing = db.ballotDao().getByNumber(taskId, number)
        // Only a DRAFT is reused; if the row for this number is CONFIRMED, a fresh draft row is
        // inserted and the confirmed row is left as it is.
        if (existing != null && existing.status == Ballot.STATUS_DRAFT) {
            return existing.toModel()
        }
        val id = db.ballotDao().insert(
            BallotEntity(
                taskId = taskId,
                ballotNumber = number,
                status = Ballot.STATUS_DRAFT,
                itemCount = 0,
                createdAt = System.currentTimeMillis()
            )
        )
        // The model takes its id from the insert result rather than reading the row back.
        return Ballot(
            ballotId = id,
            taskId = taskId,
            ballotNumber = number,
            status = Ballot.STATUS_DRAFT,
            itemCount = 0,
            createdAt = System.currentTimeMillis(),
            confirmedAt = null
        )
    }

    suspend fun confirmBallot(
        taskId: Long,
        ballotId: Long,
        ballotNumber: String,
        items: List<BallotItem>,
        namesPerBallot: Int
    ) {
        // Deletion, insertion and the status update share one transaction, so a failure part way
        // leaves the ballot's old items and status unchanged.
        db.withTransaction {
            // 先删旧的同票 items，再落新的 —— 保证幂等
            db.ballotItemDao().getByBallot(ballotId).forEach {
                db.ballotItemDao().delete(it.itemId)
            }
            // toEntity passes no itemId, so every inserted row takes the entity's default id.
            db.ballotItemDao().insertAll(items.map { it.toEntity(ballotId) })
            // Both branches of itemCount yield items.size; for example, 5 names per ballot with 4
            // items stores 4. createdAt is kept from the row found by task and number, and falls
            // back to the current time if no row is found.
            db.ballotDao().update(
                BallotEntity(
                    ballotId = ballotId,
                    taskId = taskId,
                    ballotNumber = ballotNumber,
                    status = Ballot.STATUS_CONFIRMED,
                    itemCount = if (items.size == namesPerBallot) namesPerBallot else items.size,
                    createdAt = db.ballotDao().getByNumber(taskId, ballotNumber)?.createdAt ?: System.currentTimeMillis(),
                    confirmedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Only the item row is removed; the parent ballot's itemCount is not changed here.
     */
    suspend fun deleteItem(item: BallotItemEntity) {
        db.ballotItemDao().delete(item.itemId)
    }

    /**
     * Room re-emits this flow when the underlying table changes, so collectors see the count
     * update after confirms and clears.
     */
    fun observeConfirmedCount(taskId: Long): Flow<Int> = db.ballotDao().observeConfirmedCount(taskId)

    suspend fun confirmedCount(taskId: Long): Int = db.ballotDao().confirmedCount(taskId)

    /**
     * Each ballot is paired with its items in the order the DAO returns them.
     */
    suspend fun getBallotsWithItems(taskId: Long): List<Pair<Ballot, List<BallotItem>>> =
        db.ballotDao().getWithItemsByTask(taskId).map { bwi ->
            Ballot(
                ballotId = bwi.ballot.ballotId,
                taskId = bwi.ballot.taskId,
                ballotNumber = bwi.ballot.ballotNumber,
                status = bwi.ballot.status,
                itemCount = bwi.ballot.itemCount,
                createdAt = bwi.ballot.createdAt,
                confirmedAt = bwi.ballot.confirmedAt
            ) to bwi.items.map { ref ->
                BallotItem(
                    itemId = ref.itemId,
                    ballotId = ref.ballotId,
                    seq = ref.seq,
                    candidateId = ref.candidateId,
                    speakTextMatched = ref.speakTextMatched,
                    similarity = ref.similarity,
                    level = ref.level,
                    markedInconsistent = ref.markedInconsistent,
                    correctedCandidateId = ref.correctedCandidateId,
                    correctedName = ref.correctedName
                )
            }
        }

    /**
     * 清空本任务已录票数据。只删这个任务的票/票项/学习规则；候选人库与模板不动。
     * 返回清空前的已录票数，供提示。
     */
    suspend fun clearBallots(taskId: Long): Int = db.withTransaction {
        // The count is read inside the same transaction before anything is deleted, so the
        // returned number matches what was removed.
        val confirmed = confirmedCount(taskId)   // 在删除前读出已录票数
        // Items go first so that no item row is left referring to a ballot that no longer exists.
        db.ballotDao().deleteItemsByTask(taskId) // 先删 items
        db.ballotDao().deleteByTask(taskId)
        db.correctionRuleDao().deleteByTask(taskId)
        confirmed
    }

    /** 全部候选人的票数统计。 */
    suspend fun getVoteStats(taskId: Long): List<CandidateVotes> = db.ballotDao().getVoteStats(taskId)

    /** 非库内写入按人名汇总。 */
    suspend fun getWriteInStats(taskId: Long): List<WriteInVotes> = db.ballotDao().getWriteInStats(taskId)

    // === 逐张查阅修正 ===  改的只是票项；学习规则由 recordCorrection 另计。
    // 转投 / 非库内 ⇄ 在库内 共用：同一个 correctedName 字段，correctedCandidateId 决定它就是库内人（非空）还是非库内（空）。

    /** 转投到指定候选人：写入 correctedCandidateId，其余修正字段不变。 */
    suspend fun correctItem(item: BallotItem, newCandidateId: Long) {
        // correctedName is kept as it is, so a previously typed name stays beside the new
        // candidate id.
        db.ballotItemDao().update(item.copyEntity(correctedCandidateId = newCandidateId))
    }

    /** 写入非库内姓名：correctedName 写姓名、清除 correctedCandidateId，标记不变。 */
    suspend fun correctItemWriteIn(item: BallotItem, name: String) {
        // A null correctedCandidateId is what marks correctedName as a write-in.
        db.ballotItemDao().update(item.copyEntity(correctedName = name, correctedCandidateId = null))
    }

    /** 切换该格的“标记不一致”。 */
    suspend fun toggleMark(item: BallotItem, marked: Boolean) {
        db.ballotItemDao().update(item.copyEntity(markedInconsistent = marked))
    }

    /**
     * 渐进学习：记录一次“录音文本 → 最终目标”的修正，upsert 规则。
     *
     * 目标统一表示为（correctedName, targetCandidateId?）：
     *  - 转投库内候选人：correctedName=该人名，targetCandidateId=其 id
     *  - 非库内 ⇄ 在库内：targetCandidateId 置空，correctedName=该 typed 姓名
     *
     * 同一张票 + 同一目标恒不增加 hitCount（幂等）；hitCount 达 [LEARN_THRESHOLD] 后置 learned 并
     * 自动回填读音变体。仅当目标是库内人时才回填变体（否则无候选人可挂）。返回本次是否新升 learned。
     */
    suspend fun recordCorrection(
        taskId: Long,
        ballotNumber: String?,
        recognizedText: String,
        targetName: String,
        targetCandidateId: Long?
    ): Boolean {
        // Trimming makes texts that differ only in surrounding spaces share one rule key.
        val text = recognizedText.trim()
        // Blank input returns false without reading or writing the database.
        if (text.isEmpty() || targetName.isBlank()) return false
        val now = System.currentTimeMillis()
        val existing = db.correctionRuleDao().getByKey(taskId, text)
        // Both the name and the candidate id must match; the same name with a different id, or
        // with null instead of an id, counts as a new target.
        val sameTarget = existing != null &&
            existing.correctedName == targetName && existing.targetCandidateId == targetCandidateId
        // A null ballot number is compared as the empty string, which is how it is stored below.
        val sameTicket = sameTarget && existing!!.lastBallotNumber == ballotNumber.orEmpty()
        // With a threshold of 3: ballot A gives 1, A again stays at 1, ballot B gives 2, and
        // ballot C gives 3, which makes the rule learned. Changing the target on any ballot resets
        // the count to 1.
        val hit = when {
            sameTarget && !sameTicket -> existing!!.hitCount + 1  // 另一张票的同类修正：+1
            sameTarget -> existing!!.hitCount                     // 同一张票：幂等，不增加
            else -> 1                                             // 新文本 / 换目标：重新计 1
        }
        val wasLearned = existing?.learned == true
        // learned never reverts. A rule that was learned and is then redirected keeps learned=true
        // with its count back at 1.
        val nowLearned = wasLearned || hit >= LEARN_THRESHOLD

        // Passing the existing ruleId makes the upsert overwrite that rule; a new text passes 0
        // instead.
        db.correctionRuleDao().upsert(
            CorrectionRuleEntity(
                ruleId = existing?.ruleId ?: 0L,
                taskId = taskId,
                recognizedText = text,
                correctedName = targetName,
                targetCandidateId = targetCandidateId,
                hitCount = hit,
                learned = nowLearned,
                lastBallotNumber = ballotNumber.orEmpty(),
                updatedAt = now
            )
        )
        // This is true only on the call that crosses the threshold, so the variant below is added
        // at most once per rule.
        val newlyLearned = nowLearned && !wasLearned
        // 仅库内目标才能挂读音变体；刚学成且是库内人 → 把该文本记为该人的 ASR 变体
        if (newlyLearned && targetCandidateId != null) {
            // Write-in targets have no candidate to attach the text to; those rules are used
            // through learnedWriteIns instead.
            candidateRepo.addVariant(targetCandidateId, text)
        }
        return newlyLearned
    }

    /** 已学成的非库内规则：recognizedText → typedName。 */
    suspend fun learnedWriteIns(taskId: Long): Map<String, String> =
        db.correctionRuleDao().getByTask(taskId)
            .filter { it.learned && it.targetCandidateId == null }
            .associate { it.recognizedText to it.correctedName }

    /** 拷贝一条 item 实体，只替换指定的修正字段（其余保持）；id/ballotId/seq/来源匹配度原样保留。 */
    private fun BallotItem.copyEntity(
        correctedCandidateId: Long? = this.correctedCandidateId,
        markedInconsistent: Boolean = this.markedInconsistent,
        correctedName: String? = this.correctedName
    ) = BallotItemEntity(
        itemId = itemId, ballotId = ballotId, seq = seq, candidateId = candidateId,
        speakTextMatched = speakTextMatched, similarity = similarity, level = level,
        markedInconsistent = markedInconsistent,
        correctedCandidateId = correctedCandidateId, correctedName = correctedName
    )

    /**
     * LEARN_THRESHOLD counts distinct ballots, because repeat corrections on the same ballot do
     * not raise hitCount.
     */
    companion object {
        /** 渐进学习阈值：同一录音文本指向同一目标累计达此票数后，置为已学成。 */
        const val LEARN_THRESHOLD = 3
    }

    /**
     * itemId is omitted on purpose, because confirmBallot always inserts these as new rows.
     */
    private fun BallotItem.toEntity(ballotId: Long) = BallotItemEntity(
        ballotId = ballotId,
        seq = seq,
        candidateId = candidateId,
        speakTextMatched = speakTextMatched,
        similarity = similarity,
        level = level,
        markedInconsistent = markedInconsistent,
        correctedCandidateId = correctedCandidateId,
        correctedName = correctedName
    )

    /**
     * Used by findOrCreateDraft to return an existing draft unchanged.
     */
    private fun BallotEntity.toModel() = Ballot(
        ballotId = ballotId,
        taskId = taskId,
        ballotNumber = ballotNumber,
        status = status,
        itemCount = itemCount,
        createdAt = createdAt,
        confirmedAt = confirmedAt
    )

    private fun BallotItemEntity.toModel() = BallotItem(
        itemId = itemId,
        ballotId = ballotId,
        seq = seq,
        candidateId = candidateId,
        speakTextMatched = speakTextMatched,
        similarity = similarity,
        level = level,
        markedInconsistent = markedInconsistent,
        correctedCandidateId = correctedCandidateId,
        correctedName = correctedName
    )
}
