package com.elnolio.app.asr

import com.elnolio.app.data.model.SimilarityLevel

/** 拼音匹配结果（[PinyinMatcher.match] 的返回结构）。 */
data class PinyinMatch(
    val candidateId: Long,
    val name: String,
    val distance: Int,
    val recognizedText: String,
    /** 相似度 */
    val similarity: Float,
    val level: SimilarityLevel,
    val ambiguous: Boolean,
    val tiedNames: List<String>,
    /** 命中的姓名或变体文本，可为 null */
    val matchedVariant: String?
)
