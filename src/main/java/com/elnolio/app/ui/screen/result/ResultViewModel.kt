/*
 * Loads one task's results when load() is called and exposes each figure as its own state flow:
 * the task, per-candidate and write-in vote lists, their totals, and counts of corrected and
 * inconsistent ballot items. Each call runs in viewModelScope and reads the task and ballot
 * repositories one after another, and loading turns false only after every value is set.
 */
package com.elnolio.app.ui.screen.result

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.app.data.model.CandidateVotes
import com.elnolio.app.data.model.Task
import com.elnolio.app.data.model.WriteInVotes
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ResultViewModel(private val taskId: Long) : ViewModel() {
    private val taskRepo = ServiceLocator.taskRepo
    private val ballotRepo = ServiceLocator.ballotRepo

    val task = MutableStateFlow<Task?>(null)
    val stats = MutableStateFlow<List<CandidateVotes>>(emptyList())
    val writeIns = MutableStateFlow<List<WriteInVotes>>(emptyList())
    val loading = MutableStateFlow(true)
    val totalVotes = MutableStateFlow(0)
    val writeInTotal = MutableStateFlow(0)
    val correctedCount = MutableStateFlow(0)
    val markedCount = MutableStateFlow(0)

    fun load() {
        viewModelScope.launch {
            loading.value = true
            // If no task matches taskId, the coroutine returns here, so nothing else updates and
            // loading keeps its true value.
            val t = taskRepo.getById(taskId) ?: return@launch
            task.value = t
            stats.value = ballotRepo.getVoteStats(taskId)
            writeIns.value = ballotRepo.getWriteInStats(taskId)
            // Write-ins are summed separately, so with candidate votes of 3 and 5 totalVotes is 8
            // whatever writeInTotal holds.
            totalVotes.value = stats.value.sumOf { it.votes }
            writeInTotal.value = writeIns.value.sumOf { it.votes }

            // Correction & anomaly stats
            val allBallots = ballotRepo.getBallotsWithItems(taskId)
            // An item with both a corrected candidate and a corrected name still counts once,
            // because both checks sit in one predicate.
            correctedCount.value = allBallots.sumOf { (_, items) ->
                items.count { it.correctedCandidateId != null || it.correctedName != null }
            }
            markedCount.value = allBallots.sumOf { (_, items) ->
                items.count { it.markedInconsistent }
            }
            loading.value = false
        }
    }
}
