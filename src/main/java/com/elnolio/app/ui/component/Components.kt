/*
 * Compose building blocks for a name-checking screen: a name card colored by similarity level, a
 * button for marking a name inconsistent, progress displays, a level badge and microphone and
 * volume visuals. Each composable takes plain values and callbacks from its caller and keeps only
 * animation or display state of its own. The volume-driven parts (LevelMeterBar and AudioWaveform)
 * pass the raw level through the same square-root normalisation, so one level gives the same 0..1
 * value in both. MicBreathingIndicator takes no input and runs entirely on an infinite transition.
 */
package com.elnolio.app.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnolio.app.data.model.SimilarityLevel
import com.elnolio.app.ui.theme.*
import kotlinx.coroutines.delay
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * 大字体的姓名显示卡片。
 * 颜色跟随相似度等级整体变色：绿/黄/红。
 * 未匹配成功（null）时显示中性深色，文案为"等待语音…"。
 */
@Composable
fun ColorNameCard(
    seq: Int,
    name: String,
    similarity: Float?,
    level: SimilarityLevel?,
    modifier: Modifier = Modifier
) {
    // A null level means no match yet, so the card uses a fixed neutral color instead of one of
    // the three level colors.
    val levelColor = when (level) {
        null -> Color(0xFF455A64)
        SimilarityLevel.GREEN -> levelGreen
        SimilarityLevel.YELLOW -> levelYellow
        SimilarityLevel.RED -> levelRed
    }
    // The container color animates toward the new level color, so the card fades between green,
    // yellow and red instead of jumping.
    val animatedColor by animateColorAsState(levelColor, label = "levelColor")

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = animatedColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "第 $seq 个姓名",
                fontSize = 14.sp,
                color = Color.White.copy(alpha = 0.85f)
            )
            Text(
                text = name,
                style = bigNameStyle,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 8.dp)
            )
            // The text depends only on similarity and the color only on level, so the two can
            // disagree if the caller passes one without the other. A similarity of 87.34f is shown
            // with one decimal as 87.3.
            Text(
                text = similarity?.let { "相似度 ${"%.1f".format(it)}%" } ?: "等待语音…",
                fontSize = 18.sp,
                color = Color.White.copy(alpha = 0.9f),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 大号"标记不一致"按钮：已标记时换色，可再次点击取消标记。
 */
@Composable
fun MarkInconsistentButton(
    marked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The button does not flip its own state. The caller must toggle marked in onClick for the
    // color and label to change.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (marked) Color(0xFF8D6E63) else levelRed
        ),
        shape = RoundedCornerShape(16.dp)
    ) {
        Text(
            text = if (marked) "已标记不一致（点击取消）" else "标记不一致：显示与选票不符",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** 带标签和计数的进度条。 */
@Composable
fun VoteProgress(label: String, current: Int, total: Int, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            Text("$current / $total", style = MaterialTheme.typography.bodySmall)
        }
        // The lambda guards against total 0. For example, 3 of 12 gives 0.25.
        LinearProgressIndicator(
            progress = { if (total > 0) current.toFloat() / total else 0f },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .height(6.dp)
        )
    }
}

/** 小标签：显示相似度等级。 */
@Composable
fun LevelBadge(level: SimilarityLevel) {
    // The when covers every level, so adding a level to the enum forces a new badge entry here.
    val (text, color) = when (level) {
        SimilarityLevel.GREEN -> "绿" to levelGreen
        SimilarityLevel.YELLOW -> "黄" to levelYellow
        SimilarityLevel.RED -> "红" to levelRed
    }
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 音量归一化：平方根放大让小音量也明显，clamp 到 0..1。 */
private fun volumeNorm(level: Float): Float = sqrt(level * 2.2f).coerceIn(0f, 1f)

/**
 * 麦克风动画：麦克风图标 + 平滑呼吸缩放 + 两圈交错向外扩散的暗淡波纹。
 */
@Composable
fun MicBreathingIndicator(modifier: Modifier = Modifier) {
    // A single infinite transition drives the pulse and both rings. The pulse reverses, so one
    // full grow-and-shrink takes 2500 ms.
    val inf = rememberInfiniteTransition(label = "breath")
    // 平滑呼吸缩放：1.00 → 1.08 → 1.00
    val pulse by inf.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1250),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breathScale"
    )
    // 两圈交错向外扩散的暗淡波纹（相位差 1 秒，2 秒一圈）
    val ring1 by inf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2000, easing = LinearOutSlowInEasing)),
        label = "rippleA"
    )
    // This ring uses the same 2000 ms spec as ring1 but starts 1000 ms later. The two rings
    // therefore stay half a cycle apart, and a new ring starts as the previous one reaches
    // mid-spread.
    val ring2 by inf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearOutSlowInEasing),
            initialStartOffset = StartOffset(1000)
        ),
        label = "rippleB"
    )

    // The rings are drawn before the center ball so the ball sits on top. Each ring scales up to
    // 2.2x while its alpha drops to zero; at p = 0.5 it is at 1.6x with alpha 0.175. scale only
    // affects drawing, not layout, so at 56 × 2.2 = 123.2 dp the rings draw beyond this 96 dp box.
    Box(modifier = modifier.size(96.dp), contentAlignment = Alignment.Center) {
        // 两圈交错扩散的暗淡波纹
        listOf(ring1, ring2).forEach { p ->
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .scale(1f + p * 1.2f)          // 从 1x 扩到 2.2x
                    .background(
                        recordingBlue.copy(alpha = 0.35f * (1f - p)),  // 暗淡，渐隐
                        CircleShape
                    )
            )
        }
        // 中心平滑呼吸球 + 麦克风图标
        Box(
            modifier = Modifier
                .size(56.dp)
                .scale(pulse)
                .background(recordingBlue, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Mic,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(26.dp)
            )
        }
    }
}

