package com.elnolio.app.data.model

/**
 * One ballot item: the candidate at a given sequence position, plus
 * similarity metadata from the match.
 */
data class BallotItem(
    val itemId: Long,
    val ballotId: Long,
    val seq: Int,
    val candidateId: Long,
    val speakTextMatched: String,
    val similarity: Float,
    val level: String,
    val markedInconsistent: Boolean,
    val correctedCandidateId: Long?,
    val correctedName: String? = null
)
