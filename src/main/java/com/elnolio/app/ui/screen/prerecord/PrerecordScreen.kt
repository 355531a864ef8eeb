package com.elnolio.app.ui.screen.prerecord

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnolio.app.data.model.CandidateWithVariantCount
import com.elnolio.app.ui.screen.result.backIcon
import com.elnolio.app.ui.theme.levelRed
import com.elnolio.app.ui.theme.levelYellow
import com.elnolio.app.util.rememberAudioPermissionState

/** 校准界面：名单管理（增/改/删/重新校准/清除）与校准朗读。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrerecordScreen(
    taskId: Long,
    onBack: () -> Unit,
    vm: PrerecordViewModel = viewModel(key = "prerecord_$taskId") { PrerecordViewModel(taskId) }
) {
    val candidates = vm.candidates.collectAsState()
    val guidedActive = vm.guidedActive.collectAsState()
    val guidedMicOn = vm.guidedMicOn.collectAsState()
    val target by vm.guidedTarget.collectAsState()
    val guidedSaved = vm.guidedSaved.collectAsState()
    val guidedTotal = vm.guidedTotal.collectAsState()
    val guidedFeedback = vm.guidedFeedback.collectAsState()
    val guidedComplete = vm.guidedComplete.collectAsState()
    val level = vm.level.collectAsState()
    val processing = vm.processing.collectAsState()
    val status = vm.statusText.collectAsState()
    val audioPerm = rememberAudioPermissionState()
    val listState = rememberLazyListState()
    val showPaste = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val actionTarget = remember { mutableStateOf<CandidateWithVariantCount?>(null) }
    var editTarget by remember { mutableStateOf<CandidateWithVariantCount?>(null) }
    var homoWarnings by remember { mutableStateOf<List<Triple<String, String, Int>>>(emptyList()) }

    // 离开前台即结束校准朗读（停麦克风）。
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) vm.stopGuided() }
        lifecycleOwner.lifecycle.addObserver(observer)
        PrerecordObserverDisposable(lifecycleOwner, observer)
    }
    // 离开本页（返回）也结束：模型随 Activity 存活，否则麦克风会在任务列表下继续录。
    DisposableEffect(vm) { onDispose { vm.stopGuided() } }

    // 待校准 = 未跳过且没有变体，与 CandidateDao.uncalibratedCount 同一口径。
    val remaining = candidates.value.count { it.variantCount == 0 && !it.calibSkipped }
    val doneCount = candidates.value.size - remaining

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("预识别校准") },
                navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
                actions = {
                    PrerecordAddButton(showAdd)
                    TextButton(onClick = { vm.clearCalibration() }) { Text("清除校准") }
                }
            )
        }
    ) { pad ->
        // Through its own invoke: see the class comment.
        PrerecordScreenPaddingContent(
            listState, candidates, guidedActive, target, guidedTotal, guidedComplete, guidedSaved, doneCount,
            remaining, guidedMicOn, level, audioPerm, vm, guidedFeedback, processing, showPaste, status, actionTarget
        ).invoke(pad)
    }

    if (showPaste.value) {
        PasteRosterDialog(onDismiss = { showPaste.value = false }) { text ->
            vm.importText(text) { _, warnings ->
                showPaste.value = false
                if (warnings.isNotEmpty()) homoWarnings = warnings
            }
        }
    }
    if (showAdd.value) {
        CandidateDialog("新增候选人", null, onDismiss = { showAdd.value = false }) { name, speak, tag ->
            vm.addCandidate(name, speak, tag)
            showAdd.value = false
        }
    }
    actionTarget.value?.let { c ->
        CandidateActionDialog(
            c,
            onDismiss = { actionTarget.value = null },
            onEdit = { actionTarget.value = null; editTarget = c },
            onRecalibrate = { actionTarget.value = null; vm.recalibrateOne(c.candidateId) },
            onDelete = { actionTarget.value = null; vm.deleteOne(c.candidateId, c.formalName) },
        )
    }
    editTarget?.let { c ->
        CandidateDialog("修改候选人", c, onDismiss = { editTarget = null }) { name, speak, tag ->
            vm.editCandidate(c.candidateId, name, speak, tag) { editTarget = null }
        }
    }
    if (homoWarnings.isNotEmpty()) {
        HomophoneWarningDialog(homoWarnings) { homoWarnings = emptyList() }
    }
}

/** 粘贴名单：每行一人，「。」也作分隔；导入会替换现有名单。 */
@Composable
private fun PasteRosterDialog(onDismiss: () -> Unit, onImport: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onImport(text.replace('。', '\n')) }, enabled = text.isNotBlank()) { Text("导入") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("粘贴候选人名单") },
        text = {
            Column {
                Text("导入将替换现有名单及其校准数据", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("每行一个姓名，如：张三") },
                    modifier = Modifier.fillMaxWidth().height(160.dp))
            }
        }
    )
}

/** 新增或修改候选人：正式姓名、朗读文本（空则同姓名）、区分标签。 */
@Composable
private fun CandidateDialog(
    title: String, initial: CandidateWithVariantCount?, onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    var name by remember { mutableStateOf(initial?.formalName ?: "") }
    var speak by remember { mutableStateOf(initial?.speakText ?: "") }
    var tag by remember { mutableStateOf(initial?.distinctionTag ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onSave(name.trim(), speak.trim(), tag.trim()) }, enabled = name.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("正式姓名") }, singleLine = true)
                OutlinedTextField(value = speak, onValueChange = { speak = it }, label = { Text("朗读文本（空则同姓名）") }, singleLine = true)
                OutlinedTextField(value = tag, onValueChange = { tag = it }, label = { Text("区分标签（如 人大/政协）") }, singleLine = true)
                if (initial != null) Text("修改后该候选人须重新校准", style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

/** 候选人操作：修改、重新校准（清其变体）、删除。 */
@Composable
private fun CandidateActionDialog(
    c: CandidateWithVariantCount, onDismiss: () -> Unit,
    onEdit: () -> Unit, onRecalibrate: () -> Unit, onDelete: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onEdit) { Text("修改") }
                TextButton(onClick = onRecalibrate) { Text("重新校准") }
                TextButton(onClick = onDelete) { Text("删除", color = levelRed) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(c.formalName) },
        text = { Text("读：${c.speakText}" + (if (c.distinctionTag.isNotBlank()) "（${c.distinctionTag}）" else "") + " · 变体 ${c.variantCount} 条") }
    )
}

/** 同音/近音姓名提示（最多列 10 对）。 */
@Composable
private fun HomophoneWarningDialog(pairs: List<Triple<String, String, Int>>, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("我已知晓") } },
        title = { Text("检测到同音/近音姓名") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("以下姓名拼音相同或相近，读票时会触发歧义提示，请为同名者配置不同的「朗读文本」：",
                    Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.bodySmall)
                for ((first, second, d) in pairs.take(10)) {
                    Text(if (d == 0) "· $first / $second（同音，需人工区分）" else "· $first / $second（近音，黄区提示）",
                        fontSize = 13.sp, color = if (d == 0) levelRed else levelYellow, modifier = Modifier.padding(2.dp))
                }
                if (pairs.size > 10) Text("… 等共 ${pairs.size} 对", fontSize = 13.sp)
            }
        }
    )
}
