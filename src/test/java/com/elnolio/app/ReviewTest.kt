/*
 * Plain JUnit tests of the review logic: BallotValidator's per-ballot counts, BatchChecker's
 * grouping of ballots into batches, and DiffLocator's ordering of suspect ballots. All are fed
 * hand-built ballots that each expect 2 items.
 */
package com.elnolio.app

import com.elnolio.app.data.model.Ballot
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.review.BallotValidator
import com.elnolio.app.review.BatchChecker
import com.elnolio.app.review.DiffLocator
import com.elnolio.app.review.DiffLocator.SuspectReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReviewTest {
    private fun item(level: String, marked: Boolean = false) = BallotItem(0, 0, 1, 1, "", 90f, level, marked, null)
    /**
     * Pairs a confirmed ballot numbered n with its items, with the item count field set to
     * items.size.
     */
    private fun ballot(n: String, vararg items: BallotItem) = Ballot(0, 1, n, Ballot.STATUS_CONFIRMED, items.size, 0, 0) to items.toList()

    @Test fun validatorFlagsCountRedAndMarksButNotYellow() {
        assertFalse(BallotValidator.validate(listOf(item("GREEN"), item("YELLOW")), 2).isSuspect())
        assertTrue(BallotValidator.validate(listOf(item("GREEN")), 2).isSuspect())
        // An unknown level counts as red.
        assertTrue(BallotValidator.validate(listOf(item("GREEN"), item("bogus")), 2).hasRed)
        val v = BallotValidator.validate(listOf(item("GREEN", marked = true), item("RED")), 2)
        assertEquals(listOf(1, 1, 0, 1), listOf(v.greenCount, v.redCount, v.yellowCount, v.markedCount))
    }

    @Test fun batchesSplitBySizeAndListSuspects() {
        val ballots = (1..5).map { ballot("$it", item("GREEN"), item(if (it == 4) "RED" else "GREEN")) }
        // The third argument sets the batch size. With 2, five ballots split into 1-2, 3-4 and
        // 5-5, holding 4, 4 and 2 items. Only the batch holding ballot 4's red item is
        // inconsistent. With 0, each ballot becomes its own batch.
        val batches = BatchChecker.summarizeBatches(ballots, 2, 2)
        assertEquals(listOf("1-2", "3-4", "5-5"), batches.map { "${it.fromNumber}-${it.toNumber}" })
        assertEquals(listOf(true, false, true), batches.map { it.isConsistent })
        assertEquals(listOf("4"), batches[1].suspectBallots)
        assertEquals(listOf(4, 4, 2), batches.map { it.totalItems })
        assertEquals(5, BatchChecker.summarizeBatches(ballots, 2, 0).size)
    }

    @Test fun locatorOrdersByTheFirstReason() {
        val reports = DiffLocator.locate(listOf(
            ballot("ok", item("GREEN"), item("GREEN")),
            ballot("yellow", item("GREEN"), item("YELLOW")),
            ballot("red", item("RED"), item("GREEN")),
            ballot("marked", item("RED", marked = true), item("GREEN")),
            ballot("short", item("RED")),
        ), 2)
        // Reasons rank count mismatch first, then mark, then red, then yellow. 'short' and
        // 'marked' both hold a red item, yet each sorts by its higher reason.
        assertEquals(listOf("short", "marked", "red", "yellow", "ok"), reports.map { it.ballot.ballotNumber })
        assertEquals(SuspectReason.ITEM_COUNT_MISMATCH, reports[0].reason)
    }
}
