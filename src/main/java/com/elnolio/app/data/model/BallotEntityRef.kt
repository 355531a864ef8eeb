/*
 * Holds the same seven ballot fields as Ballot, without its status constants.
 */
package com.elnolio.app.data.model

data class BallotEntityRef(
    val ballotId: Long,
    val taskId: Long,
    val ballotNumber: String,
    val status: String,
    val itemCount: Int,
    val createdAt: Long,
    val confirmedAt: Long?
)
