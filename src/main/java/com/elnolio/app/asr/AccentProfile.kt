/*
 * Keeps a per-group count of confirmed pinyin confusions, each group being an initial pair (S1–S6)
 * or a final pair (F1–F4), and treats two syllables as equivalent once their group reaches the
 * threshold. Callers record confirmations with count, persist the map with toJson and restore it
 * with fromJson, and query isEquivalent. isEquivalent splits both syllables and checks the one
 * differing part against the activated groups.
 */
package com.elnolio.app.asr

/**
 * 口音/发音画像。记录用户确认过的等价混读对（如 en↔eng）的次数，
 * 累计达阈值后才"激活"该混读为等价对。
 *
 * 激活逻辑：每确认一次某等价组 → 计数 +1；count >= ACTIVATE_THRESHOLD 后该组激活。
 */
class AccentProfile private constructor(
    private val counts: MutableMap<String, Int> = mutableMapOf()
) {
    companion object {
        /** 同一混读确认此次数后才激活 */
        const val ACTIVATE_THRESHOLD = 2

        // 等价组：每组 = 声母映射或韵母映射，(A, B) 表示 A 与 B 互为等价
        val INITIAL_PAIRS = mapOf(
            "S1" to ("zh" to "z"), "S2" to ("ch" to "c"), "S3" to ("sh" to "s"),
            "S4" to ("n" to "l"), "S5" to ("r" to "l"), "S6" to ("r" to "y")
        )
        val FINAL_PAIRS = mapOf(
            "F1" to ("en" to "eng"), "F2" to ("in" to "ing"),
            "F3" to ("an" to "ang"), "F4" to ("un" to "ong")
        )
        /**
         * Used by count and fromJson to drop unknown group keys.
         */
        val ALL_GROUPS: Set<String> = INITIAL_PAIRS.keys + FINAL_PAIRS.keys

        /** 取音节的声母（无声母返回空串）与韵母（整音节当韵母），供对齐判"声异/韵异" */
        fun split(syllable: String): Pair<String, String> {
            // The two-letter initials are listed before z/c/s, so "zhang" splits as ("zh", "ang")
            // rather than ("z", "hang").
            for (i in INITIALS) if (syllable.startsWith(i))
                return i to syllable.substring(i.length) // 返回 (声母, 韵母)
            // A syllable with no listed initial, e.g. "ang", yields ("", "ang"); because y and w
            // are listed, "yin" gives ("y", "in").
            return "" to syllable
        }

        private val INITIALS = listOf(
            "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l",
            "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"
        )

        /** 判 x 与 y 属于 table 中哪个等价组，没有返回 null */
        fun groupOf(x: String, y: String, table: Map<String, Pair<String, String>>): String? =
            table.entries.firstOrNull { (_, p) -> (p.first == x && p.second == y) || (p.first == y && p.second == x) }?.key

        fun fromJson(json: String?): AccentProfile {
            val m = mutableMapOf<String, Int>()
            if (!json.isNullOrBlank()) {
                json.split(',').forEach { kv ->
                    val p = kv.split('=')
                    // Each entry needs exactly one '=', a known key and a positive integer, so
                    // "F1=3,X9=2,S1=0" keeps only F1=3; a repeated key keeps its last value.
                    if (p.size == 2 && p[0] in ALL_GROUPS) p[1].toIntOrNull()?.let { if (it > 0) m[p[0]] = it }
                }
            }
            return AccentProfile(m)
        }

        /** 描述一组混读，未知组原样返回 */
        fun describe(group: String): String {
            val (a, b) = when (group) {
                "S1" -> "zh" to "z"; "S2" -> "ch" to "c"; "S3" -> "sh" to "s"
                "S4" -> "n" to "l"; "S5" -> "r" to "l"; "S6" -> "r" to "y"
                "F1" -> "en" to "eng"; "F2" -> "in" to "ing"
                "F3" -> "an" to "ang"; "F4" -> "un" to "ong"
                else -> return group
            }
            // For example "F1" gives "en↔eng".
            return "$a↔$b"
        }
    }

    /** 计数已达阈值的等价混读组 */
    val activated: Set<String> get() = counts.filterValues { it >= ACTIVATE_THRESHOLD }.keys

    /** 记一次某等价组的确认，未知组忽略 */
    fun count(group: String) {
        if (group in ALL_GROUPS) counts[group] = (counts[group] ?: 0) + 1
    }

    /** a 与 b 是否只在声母或韵母上不同，且该差异属于已激活的等价组 */
    fun isEquivalent(a: String, b: String): Boolean {
        // Identical syllables are not reported as a confusion.
        if (a == b) return false
        val (ia, fa) = split(a)
        val (ib, fb) = split(b)
        // Exactly one part may differ: "shen" vs "seng" gives ("sh", "en") and ("s", "eng"), so
        // both parts differ and the result is false even with S3 and F1 active.
        return if (fa == fb && ia != ib) isActivatedPair(ia, ib, INITIAL_PAIRS)
        else if (ia == ib && fa != fb) isActivatedPair(fa, fb, FINAL_PAIRS)
        else false
    }

    /** 是否存在已激活的等价混读 */
    fun hasActivated(): Boolean = activated.isNotEmpty()

    private fun isActivatedPair(x: String, y: String, table: Map<String, Pair<String, String>>): Boolean {
        for ((g, p) in table) {
            // A group confirmed once (count 1 < 2) does not match yet, and either order of the
            // pair matches.
            if ((counts[g] ?: 0) >= ACTIVATE_THRESHOLD) {
                if ((p.first == x && p.second == y) || (p.first == y && p.second == x)) return true
            }
        }
        return false
    }

    /**
     * An empty map gives "", which fromJson reads back as an empty profile.
     */
    fun toJson(): String = counts.entries.joinToString(",") { "${it.key}=${it.value}" }
}
