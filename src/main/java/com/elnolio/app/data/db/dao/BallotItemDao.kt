/*
 * Writes, edits and deletes ballot items row by row. Reads return one ballot's items.
 */
package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elnolio.app.data.db.entity.BallotItemEntity

@Dao
interface BallotItemDao {

    /**
     * The default ABORT strategy fails the call on any key clash. Room runs a list insert in one
     * transaction, so a failed batch leaves no partial rows.
     */
    @Insert
    suspend fun insertAll(items: List<BallotItemEntity>)

    /**
     * Rows come back in seq order, not insertion order.
     */
    @Query("SELECT * FROM ballot_items WHERE ballotId = :ballotId ORDER BY seq ASC")
    suspend fun getByBallot(ballotId: Long): List<BallotItemEntity>

    @Update
    suspend fun update(item: BallotItemEntity)

    /**
     * Deletes by itemId alone, and an unknown id deletes nothing.
     */
    @Query("DELETE FROM ballot_items WHERE itemId = :itemId")
    suspend fun delete(itemId: Long)
}
