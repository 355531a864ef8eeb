/*
 * Mirrors BallotItem's ten fields one for one; only correctedName has a default, null, so callers
 * may omit it.
 */
package com.elnolio.app.data.model

data class BallotItemEntityRef(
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
