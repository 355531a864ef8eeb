/*
 * Immutable task record holding its counts, a createdAt Long and a status String.
 */
package com.elnolio.app.data.model

data class Task(
    val taskId: Long,
    val name: String,
    val candidateCount: Int,
    val ballotTotal: Int,
    val namesPerBallot: Int,
    val createdAt: Long,
    val status: String
) {
    /**
     * The two named status values; a String status can still hold any other text.
     */
    companion object {
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_COMPLETED = "COMPLETED"
    }
}
