package com.elnolio.app.ui.screen.prerecord

import androidx.compose.runtime.MutableState

import com.elnolio.app.data.model.CandidateWithVariantCount

/** 点击候选人时将其设为当前操作对象。 */
internal fun actionTargetSetter(
    candidate: CandidateWithVariantCount,
    actionTarget: MutableState<CandidateWithVariantCount?>,
): () -> Unit = { actionTarget.value = candidate }
