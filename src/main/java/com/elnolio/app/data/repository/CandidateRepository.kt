/*
 * Wraps the AppDatabase DAOs for one task's candidates, their pronunciation variants, voice
 * templates and accent profile, turning CandidateEntity rows into Candidate models. Reads come
 * either as Flows mapped to models or as one-shot suspend queries, and every write is a suspend
 * call straight to a DAO. importBatch parses delimited text and replaces the task's candidates,
 * voice templates and variants only when at least one line is valid. clearVariants,
 * clearVariantsFor and renameCandidate each pair deleting samples with clearing the calib-skipped
 * flag, so a candidate's recorded samples and its skip state change together.
 */
package com.elnolio.app.data.repository

import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.data.db.entity.AccentProfileEntity
import com.elnolio.app.data.db.entity.CandidateEntity
import com.elnolio.app.data.db.entity.PronunciationVariantEntity
import com.elnolio.app.data.model.Candidate
import com.elnolio.app.data.model.CandidateWithVariantCount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** CandidateEntity 仓库：候选人 CRUD、文本批量导入、发音样本与口音画像管理。 */
class CandidateRepository(private val db: AppDatabase) {

    /**
     * Cap checked only by addVariant; once a candidate has this many variants, further texts are
     * ignored.
     */
    private val maxVariantsPerCandidate = 4

    /** 该任务下的候选人（附已有发音样本数）。 */
    fun observeWithVariantCount(taskId: Long): Flow<List<CandidateWithVariantCount>> =
        db.candidateDao().observeWithVariantCount(taskId)

    fun observeByTask(taskId: Long): Flow<List<Candidate>> =
        db.candidateDao().observeByTask(taskId).map { rows -> rows.map { it.toModel() } }

    suspend fun getByTask(taskId: Long): List<Candidate> =
        db.candidateDao().getByTask(taskId).map { it.toModel() }

    suspend fun getById(id: Long): Candidate? =
        db.candidateDao().getById(id)?.toModel()

    /**
     * A blank speakText is stored as formalName, so every candidate has spoken text; the DAO
     * insert's Long result is returned unchanged.
     */
    suspend fun add(taskId: Long, seq: Int, formalName: String, speakText: String, tag: String): Long =
        db.candidateDao().insert(
            CandidateEntity(taskId = taskId, seq = seq, formalName = formalName,
                speakText = speakText.ifBlank { formalName }, distinctionTag = tag)
        )

    /** 按模型整体覆盖候选人记录（跳过标记复位）。 */
    suspend fun update(candidate: Candidate) {
        // calibSkipped is not passed to this positional constructor, so the entity's default for
        // that field is written instead of the stored value.
        db.candidateDao().update(
            CandidateEntity(candidate.candidateId, candidate.taskId, candidate.seq,
                candidate.formalName, candidate.speakText, candidate.distinctionTag)
        )
    }

