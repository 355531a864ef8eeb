/*
 * Renders the destructive "clear all task data" control on the settings screen: two hint lines, a
 * red full-width button, and a confirmation dialog. The dialog is shown only while showClearDialog
 * is true. Its text field writes into confirmInput, and the confirm button stays disabled until
 * the trimmed input equals CLEAR_CONFIRM_TEXT; only then does it call vm.clearAllData. Every way
 * of closing the dialog resets both states: dismissing from outside, cancelling and confirming.
 * Both states are held with remember rather than rememberSaveable, so a configuration change
 * closes the dialog and drops any typed text.
 */
package com.elnolio.app.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 「清空全部任务数据」按钮 + 二次确认对话框。
 * 删除不可恢复，需在对话框中确认后才执行。
 */
@Composable
fun ClearAllDataContent(vm: SettingsViewModel) {
    // The per-task reset keeps the roster and calibration, while the button below removes them for
    // every task.
    Text(
        text = "· 单个任务读错了想重来：进入任务 → 读票 → 底部「清空选票，重新统计」（名单与校准保留）",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodySmall
    )
    // Smaller gap between the two hint lines than before the button below.
    Spacer(Modifier.height(6.dp))
    Text(
        text = "· 下方按钮将删除所有任务的名单、校准、选票与审计记录（不可恢复，请谨慎操作）",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        style = MaterialTheme.typography.bodySmall
    )
    // Separates the hints from the destructive button.
    Spacer(Modifier.height(8.dp))
    // The button is the only thing that sets this to true; each of the three dialog exits sets it
    // back to false.
    val showClearDialog = remember { mutableStateOf(false) }
    // Held here, not inside the dialog, so the confirm button, dismiss button and dialog text
    // share one value.
    val confirmInput = remember { mutableStateOf("") }
    // Red container marks this as the destructive action.
    val clearColors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
    // The button spans the full width so it cannot be mistaken for a neighbouring control.
    val clearModifier = Modifier.fillMaxWidth()
    // This click only opens the dialog; no data is touched until the dialog is confirmed.
    Button(
        onClick = { showClearDialog.value = true },
        modifier = clearModifier,
        colors = clearColors
    ) {
        // The label is a separate composable so the button's content lambda stays a single call.
        ClearButtonLabel()
    }
    // Dismissing from outside also empties the typed confirmation, so reopening never starts with
    // an earlier entry.
    if (showClearDialog.value) {
        // The dialog's slots receive the same MutableState objects, so typing in the text slot
        // recomposes the confirm slot's enabled check.
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false; confirmInput.value = "" },
            confirmButton = {
                ClearConfirmButton(vm = vm, showDialog = showClearDialog, confirmInput = confirmInput)
            },
            dismissButton = {
                ClearDismissButton(showDialog = showClearDialog, confirmInput = confirmInput)
            },
            title = { ClearDialogTitle() },
            text = { ClearDialogText(confirmInput) }
        )
    }
}

/** 须在对话框中输入此文字才能清空。 */
private const val CLEAR_CONFIRM_TEXT = "确认清空"

/**
 * Static label for the red button.
 */
@Composable
private fun ClearButtonLabel() {
    Text("清空全部任务数据")
}

/** 仅当输入与确认文字一致时可点；点击后关闭对话框并清空全部数据。 */
@Composable
private fun ClearConfirmButton(vm: SettingsViewModel, showDialog: MutableState<Boolean>, confirmInput: MutableState<String>) {
    // The dialog is closed and the input is emptied before clearAllData is called, so the dialog
    // will not show stale text if it is reopened while the clear runs. The empty callback means
    // nothing here reacts to completion. Because the input is trimmed, "  确认清空 " enables the
    // button, but a partial entry such as "确认" does not.
    Button(
        onClick = {
            showDialog.value = false
            confirmInput.value = ""
            vm.clearAllData {}
        },
        enabled = confirmInput.value.trim() == CLEAR_CONFIRM_TEXT,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
    ) { Text("清空") }
}

/**
 * Cancel path; it resets the same two states as onDismissRequest so both exits behave alike.
 */
@Composable
private fun ClearDismissButton(showDialog: MutableState<Boolean>, confirmInput: MutableState<String>) {
    // Clearing the input here is what makes a reopened dialog start disabled again.
    TextButton(onClick = { showDialog.value = false; confirmInput.value = "" }) { Text("取消") }
}

/**
 * Dialog heading.
 */
@Composable
private fun ClearDialogTitle() {
    // Static question text; the consequences are spelled out in ClearDialogText.
    Text("清空全部数据？")
}

/**
 * Dialog body: a warning and the field whose value gates the confirm button.
 */
@Composable
private fun ClearDialogText(confirmInput: MutableState<String>) {
    // Column stacks the warning above the input field.
    Column {
        // The prompt interpolates CLEAR_CONFIRM_TEXT, so the text shown to the user always matches
        // what the enabled check compares against.
        Text("将删除所有任务的名单、校准、选票与审计记录，不可恢复。请输入「$CLEAR_CONFIRM_TEXT」以继续：")
        // Gap between the warning and the input field.
        Spacer(Modifier.height(8.dp))
        // Every keystroke is written to the shared state, which re-evaluates the confirm button's
        // enabled flag. singleLine keeps a pressed Enter from adding a newline to the input.
        OutlinedTextField(value = confirmInput.value, onValueChange = { confirmInput.value = it },
            label = { Text("输入确认文字") }, singleLine = true)
    }
}
