/*
 * Renders the task at a given index of a lazy list: it reads that task's ballot count from the
 * view model and gives a TaskCard callbacks that send each TaskAction to the matching callback
 * with the task's id.
 */
package com.elnolio.app.ui.screen.tasklist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnolio.app.data.model.Task

class TaskItemContent(
    private val items: List<Task>,
    private val vm: TaskListViewModel,
    private val onOpenPrerecord: (Long) -> Unit,
    private val onOpenReading: (Long) -> Unit,
    private val onOpenResult: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val task = items[index]
        // A task with no entry in ballotCounts shows a count of 0.
        val ballotCount = vm.ballotCounts.value[task.taskId] ?: 0
        TaskCard(
            task = task,
            confirmedCount = ballotCount,
            onClick = { onOpenPrerecord(task.taskId) },
            onAction = { action ->
                when (action) {
                    // Clicking the card and PRERECORD both lead to onOpenPrerecord.
                    TaskAction.PRERECORD -> onOpenPrerecord(task.taskId)
                    TaskAction.READING -> onOpenReading(task.taskId)
                    TaskAction.RESULT -> onOpenResult(task.taskId)
                }
            },
        )
    }
}