    /**
     * 文本导入。每行格式：`数字,姓名[,别称[,区分标签]]`（分隔符可为英文逗号、全角逗号或制表符），
     * 或首格即姓名：`姓名[,别称[,区分标签]]`（自动顺延编号）。空行与 `#` 注释忽略。
     * 替换式：原候选人（含其声纹模板与发音样本）清空重建；无有效行时不清空。
     * @return 成功导入人数
     */
    suspend fun importBatch(taskId: Long, text: String): Int {
        // trim 每行，空行与 # 注释跳过。
        val raw = text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("#") }
        // Counts only lines without an explicit number, so explicit numbers never shift it:
        // "Zhang", "5,Wang", "Li" get seq 1, 5 and 2.
        var autoSeq = 0
        val entities = raw.mapNotNull { line ->
            val cells = line.split(',', '，', '\t').map { it.trim() }
            // Drops lines whose first cell is blank, such as ",Wang".
            if (cells.isEmpty() || cells[0].isBlank()) return@mapNotNull null
            // 第一格为数字且至少两格 → 显式序号；否则第一格即姓名 → 自动编号。
            val (seq, name, speakName, tag) =
                if (cells.size >= 2 && cells[0].toIntOrNull() != null) {
                    // Reached only for an integer first cell with at least two cells; a lone "42"
                    // takes the else branch and becomes a name with an auto number.
                    val n = cells[0].toInt()
                    // An explicit number followed by a blank name, as in "3,,x", skips the whole
                    // line.
                    val name = cells.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // Example "3,Li Lei,Lei,A" gives seq 3, name Li Lei, spoken Lei, tag A;
                    // without a third cell the spoken text falls back to the name.
                    Quad(n, name, cells.getOrNull(2)?.takeIf { it.isNotBlank() } ?: name,
                        cells.getOrNull(3).orEmpty())
                } else {
                    autoSeq += 1
                    Quad(autoSeq, cells[0], cells.getOrNull(1)?.takeIf { it.isNotBlank() } ?: cells[0],
                        cells.getOrNull(2).orEmpty())
                }
            if (name.isBlank()) null
            else CandidateEntity(taskId = taskId, seq = seq, formalName = name,
                speakText = speakName, distinctionTag = tag)
        }
        // Text with only blanks, comments or rejected lines returns 0 and leaves the existing
        // candidates untouched.
        if (entities.isEmpty()) return 0
        // Existing candidates, voice templates and variants are all deleted first, so the new list
        // fully replaces them.
        db.candidateDao().deleteByTask(taskId)
        db.voiceTemplateDao().deleteByTask(taskId)
        db.pronunciationVariantDao().deleteByTask(taskId)
        db.candidateDao().insertAll(entities)
        return entities.size
    }

    /** 导入时解析出的一行：序号、正式名、读法、区分标签。 */
    private data class Quad(val seq: Int, val name: String, val speakName: String, val tag: String)

    /**
     * 给候选人加一条发音样本。逐条追加、与已有样本去重、上限 4。
     */
    suspend fun addVariant(candidateId: Long, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val existing = db.pronunciationVariantDao().getByCandidate(candidateId)
        /**
         * Compared after trimming and case-sensitive, so "Lei " matches an existing "Lei", but
         * "lei" does not.
         */
        if (existing.any { it.variantText == t }) return   // 去重
        if (existing.size >= maxVariantsPerCandidate) return   // 上限 4
        db.pronunciationVariantDao().insert(
            PronunciationVariantEntity(
                candidateId = candidateId,
                variantText = t,
                createdAt = System.currentTimeMillis(),
            )
        )
    }

    /** 某任务全部样本（候选人→变体列表）。 */
    suspend fun variantsForTask(taskId: Long): Map<Long, List<String>> =
        db.pronunciationVariantDao().getByTask(taskId)
            .groupBy({ it.candidateId }, { it.variantText })

    /** 清空某任务全部发音样本 + 校准跳过标记 + 口音画像。 */
    suspend fun clearVariants(taskId: Long) {
        db.pronunciationVariantDao().deleteByTask(taskId)
        // Skip flags and the accent profile are cleared together with the samples, so the whole
        // task's calibration starts over.
        db.candidateDao().resetCalibSkipped(taskId)
        db.accentProfileDao().deleteByTask(taskId)
    }

    /** 某任务 AccentProfile 画像 JSON（原始 JSON）；无则 null。 */
    suspend fun accentProfileJson(taskId: Long): String? =
        db.accentProfileDao().getByTask(taskId)?.profileJson

    /** 存某任务 AccentProfile 画像。 */
    suspend fun saveAccentProfileJson(taskId: Long, json: String) {
        // Upsert keeps one profile per task, and saving again overwrites the earlier JSON.
        db.accentProfileDao().upsert(AccentProfileEntity(taskId, json))
    }

    /** 设置某候选人的校准跳过标记。 */
    suspend fun setSkipped(candidateId: Long, skipped: Boolean) {
        db.candidateDao().setCalibSkipped(candidateId, skipped)
    }

    /** 该任务下"还没被校准过"的候选人数。 */
    suspend fun uncalibratedCount(taskId: Long): Int = db.candidateDao().uncalibratedCount(taskId)

    /** 重录单个候选人：删其样本 + 清跳过标记（不影响其他候选人）。 */
    suspend fun clearVariantsFor(candidateId: Long) {
        db.pronunciationVariantDao().deleteByCandidate(candidateId)
        db.candidateDao().setCalibSkipped(candidateId, false)
    }

    /**
     * 重命名候选人（正式名、读法、区分标签），并清除跳过标记。
     * 同时删除该候选人的发音样本。
     */
    suspend fun renameCandidate(candidateId: Long, formalName: String, speakText: String, tag: String) {
        // An unknown id returns without writing anything.
        val c = db.candidateDao().getById(candidateId) ?: return
        db.candidateDao().update(
            c.copy(
                formalName = formalName,
                speakText = speakText.ifBlank { formalName },
                distinctionTag = tag,
                calibSkipped = false,
            )
        )
        // Samples recorded for the old name are removed after the update, so the candidate must be
        // recorded again.
        db.pronunciationVariantDao().deleteByCandidate(candidateId)
    }

    /** 删除单个候选人。 */
    suspend fun deleteCandidate(candidateId: Long) {
        db.candidateDao().delete(candidateId)
    }

    /**
     * The mapping carries only these six fields, so the calib-skipped flag never reaches
     * Candidate.
     */
    private fun CandidateEntity.toModel() =
        Candidate(candidateId, taskId, seq, formalName, speakText, distinctionTag)
}
