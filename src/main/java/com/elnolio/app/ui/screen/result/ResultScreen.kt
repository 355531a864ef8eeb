/*
 * Shows the vote-count result for one task. The composable subscribes to the ResultViewModel's
 * state flows and starts a single load. While loading it shows a status text; afterwards it shows
 * a summary card above a scrolling list of candidate rows and, when present, write-in rows.
 */
package com.elnolio.app.ui.screen.result

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnolio.app.data.model.CandidateVotes
import com.elnolio.app.data.model.Task
import com.elnolio.app.data.model.WriteInVotes

/**
 * The opt-in is needed for TopAppBar. The default model is created with key "result_<taskId>", so
 * task 7 and task 8 each get their own ResultViewModel instead of sharing one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(
    taskId: Long,
    onBack: () -> Unit,
    model: ResultViewModel = viewModel(key = "result_$taskId") { ResultViewModel(taskId) }
) {
    // Each collectAsState recomposes the screen when its flow emits; all eight values come from
    // the same model.
    val task by model.task.collectAsState()
    val stats by model.stats.collectAsState()
    val writeIns by model.writeIns.collectAsState()
    val loading by model.loading.collectAsState()
    val totalVotes by model.totalVotes.collectAsState()
    val writeInTotal by model.writeInTotal.collectAsState()
    val correctedCount by model.correctedCount.collectAsState()
    val markedCount by model.markedCount.collectAsState()
    // Because the key is Unit, load() starts once when the screen enters composition and does not
    // run again on recomposition.
    LaunchedEffect(Unit) { model.load() }

    // Only the top inner padding is applied to the Column, so the list's own contentPadding sets
    // its bottom spacing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ResultTitle(task) },
                navigationIcon = { ResultNavIcon(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            // While loading is true, neither the summary nor the list is composed.
            if (loading) {
                Text("统计中…", modifier = Modifier.padding(24.dp))
            } else {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    ResultSummary(
                        totalVotes = totalVotes,
                        writeInTotal = writeInTotal,
                        correctedCount = correctedCount,
                        markedCount = markedCount
                    )
                }
                // weight(1f) gives the list the height left below the card, so it scrolls within
                // that space.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    item { CandidateHeader() }
                    // LazyColumn throws on repeated keys, so each candidateId must appear only
                    // once in stats.
                    items(stats, key = { it.candidateId }) { CandidateRow(it) }
                    // When there are no write-ins, the whole section, header included, is left
                    // out.
                    if (writeIns.isNotEmpty()) {
                        item { WriteInHeader() }
                        items(writeIns, key = { it.name }) { WriteInRow(it) }
                    }
                }
            }
        }
    }
}

/** 标题：任务名（未加载时为「统计结果」）。 */
@Composable
private fun ResultTitle(task: Task?) {
    Text(task?.let { "${it.name} · 统计结果" } ?: "统计结果")
}

@Composable
private fun ResultNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { backIcon() }
}

/** 汇总卡：候选人总票数、另选他人票数、修正与标记条数。 */
@Composable
private fun ResultSummary(totalVotes: Int, writeInTotal: Int, correctedCount: Int, markedCount: Int) {
    Column(Modifier.padding(16.dp)) {
        Text("候选人得票合计 $totalVotes", fontWeight = FontWeight.Bold)
        Text("另选他人合计 $writeInTotal")
        Text("总票数 ${totalVotes + writeInTotal}")
        Text("人工修正 $correctedCount 条 · 标记不一致 $markedCount 条")
    }
}

@Composable
private fun LazyItemScope.CandidateHeader() = candidateVotesHeader()

@Composable
private fun CandidateRow(row: CandidateVotes) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("${row.seq}. ${row.formalName}")
        Text("${row.votes} 票", fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LazyItemScope.WriteInHeader() = writeInVotesHeader()

@Composable
private fun WriteInRow(row: WriteInVotes) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(row.name)
        Text("${row.votes} 票", fontWeight = FontWeight.Bold)
    }
}
