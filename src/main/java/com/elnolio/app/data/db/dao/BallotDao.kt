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

    @Query("SELECT COUNT(*) FROM ballots WHERE taskId = :taskId AND status = 'CONFIRMED'")
    fun observeConfirmedCount(taskId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM ballots WHERE taskId = :taskId AND status = 'CONFIRMED'")
    suspend fun confirmedCount(taskId: Long): Int

    /**
     * Only confirmed ballots count. Each item counts for the candidate it finally holds
     * (correctedCandidateId, else candidateId); the inner join on candidates drops write-ins
     * (candidateId 0, or a correctedName without a correctedCandidateId). Candidates with no votes
     * get no row.
     */
    @Query(
        "SELECT r.candidateId, r.seq, r.formalName, COUNT(*) AS votes " +
            "FROM ballot_items i " +
            "JOIN ballots b ON i.ballotId = b.ballotId " +
            "JOIN candidates r ON COALESCE(i.correctedCandidateId, i.candidateId) = r.candidateId " +
            "WHERE b.taskId = :taskId AND b.status = 'CONFIRMED' " +
            "AND (i.correctedName IS NULL OR i.correctedCandidateId IS NOT NULL) " +
            "GROUP BY r.candidateId " +
            "ORDER BY r.seq"
    )
    suspend fun getVoteStats(taskId: Long): List<CandidateVotes>

    /** 另写候选人的得票统计，按票数降序。 */
    @Query(
        "SELECT COALESCE(i.correctedName, i.speakTextMatched) AS name, COUNT(*) AS votes " +
            "FROM ballot_items i JOIN ballots b ON i.ballotId = b.ballotId " +
            "WHERE b.taskId = :taskId AND b.status = 'CONFIRMED' AND i.correctedCandidateId IS NULL " +
            "AND (i.correctedName IS NOT NULL OR i.candidateId = 0) " +
            "GROUP BY name " +
            "ORDER BY votes DESC, name ASC"
    )
    /**
     * Write-ins are items with no correctedCandidateId that hold a correctedName, or whose
     * candidateId is 0 (a learned write-in, named by speakTextMatched). Equal counts are ordered
     * by name.
     */
    suspend fun getWriteInStats(taskId: Long): List<WriteInVotes>

    /** 只清除本任务的选票明细，保留选票本身。 */
    @Query("DELETE FROM ballot_items WHERE ballotId IN (SELECT ballotId FROM ballots WHERE taskId = :taskId)")
    suspend fun deleteItemsByTask(taskId: Long)

    @Query("DELETE FROM ballots WHERE taskId = :taskId")
    suspend fun deleteByTask(taskId: Long)
}
