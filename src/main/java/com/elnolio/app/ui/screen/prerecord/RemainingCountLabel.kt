/*
 * Picks a label in order: remaining 0 first, then doneCount above 0 showing remaining, else fixed
 * default text.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RemainingCountLabel(remaining: Int, doneCount: Int) {
  Text(
      when {
        remaining == 0 -> "已完成"
        doneCount > 0 -> "继续校准剩余 ${remaining} 人"
        else -> "开始校准朗读"
      },
      fontSize = 16.sp,
  )
}
