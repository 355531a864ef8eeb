/*
 * Pairs a candidate's id, seq and formalName with its vote count.
 */
package com.elnolio.app.data.model

data class CandidateVotes(
    val candidateId: Long,
    val seq: Int,
    val formalName: String,
    val votes: Int
)
