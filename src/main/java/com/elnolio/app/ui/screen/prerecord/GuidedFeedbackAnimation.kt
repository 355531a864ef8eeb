/*
 * Runs a one-shot feedback animation on two Animatable values that the caller owns. run suspends
 * until the animation ends, so it must be called from a coroutine.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring

/**
 * 引导反馈动画：已保存 → 从小弹跳放大；未保存 → 横向抖动。
 */
class GuidedFeedbackAnimation(
    private val feedback: GuidedFeedback?,
    private val fbScale: Animatable<Float, AnimationVector1D>,
    private val fbShake: Animatable<Float, AnimationVector1D>,
) {
  suspend fun run() {
    when {
      feedback?.saved == true -> {
        // Snapping to 0.3 first makes each run pop up from small, even when scale is already at 1.
        // Damping 0.45 lets it overshoot.
        fbScale.snapTo(0.3f)
        fbScale.animateTo(
            1f, spring(dampingRatio = 0.45f, stiffness = 600f))
      }
      feedback != null -> {
        // Any non-null feedback that is not saved shakes. Null feedback runs nothing.
        fbShake.animateTo(
            0f, keyframes {
              durationMillis = 400
              -8f at 50
              8f at 150
              -5f at 250
              0f at 360
            })
      }
    }
  }
}
