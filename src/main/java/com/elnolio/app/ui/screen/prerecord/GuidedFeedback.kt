package com.elnolio.app.ui.screen.prerecord

/** 某候选人引导录音的结果反馈。 */
data class GuidedFeedback(
    val name: String,
    val saved: Boolean,
    val variantText: String? = null,
    val confusedWith: String? = null,
    val message: String? = null,
)
