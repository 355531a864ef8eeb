package com.elnolio.app.ui.screen.prerecord

/** 引导录音的一个目标候选人。 */
data class GuidedTarget(
    val candidateId: Long,
    val seq: Int,
    val formalName: String,
    val speakText: String,
    val distinctionTag: String,
)
