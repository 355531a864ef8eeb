/*
 * Immutable holder for one candidate, tied to its task through taskId.
 */
package com.elnolio.app.data.model

data class Candidate(
    val candidateId: Long,
    val taskId: Long,
    val seq: Int,
    val formalName: String,
    val speakText: String,
    val distinctionTag: String
)
