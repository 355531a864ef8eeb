/*
 * Matches Chinese speech-recognition text against candidate names by turning both into syllable
 * sequences through a per-character reading table, then taking the smallest syllable-level edit
 * distance. The table is loaded once from an asset by init, and init must run first: until then
 * every character is unknown, so expansion returns nothing and match returns null. pinyinSequences
 * expands characters with several readings into a capped set of combinations. minDistance compares
 * every pair of expansions, and match keeps the closest candidate, records ties and maps the
 * distance to a level and a fixed score. accentOffsetGroups and homophonePairs reuse the same
 * expansion and distance for diagnostics.
 */
package com.elnolio.app.asr

import android.content.res.AssetManager
import com.elnolio.app.data.model.SimilarityLevel
import java.io.IOException

/**
 * 拼音化最近邻匹配。
 *
 * 流程：
 *   1. [init] 从 assets/asr/pinyin_dict.txt 载入字→多音列表（每字最多 MAX_READINGS_PER_CHAR 个读音）
 *   2. [pinyinSequences] 把任意中文文本展开为拼音序列集合（多音字展开 + 上限）
 *   3. [match] 把 ASR 文本与候选姓名（及其别名变体）拼音化，按音节编辑距离取最小者
 *
 * GREEN/YELLOW/RED 定义见 SimilarityLevel。
 */
object PinyinMatcher {

    /** 多音字最多展开的读音个数，防组合爆炸。 */
    private const val MAX_READINGS_PER_CHAR = 4
    /**
     * Caps the sequences kept during expansion; with four readings per character, four such
     * characters already reach 256.
     */
    private const val MAX_COMBOS = 256

    /**
     * Volatile, so the unlocked checks in init and ready see a map that another thread has fully
     * built.
     */
    @Volatile private var dict: Map<Char, List<String>>? = null
    private val lock = Any()

    /** 幂等加载：进程内只读一次 asset。 */
    @Throws(IOException::class)
    fun init(assetManager: AssetManager) {
        if (dict != null) return
        synchronized(lock) {
            if (dict != null) return
            val map = HashMap<Char, List<String>>(21000)
            assetManager.open("asr/pinyin_dict.txt").bufferedReader().use { reader ->
                reader.forEachLine { line ->
                    val sp = line.indexOf(' ')
                    // Keeps only lines whose first space comes right after a single-character key;
                    // any other line is skipped.
                    if (sp != 1) return@forEachLine  // 单字符键
                    val ch = line[0]
                    val syl = line.substring(sp + 1)
                        .split(',')
                        .filter { it.isNotBlank() }
                        .take(MAX_READINGS_PER_CHAR)
                    // A character whose readings are all blank is left out, so readings treats it
                    // as unknown.
                    if (syl.isNotEmpty()) map[ch] = syl
                }
            }
            // Published only after the map is complete, so no partial table is ever visible; if
            // the asset throws, dict stays null and a later init retries.
            dict = map
        }
    }

    val ready: Boolean get() = dict != null

    private fun readings(ch: Char): List<String> = dict?.get(ch) ?: emptyList()

    /**
     * 任意中文文本（含标点/空格）展开为拼音序列集合。
     * 非汉字直接丢弃；多音字按读音展开（取前 MAX_READINGS_PER_CHAR 个读音）；
     * 组合结果上限 MAX_COMBOS，避免 8+ 汉字的病理输入。
     */
    fun pinyinSequences(text: String): List<List<String>> {
        // Keeps only the basic CJK ideograph block; digits, Latin letters, punctuation and
        // extension-block characters are dropped silently.
        val chars = text.filter { it.code in 0x4E00..0x9FFF }
        if (chars.isEmpty()) return emptyList()

        var acc: List<List<String>> = listOf(emptyList())
        for (ch in chars) {
            val rs = readings(ch)
            // A single unknown character empties the whole result rather than being skipped.
            if (rs.isEmpty()) return emptyList()  // 字典外的字 → 整段无法拼音化
            val next = ArrayList<List<String>>(acc.size * rs.size)
            outer@ for (prefix in acc) {
                for (r in rs) {
                    next.add(prefix + r)
                    // Once 256 is reached, each later character is combined only with the earliest
                    // prefixes; for example, with four readings, only the first 64 prefixes are
                    // extended.
                    if (next.size >= MAX_COMBOS) break@outer
                }
            }
            acc = next
        }
        // Removes repeated sequences, such as those produced when a character lists the same
        // reading twice.
        return acc.distinct()
    }

