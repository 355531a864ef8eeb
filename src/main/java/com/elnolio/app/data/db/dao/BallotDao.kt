package com.elnolio.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.elnolio.app.data.db.entity.BallotEntity
import com.elnolio.app.data.model.BallotWithItems
import com.elnolio.app.data.model.CandidateVotes
import com.elnolio.app.data.model.WriteInVotes
import kotlinx.coroutines.flow.Flow

@Dao
interface BallotDao {

    @Insert
    suspend fun insert(ballot: BallotEntity): Long

    @Update
    suspend fun update(ballot: BallotEntity)

    /**
     * LIMIT 1 returns one ballot even if the same number occurs twice in a task.
     */
    @Query("SELECT * FROM ballots WHERE taskId = :taskId AND ballotNumber = :number LIMIT 1")
    suspend fun getByNumber(taskId: Long, number: String): BallotEntity?

    @Transaction
    @Query("SELECT * FROM ballots WHERE taskId = :taskId ORDER BY createdAt DESC")
    suspend fun getWithItemsByTask(taskId: Long): List<BallotWithItems>

    @Query("SELECT COUNT(*) FROM ballots WHERE taskId = :taskId AND status = 'confirmed'")
    fun observeConfirmedCount(taskId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM ballots WHERE taskId = :taskId AND status = 'confirmed'")
    suspend fun confirmedCount(taskId: Long): Int

    /**
     * Only confirmed ballots count. The inner join on candidates drops write-in items, whose
     * candidateId is NULL. Candidates with no votes get no row.
     */
    @Query(
        "SELECT i.candidateId, r.candidateSeq, r.displayName, COUNT(*) AS count " +
            "FROM ballot_items i " +
            "JOIN ballots b ON i.ballotId = b.ballotId " +
            "JOIN candidates r ON i.candidateId = r.candidateId " +
            "WHERE b.taskId = :taskId AND b.status = 'confirmed' " +
            "GROUP BY i.candidateId " +
            "ORDER BY r.candidateSeq"
    )
    suspend fun getVoteStats(taskId: Long): List<CandidateVotes>

    /** 另写候选人的得票统计，按票数降序。 */
    @Query(
        "SELECT i.writeInName AS name, COUNT(*) AS count " +
            "FROM ballot_items i JOIN ballots b ON i.ballotId = b.ballotId " +
            "WHERE b.taskId = :taskId AND b.status = 'confirmed' AND i.candidateId IS NULL " +
            "GROUP BY i.writeInName " +
            "ORDER BY count DESC, i.writeInName ASC"
    )
    /**
     * Write-ins are items with a NULL candidateId. Equal counts are ordered by name. Items whose
     * writeInName is NULL are grouped into a single row.
     */
    suspend fun getWriteInStats(taskId: Long): List<WriteInVotes>

    /** 只清除本任务的选票明细，保留选票本身。 */
    @Query("DELETE FROM ballot_items WHERE ballotId IN (SELECT ballotId FROM ballots WHERE taskId = :taskId)")
    suspend fun deleteItemsByTask(taskId: Long)

    @Query("DELETE FROM ballots WHERE taskId = :taskId")
    suspend fun deleteByTask(taskId: Long)
}
