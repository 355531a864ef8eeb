/*
 * Backs the task list screen: it holds the tasks observed from the repository and a map of
 * confirmed ballot counts keyed by task id, and it offers actions that create a task, import
 * candidates and count candidates. Each action runs in viewModelScope and reports back through a
 * callback. refreshCounts reads tasks.value, so it only counts the tasks the flow has already
 * delivered.
 */
package com.elnolio.app.ui.screen.tasklist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.app.asr.PinyinMatcher
import com.elnolio.app.audit.AuditLogger
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.model.Task
import com.elnolio.app.data.repository.BallotRepository
import com.elnolio.app.data.repository.CandidateRepository
import com.elnolio.app.data.repository.TaskRepository
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskListViewModel : ViewModel() {
    private val taskRepo = ServiceLocator.taskRepo
    private val candidateRepo = ServiceLocator.candidateRepo
    private val ballotRepo = ServiceLocator.ballotRepo
    private val audit = ServiceLocator.audit

    /**
     * WhileSubscribed(5000) keeps the repository flow running for 5 seconds after the last
     * collector leaves; until the first emission the value is an empty list.
     */
    val tasks: StateFlow<List<Task>> =
        taskRepo.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _ballotCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    /**
     * This is the same object as _ballotCounts, so callers can write to it directly.
     */
    val ballotCounts: MutableStateFlow<Map<Long, Int>> = _ballotCounts

    /** 卡片上的已确认票数；在组合中收集，计数刷新后卡片随之重组。 */
    @Composable
    fun countOf(task: Task): Int = ballotCounts.collectAsState().value[task.taskId] ?: 0

    fun refreshCounts() {
        viewModelScope.launch {
            val m = LinkedHashMap<Long, Int>()
            // Counts are fetched one task at a time, and the whole map is replaced at the end; a
            // task missing from the map reads as 0 in countOf.
            for (t in tasks.value) m[t.taskId] = ballotRepo.confirmedCount(t.taskId)
            _ballotCounts.value = m
        }
    }

    fun createTask(name: String, candidateCount: Int, ballotTotal: Int, namesPerBallot: Int, onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            val id = taskRepo.create(name, candidateCount, ballotTotal, namesPerBallot)
            audit.log(AuditActionType.CREATE_TASK, id, detail = "新建任务：$name")
            onCreated(id)
        }
    }

    fun importCandidates(taskId: Long, text: String, onDone: (Int, List<Triple<String, String, Int>>) -> Unit) {
        viewModelScope.launch {
            // The callback's count is what importBatch returns, but homophone pairs are checked
            // across every candidate of the task, including earlier imports.
            val n = candidateRepo.importBatch(taskId, text)
            // 导入后：计算该任务全部候选人之间的"同音字"——投票时识别成其中一个容易拿错。
            // 出错时当作没有同音字
            val homophones = withContext(Dispatchers.Default) {
                // Any failure here yields an empty list, so the audit log entry and the callback
                // still happen.
                runCatching {
                    PinyinMatcher.init(ServiceLocator.appContext.assets)
                    val all = candidateRepo.getByTask(taskId).map { it.formalName }
                    PinyinMatcher.homophonePairs(all)
                }.getOrDefault(emptyList())
            }
            // For example, n=3 with one pair (A, B, x) gives "导入候选人 3 名；同音/近音 1 对：A/B"; the third
            // value of each Triple is not written.
            val line = "导入候选人 $n 名" +
                if (homophones.isEmpty()) "" else "；同音/近音 ${homophones.size} 对：" +
                homophones.joinToString(";") { "${it.first}/${it.second}" }
            audit.log(AuditActionType.IMPORT_CANDIDATES, taskId, detail = line)
            onDone(n, homophones)
        }
    }

    fun candidateCount(taskId: Long, onLoaded: (Int) -> Unit) {
        viewModelScope.launch {
            // This loads the full candidate list only to take its size.
            onLoaded(candidateRepo.getByTask(taskId).size)
        }
    }
}
