package com.elnolio.app.data.model

/**
 * Pairs one ballot with its item list, which may be empty.
 */
data class BallotWithItems(
    val ballot: BallotEntityRef,
    val items: List<BallotItemEntityRef>
)
