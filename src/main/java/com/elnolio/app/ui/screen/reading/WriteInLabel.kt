/*
 * Shows the write-in button label. The text reads writeIn.value during composition, so it updates
 * when that state changes, and trimming turns "  abc " into 「abc」.
 */
package com.elnolio.app.ui.screen.reading

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 「记为另选他人」按钮文字，显示去掉首尾空白的手写名。 */
internal class WriteInLabel(private val writeIn: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        Text("记为另选他人「${writeIn.value.trim()}」")
    }
}
