/*
 * Draws the body of a guided name-reading screen: an optional progress ring, a card for the
 * current target, a feedback line that animates after each spoken result, start, permission and
 * session controls, and a scrollable candidate list. All display data comes in through the
 * constructor and is read during invoke. Taps either call PrerecordViewModel methods or write to
 * showPaste and actionTarget. CandidateItem renders each list row, marking the current target
 * during a session and any candidate that already has a variant.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnolio.app.data.model.CandidateWithVariantCount
import com.elnolio.app.ui.component.ProgressRing
import com.elnolio.app.ui.theme.levelGreen
import com.elnolio.app.ui.theme.levelRed
import com.elnolio.app.util.AudioPermissionState

/**
 * Implements the composable content type taking PaddingValues, but the Compose compiler gives the
 * class no Function3 bridge: call invoke(pad) from a lambda, never pass the instance itself as the
 * lambda (AbstractMethodError). Most inputs are State objects read inside invoke, so changes
 * recompose this content; doneCount and remaining are plain Ints fixed at construction, and
 * updating them needs a new instance.
 */
internal class PrerecordScreenPaddingContent(
    private val listState: LazyListState, private val candidates: State<List<CandidateWithVariantCount>>,
    private val guidedActive: State<Boolean>, private val target: GuidedTarget?, private val guidedTotal: State<Int>,
    private val guidedComplete: State<Boolean>, private val guidedSaved: State<Int>, private val doneCount: Int,
    private val remaining: Int, private val guidedMicOn: State<Boolean>, private val level: State<Float>,
    private val audioPerm: AudioPermissionState, private val vm: PrerecordViewModel,
    private val guidedFeedback: State<GuidedFeedback?>, private val processing: State<Boolean>,
    private val showPaste: MutableState<Boolean>, private val status: State<String?>,
    private val actionTarget: MutableState<CandidateWithVariantCount?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        // The caller's padding goes on the outermost Column, so every section below, the list
        // included, sits inside the space the caller leaves free.
        Column(Modifier.fillMaxSize().padding(pad)) {
            // 进度环（引导开始后显示）
            if (guidedTotal.value > 0 && (guidedActive.value || guidedComplete.value)) {
                // The ring needs a nonzero total and a session that is running or finished. With
                // guidedTotal at 0 it stays hidden even while guidedActive is true, and it also
                // disappears once a session is neither active nor complete.
                ProgressRing(guidedSaved.value, guidedTotal.value,
                    Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }

            // 目标卡：当前念读目标与电平
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { GuidedPromptContent(target, doneCount, remaining, guidedActive, guidedMicOn, level, guidedComplete, candidates) }

            // 说出后即时反馈
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The feedback line, the permission prompt and the controls sit in one centred
                // column, so they stack as a group under the card.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val fb = guidedFeedback.value
                // 反馈动画：成功缩放 + 失败抖动
                val displayScale = remember { Animatable(1f) }
                // Both Animatables are remembered, so a recomposition partway through an animation
                // keeps their current values instead of resetting them to 1f and 0f.
                val shakeOffset = remember { Animatable(0f) }
                // The effect is keyed on the feedback value. When fb changes, including to null,
                // the running animation coroutine is cancelled and GuidedFeedbackAnimation starts
                // again with the new value.
                LaunchedEffect(fb) { GuidedFeedbackAnimation(fb, displayScale, shakeOffset).run() }
                when {
                    // Processing is checked first, so while recognition runs it hides any earlier
                    // success or failure result still held in guidedFeedback.
                    processing.value -> Text("识别中…", color = MaterialTheme.colorScheme.primary,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Only a saved result reads displayScale, and only the failure branch reads
                    // shakeOffset. Each animation therefore shows only on its own kind of result.
                    fb != null && fb.saved -> Row(
                        Modifier.scale(displayScale.value),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Filled.CheckCircle, null, Modifier.size(22.dp), tint = levelGreen)
                        Spacer(Modifier.width(6.dp))
                        // A saved result can carry the accent note that PrerecordViewModel appends.
                        Text("${fb.name} 已记录发音「${fb.variantText}」" + (fb.message?.let { "；$it" } ?: ""), color = levelGreen,
                            fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    // Any feedback that is not saved lands here. When its message is null, the
                    // fixed retry text is shown instead.
                    fb != null -> Row(
                        Modifier.offset(x = shakeOffset.value.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(Icons.Filled.Warning, null, Modifier.size(22.dp), tint = levelRed)
                        Spacer(Modifier.width(6.dp))
                        // Unlike the saved branch, the message here replaces the text entirely
                        // rather than being appended after a separator.
                        Text(fb.message ?: "未记录，请重念", color = levelRed,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    else -> Text("念完一个名字，看到 ✓ 后再念下一个",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }

                // The permission prompt depends only on audioPerm.granted, so it shows in both
                // idle and guided mode.
                if (!audioPerm.granted) {
                    Spacer(Modifier.height(8.dp))
                    Text("需要麦克风权限，请授权", color = levelRed)
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Each button gets weight 1f, so the two split the row width evenly
                        // whatever their label lengths.
                        TextButton({ audioPerm.request() }, modifier = Modifier.weight(1f)) { Text("授权") }
                        TextButton({ audioPerm.openSettings() }, modifier = Modifier.weight(1f)) { Text("设置") }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // idle 控制行：开始引导（主 CTA）；零候选时显示粘贴名单；引导中仅暂停/跳过/停止
                if (!guidedActive.value) {
                    // With no candidates, the only action is to set showPaste to true; nothing in
                    // this file sets it back to false.
                    if (candidates.value.isEmpty()) {
                        // 空状态引导
                        Button({ showPaste.value = true }, Modifier.fillMaxWidth(0.7f).height(52.dp),
                            shape = RoundedCornerShape(14.dp)) {
                            Text("粘贴名单开始（支持「。」分隔）", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                    } else {
                        // Without microphone permission a tap asks for it; the prompt above also
                        // offers request and settings. The button is disabled while processing or
                        // when no names remain.
                        Button({ if (audioPerm.granted) vm.startGuided() else audioPerm.request() }, Modifier.fillMaxWidth(0.7f).height(52.dp),
                            enabled = !processing.value && remaining > 0,
                            shape = RoundedCornerShape(14.dp)) {
                            // The label gets the same construction-time remaining and doneCount
                            // values that also decide whether the button is enabled.
                            RemainingCountLabel(remaining, doneCount)
                        }
                    }
                    // The status line is part of the idle branch, so it is hidden for as long as a
                    // guided session is active.
                    if (status.value != null) { Spacer(Modifier.height(6.dp))
                        Text(status.value!!, color = MaterialTheme.colorScheme.primary) }
                } else {
                    // In a session the start button is replaced by three equal-width actions, each
                    // routed directly to a PrerecordViewModel call.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // MicToggleLabel gets the State object rather than its value, so the label
                        // can read guidedMicOn itself.
                        Button({ vm.toggleGuidedPause() }, modifier = Modifier.weight(1f).height(48.dp)) { MicToggleLabel(guidedMicOn) }
                        OutlinedButton({ vm.skipTarget() }, modifier = Modifier.weight(1f).height(48.dp)) { Text("跳过") }
                        OutlinedButton({ vm.stopGuided() }, modifier = Modifier.weight(1f).height(48.dp)) { Text("停止") }
                    }
                }
                }   // Column
            }   // Box

            // 候选人列表：高亮当前念读目标 + 已采指示
            Text("候选人名单（高亮=当前念读，绿√=已校准）",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall)
            // weight(1f) gives the list whatever height the sections above leave over, so long
            // lists scroll inside it instead of pushing the controls off screen. The listState
            // passed in from outside holds the scroll position.
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by candidateId, so they keep their identity and state when the
                // list reorders. Compose's lazy lists reject duplicate keys, so each candidateId
                // must be unique in the list.
                itemsIndexed(candidates.value, key = { _, c -> c.candidateId }) { idx, c ->
                    CandidateItem(c, idx, target, guidedActive.value, actionTarget)
                }
            }
        }
    }
}

/** 单个候选人列表项 composable */
@Composable
private fun CandidateItem(
    c: CandidateWithVariantCount, idx: Int, target: GuidedTarget?,
    guidedActive: Boolean, actionTarget: MutableState<CandidateWithVariantCount?>
) {
    // Only in guided mode is a row marked: the one whose candidate is the current target.
    val isCurrent = guidedActive && target?.candidateId == c.candidateId
    // A candidate counts as calibrated from its first variant, as uncalibratedCount counts it.
    val done = c.variantCount >= 1
    // The headline is bold only for the current target, and the supporting text always shows the
    // raw variant count, including zero.
    ListItem(
        headlineContent = {
            Text(c.formalName,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
        },
        supportingContent = { Text("变体${c.variantCount}") },
        leadingContent = {
            when {
                // The current-target check comes first. For example, a candidate with variantCount
                // 2 that is the current target shows the voice icon, not the green check.
                isCurrent -> Icon(Icons.Filled.RecordVoiceOver, null, tint = MaterialTheme.colorScheme.primary)
                // A candidate that is neither current nor calibrated hits the else branch and gets
                // no leading icon.
                done -> Icon(Icons.Filled.CheckCircle, null, tint = levelGreen)
                else -> null
            }
        },
        trailingContent = {
            IconButton(onClick = { actionTarget.value = c }) {
                // This is the only icon with a content description, and tapping it stores this
                // row's candidate in actionTarget.
                Icon(Icons.Filled.MoreVert, "操作")
            }
        },
    )
}
