/*
 * Room query result that pairs one embedded ballot with every BallotItemEntity row whose ballotId
 * matches the ballot's ballotId.
 */
package com.elnolio.app.data.model

import androidx.room.Embedded
import androidx.room.Relation
import com.elnolio.app.data.db.entity.BallotItemEntity

data class BallotWithItems(
    @Embedded val ballot: BallotEntityRef,
    @Relation(parentColumn = "ballotId", entityColumn = "ballotId", entity = BallotItemEntity::class)
    val items: List<BallotItemEntityRef>
)
