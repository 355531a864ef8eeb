/*
 * Candidate fields carried together with a variantCount number and a calibSkipped flag.
 */
package com.elnolio.app.data.model

data class CandidateWithVariantCount(
    val candidateId: Long,
    val seq: Int,
    val formalName: String,
    val speakText: String,
    val distinctionTag: String,
    val variantCount: Int,
    val calibSkipped: Boolean
)
