/*
 * Renders the guided calibration prompt card in one of three states chosen from the passed State
 * holders: active with a target, complete, or an intro. Reading each State with by inside this
 * composable subscribes it, so a change to activity, mic, level, completion or the candidate list
 * recomposes the card. When guidedActive and guidedComplete are both true, the active branch wins.
 * An active flag with a null target falls through to the later branches.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnolio.app.data.model.CandidateWithVariantCount
import com.elnolio.app.ui.component.LevelMeterBar
import com.elnolio.app.ui.component.MicBreathingIndicator
import com.elnolio.app.ui.theme.bigNameStyle

@Composable
internal fun GuidedPromptContent(
    target: GuidedTarget?,
    doneCount: Int,
    remaining: Int,
    guidedActiveDelegate: State<Boolean>,
    guidedMicOnDelegate: State<Boolean>,
    levelDelegate: State<Float>,
    guidedCompleteDelegate: State<Boolean>,
    candidatesDelegate: State<List<CandidateWithVariantCount>>,
) {
    // These delegated reads run during composition, so callers can pass State objects rather than
    // plain values and still get recomposition on change.
    val guidedActive by guidedActiveDelegate
    val guidedMicOn by guidedMicOnDelegate
    val levelValue by levelDelegate
    val guidedComplete by guidedCompleteDelegate
    val candidatesValue by candidatesDelegate
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            // 进行中：第 N 位 + 正式姓名 + 读音/区分标签 + 麦克风状态
            guidedActive && target != null -> {
                // target.seq is shown as given and is not recomputed from doneCount.
                Text(
                    "\u8bf7\u5ff5\u51fa\u7b2c ${target.seq} \u4f4d",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                )
                Text(
                    target.formalName,
                    style = bigNameStyle,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // 读音与正式姓名不同时，展示要读的文本，并附上区分标签
                if (target.speakText.isNotBlank() && target.speakText != target.formalName) {
                    // The tag is wrapped in full-width parentheses only when it is non-blank. For
                    // example, a blank tag leaves just the speak text. The whole line shows only
                    // when speakText is non-blank and differs from formalName.
                    val tagHint =
                        if (target.distinctionTag.isNotBlank()) "（${target.distinctionTag}）" else ""
                    Text(
                        "\u8bfb：${target.speakText}$tagHint",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // 麦克风开启时显示呼吸灯与电平
                if (guidedMicOn) {
                    // The indicator and meter appear only while the mic is on. levelValue is
                    // passed straight through, so each level change recomposes this card.
                    Spacer(Modifier.height(14.dp))
                    MicBreathingIndicator()
                    Spacer(Modifier.height(10.dp))
                    LevelMeterBar(levelValue)
                }
            }
            // Reached only when no target is being actively prompted. The total shown is the
            // current candidate list size, not doneCount plus remaining.
            guidedComplete -> {
                Text(
                    "\u6821\u51c6\u5b8c\u6210\uff1a$doneCount/${candidatesValue.size} \u4eba\u5df2\u5904\u7406",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // remaining above 0 embeds the count in one message. A remaining of 0 or below
                // shows the other message, which has no count.
                Text(
                    if (remaining > 0) "\u4ecd\u6709 $remaining \u4eba\u672a\u6821\u51c6\uff0c\u5b8c\u6210\u540e\u624d\u80fd\u5f00\u59cb\u8bfb\u7968"
                    else "\u5168\u90e8\u5019\u9009\u4eba\u5df2\u5904\u7406\uff08\u542b\u8df3\u8fc7\uff09\uff0c\u53ef\u4ee5\u5f00\u59cb\u8bfb\u7968",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            else -> {
                // The intro state shows before guiding starts. It also shows when guiding is
                // active but the target is null and guidedComplete is false.
                Text(
                    "\u6821\u51c6\u6717\u8bfb\uff08\u5fc5\u505a\uff09",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "\u6309\u540d\u5355\u987a\u5e8f\u8fde\u8bfb 1 \u904d\uff08\u7ea6 2 \u5206\u949f\uff09\uff0cApp \u8bb0\u5f55\u6bcf\u4f4d\u5019\u9009\u4eba\u540d\u5b57\u7684\u5b9e\u9645\u53d1\u97f3\uff0c\u53ef\u660e\u663e\u63d0\u9ad8\u8bc6\u522b\u51c6\u786e\u7387\uff1b\u5168\u90e8\u5904\u7406\u5b8c\uff08\u542b\u8df3\u8fc7\uff09\u624d\u80fd\u5f00\u59cb\u8bfb\u7968",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                )
            }
        }
    }
}
