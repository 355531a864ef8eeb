/*
 * Splits ballots, in the given order, into fixed-size batches and validates each ballot, summing
 * item, RED and marked counts per batch and collecting suspect ballot numbers.
 */
package com.elnolio.app.review

import com.elnolio.app.data.model.Ballot
import com.elnolio.app.data.model.BallotItem

/**
 * 分批检查：把已识别票按批大小切分，统计每批的条目总数、标红条目数、标记条目数、
 * 可疑票号，以及该批首尾票号范围。
 */
object BatchChecker {

    data class BatchSummary(
        val batchIndex: Int,
        val fromNumber: String,
        val toNumber: String,
        val ballotCount: Int,
        val totalItems: Int,
        val redCount: Int,
        val markedCount: Int,
        val suspectBallots: List<String>
    ) {
        val isConsistent: Boolean get() = suspectBallots.isEmpty()
    }

    fun summarizeBatches(
        ballots: List<Pair<Ballot, List<BallotItem>>>,
        namesPerBallot: Int,
        batchSize: Int
    ): List<BatchSummary> {
        // A batchSize of zero or below becomes 1, as chunked rejects non-positive sizes.
        val size = batchSize.coerceAtLeast(1)
        // Example: 10 ballots at size 4 give batches of 4, 4 and 2; no chunk is empty, so first()
        // and last() below always have a ballot.
        val chunks = ballots.chunked(size)
        return chunks.mapIndexed { idx, batch ->
            var items = 0
            var red = 0
            var marked = 0
            val suspects = mutableListOf<String>()
            for ((ballot, list) in batch) {
                // Counts the items present, not namesPerBallot.
                items += list.size
                val v = BallotValidator.validate(list, namesPerBallot)
                if (v.isSuspect()) suspects += ballot.ballotNumber
                red += v.redCount
                marked += v.markedCount
            }
            BatchSummary(
                batchIndex = idx + 1,
                fromNumber = batch.first().first.ballotNumber,
                toNumber = batch.last().first.ballotNumber,
                ballotCount = batch.size,
                totalItems = items,
                redCount = red,
                markedCount = marked,
                suspectBallots = suspects
            )
        }
    }
}
