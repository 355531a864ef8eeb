/*
 * Validates each ballot, gives it the single highest-priority reason, and returns reports sorted
 * by that reason's position in SuspectReason.
 */
package com.elnolio.app.review

import com.elnolio.app.data.model.Ballot
import com.elnolio.app.data.model.BallotItem

/**
 * 差异定位：为每张票给出可疑原因及条目统计，并按可疑原因排序，
 * 最可疑的票排在最前。
 */
object DiffLocator {

    data class BallotReport(
        val ballot: Ballot,
        val reason: SuspectReason,
        val itemCount: Int,
        val expectedCount: Int,
        val redCount: Int,
        val yellowCount: Int,
        val markedCount: Int
    )

    /**
     * Declaration order sets the sort order in locate, so reordering the constants changes which
     * ballots come first.
     */
    enum class SuspectReason {
        /** 条目数量与预期数量不一致 */
        ITEM_COUNT_MISMATCH,

        /** 存在被标记为不一致的条目 */
        HAS_MARKED,

        /** 存在相似度等级为 RED 的条目 */
        HAS_RED,

        /** 存在黄色条目（无红色、无标记条目） */
        HAS_YELLOW,

        /** 通过全部校验 */
        OK
    }

    fun locate(
        ballots: List<Pair<Ballot, List<BallotItem>>>,
        namesPerBallot: Int
    ): List<BallotReport> {
        return ballots.map { (ballot, items) ->
            val v = BallotValidator.validate(items, namesPerBallot)
            // The first match wins: a ballot with a wrong item count and RED items is reported
            // only as ITEM_COUNT_MISMATCH.
            val reason = when {
                !v.itemCountOk -> SuspectReason.ITEM_COUNT_MISMATCH
                v.hasMarked -> SuspectReason.HAS_MARKED
                v.hasRed -> SuspectReason.HAS_RED
                // HAS_YELLOW is reported here although BallotValidator.isSuspect ignores yellow.
                v.yellowCount > 0 -> SuspectReason.HAS_YELLOW
                else -> SuspectReason.OK
            }
            BallotReport(
                ballot = ballot,
                reason = reason,
                itemCount = items.size,
                expectedCount = namesPerBallot,
                redCount = v.redCount,
                yellowCount = v.yellowCount,
                markedCount = v.markedCount
            )
        }.sortedBy { it.reason.ordinal }
    }
}