    /** 元素级编辑距离；每对元素走 AccentProfile 等价规则。 */
    private fun editDistance(a: List<String>, b: List<String>, accent: AccentProfile? = null): Int {
        val n = a.size; val m = b.size
        if (n == 0) return m
        if (m == 0) return n
        // Two-row Levenshtein: prev holds row i-1, starting with row 0 = 0..m.
        var prev = IntArray(m + 1) { it }
        var cur = IntArray(m + 1)
        for (i in 1..n) {
            cur[0] = i
            for (j in 1..m) {
                val eq = a[i - 1] == b[j - 1] || (accent != null && accent.isEquivalent(a[i - 1], b[j - 1]))
                val sub = if (eq) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + sub)
            }
            // After the swap prev holds the row just filled, so prev[m] is the answer; [zhang,san]
            // against [zhang,shan] gives 1.
            val t = prev; prev = cur; cur = t
        }
        return prev[m]
    }

    /**
     * Returns Int.MAX_VALUE when either list is empty.
     */
    private fun minDistance(a: List<List<String>>, b: List<List<String>>, accent: AccentProfile? = null): Int {
        var best = Int.MAX_VALUE
        for (x in a) for (y in b) {
            val d = editDistance(x, y, accent)
            if (d < best) { best = d; if (d == 0) return 0 }
        }
        return best
    }

    /**
     * text 与 candidates（id → 姓名）逐一比较，取拼音化最小距离的候选。
     * [variants]：[candidateId → 别名变体列表]；别名命中的距离与姓名本身同样参与比较和分级。
     */
    fun match(
        text: String,
        candidates: List<Pair<Long, String>>,
        variants: Map<Long, List<String>> = emptyMap(),
        accent: AccentProfile? = null
    ): PinyinMatch? {
        val seqs = pinyinSequences(text)
        if (seqs.isEmpty() || candidates.isEmpty()) return null

        var bestId = -1L; var bestName: String? = null; var bestDist = Int.MAX_VALUE
        val tieNames = mutableListOf<String>()
        var bestVariant: String? = null

        for ((id, name) in candidates) {
            val cs = pinyinSequences(name)
            val vs = variants[id].orEmpty()
            // A candidate is skipped when neither its name nor any alias expands.
            if (cs.isEmpty() && vs.all { pinyinSequences(it).isEmpty() }) continue
            // MAX_VALUE marks an unexpandable name, so any expandable alias beats it.
            val candMain = if (cs.isEmpty()) Int.MAX_VALUE else minDistance(seqs, cs, accent)
            var variantHit: String? = null
            var candVar = candMain
            for (v in vs) {
                val ps = pinyinSequences(v); if (ps.isEmpty()) continue
                val d = minDistance(seqs, ps, accent)
                // The strict comparison lets the name win over an alias at equal distance, and the
                // first alias win among equal aliases; variantHit stays null when the name is
                // closest.
                if (d < candVar) { candVar = d; variantHit = v }
            }
            if (candVar == Int.MAX_VALUE) continue
            when {
                // The earliest candidate at the best distance wins, and tieNames holds only the
                // later ones.
                candVar < bestDist -> { bestDist = candVar; bestId = id; bestName = name; bestVariant = variantHit; tieNames.clear() }
                // The list is cleared whenever a strictly closer candidate appears.
                candVar == bestDist -> tieNames += name
            }
        }
        val name = bestName ?: return null
        val hasTie = tieNames.isNotEmpty()
        // Example: best 0 with another candidate also at 0 gives YELLOW and ambiguous; a distance
        // of 1 gives YELLOW; 2 or more gives RED.
        val level: SimilarityLevel = when {
            hasTie && bestDist == 0 -> SimilarityLevel.YELLOW   // 精确并列需人工挑
            bestDist == 0 -> SimilarityLevel.GREEN
            bestDist == 1 -> SimilarityLevel.YELLOW
            else -> SimilarityLevel.RED
        }
        val similarity = when (level) {
            // GREEN=95 · YELLOW=83 · RED=70
            SimilarityLevel.GREEN -> 95f
            SimilarityLevel.YELLOW -> 83f
            SimilarityLevel.RED -> 70f
        }
        return PinyinMatch(
            candidateId = bestId, name = name,
            distance = bestDist, recognizedText = text,
            similarity = similarity, level = level,
            ambiguous = hasTie, tiedNames = tieNames.toList(),
            matchedVariant = bestVariant
        )
    }

    // ------------------------------------------------------------------
    // Debug/categorization API
    // ------------------------------------------------------------------

    /**
     * 说-听差异的口音分组名。取两者首个拼音序列，音节数相同时逐音节比较；
     * 声母差异→AccentProfile.INITIAL_PAIRS 分组名、
     * 韵母差异→FINAL_PAIRS 分组名。
     */
    fun accentOffsetGroups(target: String, heard: String): List<String> {
        // Uses only the first expansion, so a character with several readings is judged by its
        // first listed reading.
        val st = pinyinSequences(target).firstOrNull() ?: return emptyList()
        val hs = pinyinSequences(heard).firstOrNull() ?: return emptyList()
        if (st.size != hs.size) return emptyList()
        val dist = editDistance(st, hs)
        // 差异过大时不做归类。
        if (dist > 2) return emptyList()
        val groups = mutableListOf<String>()
        for (i in st.indices) {
            if (st[i] == hs[i]) continue
            val (ti, tf) = AccentProfile.split(st[i])
            val (hi, hf) = AccentProfile.split(hs[i])
            // One syllable can add both an initial group and a final group; pairs not found in the
            // tables add nothing.
            if (ti != hi) AccentProfile.groupOf(ti, hi, AccentProfile.INITIAL_PAIRS)?.let { groups += it }
            if (tf != hf) AccentProfile.groupOf(tf, hf, AccentProfile.FINAL_PAIRS)?.let { groups += it }
        }
        return groups
    }

    /**
     * 姓名中拼音距离不超过 1 的同音/近音组合（名字 A、名字 B、距离）。
     */
    fun homophonePairs(names: List<String>): List<Triple<String, String, Int>> {
        // Names that do not expand are dropped before pairing.
        val withSeqs = names.map { it to pinyinSequences(it) }.filter { it.second.isNotEmpty() }
        val pairs = mutableListOf<Triple<String, String, Int>>()
        for (i in 0 until withSeqs.size) {
            for (j in i + 1 until withSeqs.size) {
                // No accent profile is passed, so only exact syllable equality counts; each
                // unordered pair is checked once, in input order.
                val d = minDistance(withSeqs[i].second, withSeqs[j].second)
                if (d <= 1) pairs += Triple(withSeqs[i].first, withSeqs[j].first, d)
            }
        }
        return pairs
    }
}
