/*
 * Tallies one ballot's items by similarity level and inconsistency mark in a single pass, and
 * returns counts with flags that isSuspect combines; BatchChecker and DiffLocator both build on
 * validate.
 */
package com.elnolio.app.review

import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.data.model.SimilarityLevel

/**
 * 单张票的逐张校对。
 *
 * 可疑票规则（任意一条命中即为可疑票）：
 *   1. 条目数 ≠ 每张票应有的条目数
 *   2. 任一条目被标记为不一致（markedInconsistent）
 *   3. 任一条目的相似度等级为 RED
 */
object BallotValidator {

    /**
     * An item that is both RED and marked adds to redCount and markedCount alike.
     */
    data class ValidationResult(
        val itemCountOk: Boolean,
        val hasRed: Boolean,
        val hasMarked: Boolean,
        val redCount: Int,
        val markedCount: Int,
        val yellowCount: Int,
        val greenCount: Int
    ) {
        /**
         * Yellow items never make a ballot suspect.
         */
        fun isSuspect(): Boolean = !itemCountOk || hasRed || hasMarked
    }

    /**
     * @param items 该票的选票条目
     * @param namesPerBallot 每张票应有的条目数
     */
    fun validate(items: List<BallotItem>, namesPerBallot: Int): ValidationResult {
        var red = 0; var marked = 0; var yellow = 0; var green = 0
        items.forEach { item ->
            when (SimilarityLevel.fromString(item.level)) {
                SimilarityLevel.GREEN -> green++
                SimilarityLevel.YELLOW -> yellow++
                SimilarityLevel.RED -> red++
            }
            if (item.markedInconsistent) marked++
        }
        // Example: 5 items with namesPerBallot 6 fails itemCountOk even if all are GREEN.
        return ValidationResult(
            itemCountOk = items.size == namesPerBallot,
            hasRed = red > 0,
            hasMarked = marked > 0,
            redCount = red,
            markedCount = marked,
            yellowCount = yellow,
            greenCount = green
        )
    }
}