/** 当前音量简易电平条（取平方根让小音量也明显）。 */
@Composable
fun LevelMeterBar(level: Float, modifier: Modifier = Modifier) {
    // The normalisation is sqrt(level × 2.2) clamped to 0..1. A level of 0.1 gives about 0.47, and
    // any level of about 0.455 or more reaches 1.
    val norm = volumeNorm(level)
    // The 0.02 floor keeps a sliver of bar visible at silence. The short 90 ms tween smooths jumps
    // between volume updates.
    val animated by animateFloatAsState(
        targetValue = norm.coerceIn(0.02f, 1f),
        animationSpec = tween(90),
        label = "volWidth"
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .background(Color.White.copy(alpha = 0.22f), RoundedCornerShape(4.dp))
    ) {
        // The gradient is sized to this fill box, not the track, so the red end always sits at the
        // tip of the current fill.
        Box(
            modifier = Modifier
                .fillMaxWidth(animated)
                .height(8.dp)
                .background(
                    Brush.horizontalGradient(listOf(levelGreen, levelYellow, levelRed)),
                    RoundedCornerShape(4.dp)
                )
        )
    }
}

/**
 * 音量波形动画：12 根竖条，随当前音量整体联动抖动，
 * 不同条通过位置权重（中间高两边低）形成波形形状。
 */
@Composable
fun AudioWaveform(level: Float, active: Boolean, modifier: Modifier = Modifier) {
    val bars = 12
    // The array needs one weight per bar and is indexed by bar position. The center bars get 1.0
    // and the edges get 0.35.
    val weights = remember { floatArrayOf(0.35f, 0.5f, 0.7f, 0.85f, 0.95f, 1.0f, 1.0f, 0.95f, 0.85f, 0.7f, 0.5f, 0.35f) }
    // Reading level through updated state lets the loop see the latest volume without restarting
    // the effect, which is keyed only on active.
    val levelState = rememberUpdatedState(level)
    // This holds one target height per bar, roughly in 0..1, before scaling to dp.
    val heightsTarget = remember { mutableStateOf(List(bars) { 0f }) }

    // 激活时周期性重抽目标高度，音量越大切换越快
    LaunchedEffect(active) {
        // active here is the value captured when the effect launched. A change of active cancels
        // this coroutine and starts a new one; when the new value is false, the loop does not run.
        while (active) {
            val norm = volumeNorm(levelState.value)
            // Each target is weight × norm × a random factor in [0.55, 1.0). For the center bar at
            // norm 0.5, this gives about 0.275 to 0.5.
            heightsTarget.value = List(bars) { i -> weights[i] * norm * (0.55f + Random.nextFloat() * 0.45f) }
            // Louder input redraws faster: norm 0 gives 200 ms, 0.5 gives 135 ms and 1 gives 70
            // ms, within the 70..200 bounds.
            delay((200 - 130 * norm).toLong().coerceIn(70L, 200L))
        }
    }
    Row(
        modifier = modifier.height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        for (i in 0 until bars) {
            // bars is constant, so these animate calls run in the same order on every composition.
            // Heights span 6..36 dp, which fits the 36 dp row. When inactive, every bar eases to 6
            // dp while heightsTarget keeps its last values.
            val h by animateFloatAsState(
                targetValue = if (active) heightsTarget.value[i] * 30f + 6f else 6f,
                animationSpec = tween(110, easing = FastOutSlowInEasing),
                label = "wave$i"
            )
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(h.dp)
                    .background(
                        Brush.verticalGradient(listOf(accentBlue, Color(0xFF818CF8))),
                        RoundedCornerShape(2.dp)
                    )
            )
        }
    }
}

/** 校准进度环：环形进度 + 「已校准 X / Y 人」。 */
@Composable
fun ProgressRing(calibrated: Int, total: Int, modifier: Modifier = Modifier) {
    // A total of zero yields 0 instead of dividing by zero.
    val ratio = if (total > 0) calibrated.toFloat() / total else 0f
    val sweep by animateFloatAsState(
        targetValue = ratio,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
        label = "ringSweep"
    )
    // The theme color is read here because MaterialTheme cannot be read inside the non-composable
    // draw lambda below.
    val trackColor = MaterialTheme.colorScheme.outlineVariant
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(52.dp)) {
            Canvas(Modifier.size(52.dp)) {
                // The arc is inset by half the stroke width and shrunk by one full stroke width,
                // so the stroke stays inside the 52 dp canvas.
                val sw = 5.dp.toPx()
                val inset = sw / 2f
                drawArc(
                    color = trackColor,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - sw, size.height - sw),
                    style = Stroke(sw, cap = StrokeCap.Round)
                )
                // -90° starts the arc at twelve o'clock, and the sweep runs clockwise. A sweep of
                // 0.25 draws 90°.
                drawArc(
                    color = accentBlue,
                    startAngle = -90f,
                    sweepAngle = 360f * sweep,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - sw, size.height - sw),
                    style = Stroke(sw, cap = StrokeCap.Round)
                )
            }
            // The percentage uses the animated sweep, so it counts up with the ring. toInt
            // truncates, so 2 of 3 shows 66%.
            Text("${(sweep * 100).toInt()}%", fontSize = 12.sp, color = accentBlue, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // The label shows the raw counts immediately, while the ring and percentage are still
        // animating.
        Text("已校准 $calibrated / $total 人", style = MaterialTheme.typography.bodyMedium)
    }
}
