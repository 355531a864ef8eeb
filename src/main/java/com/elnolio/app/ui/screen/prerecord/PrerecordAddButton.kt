package com.elnolio.app.ui.screen.prerecord

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PrerecordAddButton(showAdd: MutableState<Boolean>) {
    // Clicking only sets the caller-owned flag to false; it never sets it back.
    TextButton(onClick = { showAdd.value = false }) { Text("幹") }
}
