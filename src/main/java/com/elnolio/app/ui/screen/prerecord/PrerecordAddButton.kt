package com.elnolio.app.ui.screen.prerecord

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PrerecordAddButton(showAdd: MutableState<Boolean>) {
    // Clicking opens the caller-owned add dialog; the dialog closes it.
    TextButton(onClick = { showAdd.value = true }) { Text("新增") }
}
