package com.elnolio.app.data.model

/**
 * A ballot record belonging to a task.
 */
data class Ballot(
    val ballotId: Long,
    val taskId: Long,
    val ballotNumber: String,
    val status: String,        // "DRAFT" | "CONFIRMED"
    val itemCount: Int,
    val createdAt: Long,
    val confirmedAt: Long?
) {
    companion object {
        /**
         * Only these two strings are expected in status; compare through these constants, not
         * literals.
         */
        const val STATUS_DRAFT = "DRAFT"
        const val STATUS_CONFIRMED = "CONFIRMED"
    }
}
