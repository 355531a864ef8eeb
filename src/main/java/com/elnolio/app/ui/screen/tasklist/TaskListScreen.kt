/*
 * Shows the list of election tasks as cards with vote progress, lets the user create a task with
 * an optional pasted candidate list, and warns about homophone name pairs found during that
 * import. TaskListScreen collects tasks from TaskListViewModel, refreshes confirmed counts
 * whenever the list changes, and routes each card's chosen action to one of three navigation
 * callbacks by taskId. CreateTaskDialog turns its text fields into numbers for createTask.
 * Candidate import starts only after createTask reports the new id, and the warnings it returns
 * open the warning dialog.
 */
package com.elnolio.app.ui.screen.tasklist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnolio.app.data.model.Task
import com.elnolio.app.ui.component.VoteProgress
import com.elnolio.app.ui.theme.levelRed
import com.elnolio.app.ui.theme.levelYellow
import com.elnolio.app.util.TimeUtil

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskListScreen(
    onOpenPrerecord: (Long) -> Unit,
    onOpenReading: (Long) -> Unit,
    onOpenResult: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    model: TaskListViewModel = viewModel()
) {
    // collectAsState recomposes the screen on each emission, so the empty state and the list
    // switch automatically as tasks are added.
    val tasks by model.tasks.collectAsState()
    var showCreate by remember { mutableStateOf(false) }
    // A non-empty list is the only thing that opens the warning dialog, so resetting it to
    // emptyList() is how that dialog closes.
    var homoWarnings by remember { mutableStateOf<List<Triple<String, String, Int>>>(emptyList()) }  // (name, name, level: 0 = homophone, otherwise near-homophone)
    // Keyed on tasks, so counts are re-queried each time the list changes; countOf is then read
    // during composition of each card.
    LaunchedEffect(tasks) { model.refreshCounts() }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("ElnoLio") }, actions = {
                IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
            })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }) { Icon(Icons.Default.Add, contentDescription = "新建") }
        }
    ) { pad ->
        if (tasks.isEmpty()) {
            // Shown only when there are no tasks, and points the user to the add button.
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("暂无统计任务", style = MaterialTheme.typography.titleMedium)
                Text("点击右下角 + 新建选举任务单", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by taskId keeps each item's remembered state, such as TaskCard's
                // showActions, with its own task when the list changes; duplicate keys make
                // LazyColumn throw, so taskId must be unique.
                items(tasks, key = { it.taskId }) { task ->
                    TaskCard(task, model.countOf(task), onClick = { onOpenPrerecord(task.taskId) }, onAction = { action ->
                        when (action) {
                            // Tapping the card body also opens prerecord directly; the other two
                            // pages are reached only through the action chooser.
                            TaskAction.PRERECORD -> onOpenPrerecord(task.taskId)
                            TaskAction.READING -> onOpenReading(task.taskId)
                            TaskAction.RESULT -> onOpenResult(task.taskId)
                        }
                    })
                }
            }
        }
    }

    // The create dialog stays open until createTask calls back, and until importCandidates
    // finishes when names were pasted.
    if (showCreate) {
        CreateTaskDialog(
            onDismiss = { showCreate = false },
            onCreate = { name, cand, total, perBallot, importContent ->
                model.createTask(name, cand, total, perBallot) { newTaskId ->
                    if (importContent.isNotBlank()) {
                        // Import needs the id that createTask produced, so it is chained inside
                        // that callback; its first result is ignored here.
                        model.importCandidates(newTaskId, importContent) { _, warnings ->
                            showCreate = false
                            // The create dialog closes first, and the warnings appear afterwards
                            // only if at least one pair was reported.
                            if (warnings.isNotEmpty()) homoWarnings = warnings
                        }
                    } else showCreate = false
                }
            }
        )
    }

    // Both dismissing and confirming clear the list, and clearing it hides this dialog.
    if (homoWarnings.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { homoWarnings = emptyList() },
            confirmButton = { TextButton(onClick = { homoWarnings = emptyList() }){ Text("我已知晓") } },
            title = { Text("检测到同音/近音姓名") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("以下姓名拼音相同或相近，读票时会触发歧义提示，请确保为同名者配置不同的「朗读文本」（如：刘伟人大/刘伟政协）：", Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodySmall)
                    // At most 10 pairs are listed. With 14 pairs, 10 lines are shown and the count
                    // line below reads "… 等共 14 对".
                    for ((first, second, level) in homoWarnings.take(10)) {
                        // Level 0 means same pronunciation and is shown in red; any other level is
                        // a near match and is shown in yellow.
                        val text = if (level == 0) "· $first / $second（同音，需人工区分）" else "· $first / $second（近音，黄区提示）"
                        Text(text, fontSize = 13.sp, color = if (level==0) levelRed else levelYellow, modifier = Modifier.padding(2.dp))
                    }
                    if (homoWarnings.size > 10) Text("… 等共 ${homoWarnings.size} 对", fontSize = 13.sp)
                }
            }
        )
    }
}

