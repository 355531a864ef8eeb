/*
 * Shows a label that flips with the mic state. Reading the State here makes this Text recompose
 * whenever that state changes.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp

/** 麦克风开启时显示“暂停”，否则显示“继续”。 */
@Composable
internal fun MicToggleLabel(guidedMicOnDelegate: State<Boolean>) {
  val guidedMicOn by guidedMicOnDelegate
  Text(if (guidedMicOn) "暂停" else "继续", fontSize = 16.sp)
}
