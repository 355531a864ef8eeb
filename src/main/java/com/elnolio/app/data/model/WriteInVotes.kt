/*
 * Pairs a write-in name string with its vote count, with no id.
 */
package com.elnolio.app.data.model

data class WriteInVotes(
    val name: String,
    val votes: Int
)
