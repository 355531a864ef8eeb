/*
 * Pairs a candidate's names with a similarity score and a SimilarityLevel.
 */
package com.elnolio.app.data.model

data class MatchResult(
    val candidateId: Long,
    val formalName: String,
    val speakText: String,
    val similarity: Float,
    val level: SimilarityLevel
)