/**
 * Draws one task summary with its progress bar and owns a small chooser dialog that reports the
 * picked page through onAction.
 */
@Composable
internal fun TaskCard(task: Task, confirmedCount: Int, onClick: () -> Unit, onAction: (TaskAction) -> Unit) {
    // Remembered inside the keyed list item, so each card has its own chooser state.
    var showActions by remember { mutableStateOf(false) }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(task.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Any status other than STATUS_ACTIVE is labelled completed.
                Text(if (task.status == Task.STATUS_ACTIVE) "进行中" else "已完成", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("创建于 ${TimeUtil.format(task.createdAt)} · 候选人 ${task.candidateCount} 名", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            // Progress compares confirmedCount from the view model with the planned ballotTotal;
            // namesPerBallot appears only in the label.
            VoteProgress("选票进度（每张 ${task.namesPerBallot} 个姓名）", confirmedCount, task.ballotTotal)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { showActions = true }) { Text("打开") }
            }
        }
    }
    if (showActions) {
        AlertDialog(
            onDismissRequest = { showActions = false },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Each button hides the chooser before calling onAction, so it is closed when
                    // the user navigates back.
                    TextButton(onClick = { showActions = false; onAction(TaskAction.PRERECORD) }) { Text("预识别") }
                    TextButton(onClick = { showActions = false; onAction(TaskAction.READING) }) { Text("读票") }
                    TextButton(onClick = { showActions = false; onAction(TaskAction.RESULT) }) { Text("票确认") }
                }
            },
            title = { Text(task.name) },
            text = { Text("选择要进入的页面") }
        )
    }
}

/**
 * Collects task settings as raw text and calls onCreate with the trimmed name, the parsed numbers
 * and the pasted text.
 */
@Composable
private fun CreateTaskDialog(onDismiss: () -> Unit, onCreate: (String, Int, Int, Int, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    // The count fields are kept as strings so that partial or empty input can be typed freely;
    // parsing happens only on confirm.
    var candidates by remember { mutableStateOf("60") }
    var ballots by remember { mutableStateOf("50") }
    var perBallot by remember { mutableStateOf("50") }
    var importText by remember { mutableStateOf("") }
    var showImport by remember { mutableStateOf(false) }
    // On confirm, any count that fails toIntOrNull falls back to its default. For example, "abc"
    // candidates gives 60, and an empty ballots field gives 50. The button is disabled while the
    // name is blank, and the click handler checks this again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                if (name.isNotBlank()) onCreate(name.trim(), candidates.toIntOrNull() ?: 60, ballots.toIntOrNull() ?: 50, perBallot.toIntOrNull() ?: 50, importText)
            }, enabled = name.isNotBlank()) { Text("创建任务") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("新建选举任务单") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("任务名称（如 2025年度 XX组织 基层选民代表换届）") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = candidates, onValueChange = { candidates = it }, label = { Text("候选人数") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(value = ballots, onValueChange = { ballots = it }, label = { Text("投票张数") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                OutlinedTextField(value = perBallot, onValueChange = { perBallot = it }, label = { Text("每张票姓名数（单记名1）") }, singleLine = true)
                // Once opened, the import field stays visible for the life of the dialog. While it
                // stays hidden, importText is still empty, so the screen skips the import.
                if (!showImport) TextButton(onClick = { showImport = true }) { Text("+ 粘贴候选人名单（每行一个姓名可选，直接回车）") } else {
                    // The field is multi-line with one name per line, and its full text is passed
                    // unchanged to importCandidates.
                    OutlinedTextField(value = importText, onValueChange = { importText = it }, label = { Text("每行一个姓名，如：张三") }, modifier = Modifier.fillMaxWidth().height(140.dp))
                }
            }
        }
    )
}
