/*
 * Runs a calibration screen: it keeps a task's candidate list in candidateRepo and drives a guided
 * read-aloud session. Microphone frames go to the ASR engine for voice activity detection, each
 * finished segment is matched against every session candidate, and a clear hit on the current
 * target stores the recognized text as a pronunciation variant. One in-memory list of Entry
 * objects, whose done flags change in place, decides which target comes next. startGuided must run
 * first: it builds that list, publishes a target and then starts capture. Recognition gaps also
 * update a per-task accent profile, which is saved back to the repository.
 */
package com.elnolio.app.ui.screen.prerecord

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.app.asr.AccentProfile
import com.elnolio.app.asr.PinyinMatcher
import com.elnolio.app.audio.AudioRecorder
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlin.math.sqrt

/**
 * 校准界面 ViewModel。
 *
 *  1. 名单管理 —— 增/改/删候选人；
 *  2. 持续校准朗读 —— VAD 分段，每段 PCM **就地** 识别，说对即存 1 条变体，说错据反馈重念。
 *
 * 某名字识别不准时，可在本页单独对它「重新校准」（清其变体 → 须重新念出才入库），或「跳过」。
 */
class PrerecordViewModel(private val taskId: Long) : ViewModel() {

    private val candidateRepo = ServiceLocator.candidateRepo
    private val asrEngine = ServiceLocator.asrEngine
    private val audit = ServiceLocator.audit

    init {
        viewModelScope.launch { asrEngine.init(ServiceLocator.appContext) }
        viewModelScope.launch { accent = AccentProfile.fromJson(candidateRepo.accentProfileJson(taskId)) }
    }

    /** 本任务的口音档案，启动时从仓库载入。 */
    private var accent = AccentProfile.fromJson(null)
    /**
     * The recorder belongs to this ViewModel and is stopped through stopGuidedCapture, including
     * from onCleared.
     */
    private val recorder = AudioRecorder()

    /** 候选人名单（带每人变体计数）。 */
    val candidates = candidateRepo.observeWithVariantCount(taskId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The latest frame's RMS divided by 32768, so a frame with RMS 3277 shows about 0.1.
     */
    val level = MutableStateFlow(0f)
    /**
     * True while one segment is being recognized; startGuided refuses to start while it is set.
     */
    val processing = MutableStateFlow(false)
    val statusText = MutableStateFlow<String?>(null)

    // ---- 持续校准朗读会话 ----

    val guidedActive = MutableStateFlow(false)
    /** 校准麦克风是否在跑（暂停时为 false）。 */
    val guidedMicOn = MutableStateFlow(false)
    val guidedTarget = MutableStateFlow<GuidedTarget?>(null)
    val guidedSaved = MutableStateFlow(0)        // 本次会话已成功校准人数
    val guidedTotal = MutableStateFlow(0)        // 本次会话目标人数（开始时待校准人数）
    val guidedFeedback = MutableStateFlow<GuidedFeedback?>(null)
    val guidedComplete = MutableStateFlow(false)

    /**
     * A snapshot of candidates taken at startGuided. Skipping and successful saves flip done here
     * directly, so repository updates during a session do not change which targets remain.
     */
    private var guidedList: List<Entry> = emptyList()
    /**
     * Lets only one segment be processed at a time; segments that arrive while it is set are
     * dropped, not queued.
     */
    @Volatile
    private var segmentBusy = false
    /**
     * Counts consecutive rejected segments for one candidate id. The value -1 means no candidate
     * yet, and switching to another candidate restarts the count at zero.
     */
    private var rejectStreakFor: Long = -1L
    private var rejectStreak = 0

    private class Entry(
        val candidateId: Long,
        val seq: Int,
        val formalName: String,
        val speakText: String,
        val tag: String,
        var done: Boolean,
    )

    /** 语音引擎未就绪或初始化失败时返回提示文字，否则返回 null。 */
    fun asrStatus(): String? = when {
        !asrEngine.ready -> "语音模型加载中，请稍候…"
        !asrEngine.available -> "语音引擎初始化失败：" + (asrEngine.initError ?: "未知错误")
        else -> null
    }

    /** Re-record this name (clears its variants → must be spoken again). Other names untouched. */
    fun recalibrateOne(candidateId: Long) {
        // This only clears the repository. Once variantCount drops to zero, the next startGuided
        // treats the name as pending unless calibSkipped is still set.
        viewModelScope.launch {
            candidateRepo.clearVariantsFor(candidateId)
        }
    }

    /**
     * 开始校准朗读：连续麦克风 + VAD，每段 PCM 就地 matchName；
     * 结果见 [guidedFeedback]。已有变体或已跳过的候选人视为已完成。
     */
    fun startGuided() {
        // Ignores repeated starts and starts while a segment is still being recognized.
        if (guidedActive.value || processing.value) return
        val list = candidates.value
        if (list.isEmpty()) {
            statusText.value = "候选人名单为空"
            return
        }
        val status = asrStatus()
        if (status != null) {
            statusText.value = status
            return
        }
        // An entry counts as done when it already has a variant or was skipped. For example, 5
        // candidates with 2 variants give guidedTotal 3.
        guidedList = list.map { Entry(it.candidateId, it.seq, it.formalName, it.speakText, it.distinctionTag, it.variantCount > 0 || it.calibSkipped) }
        guidedTotal.value = guidedList.count { !it.done }
        if (guidedTotal.value == 0) {
            guidedComplete.value = true
            statusText.value = "全部候选人已完成校准；如需重新校准请先清除"
            return
        }
        // This index is never -1 here, because guidedTotal > 0 guarantees an undone entry.
        val first = guidedList.indexOfFirst { !it.done }
        guidedSaved.value = 0
        guidedFeedback.value = null
        guidedComplete.value = false
        // Clears any busy flag left over from an earlier session, which would otherwise drop every
        // segment.
        segmentBusy = false
        guidedActive.value = true
        publishTarget(first)
        viewModelScope.launch { audit.log(AuditActionType.PRERECORD, taskId, detail = "开始校准朗读（目标 ${guidedTotal.value} 人）") }

        // Capture starts only after a target is published, so the first segment always has
        // something to match.
        startGuidedCapture()
    }

    /** 暂停/继续：只起停麦克风。 */
    fun toggleGuidedPause() {
        if (!guidedActive.value) return
        if (guidedMicOn.value) stopGuidedCapture() else startGuidedCapture()
    }

    /**
     * Starting twice is harmless: the second call returns without touching the recorder.
     */
    private fun startGuidedCapture() {
        if (guidedMicOn.value) return
        guidedMicOn.value = true
        // 麦克风帧送入引擎做 VAD，分好的语音段回调 onGuidedSegment。
        asrEngine.onSegment = { pcm -> onGuidedSegment(pcm) }
        asrEngine.resetVad()
        recorder.startContinuous(
            onFrame = { frame ->
                level.value = rms(frame) / 32768f
                asrEngine.feed(frame)
            },
            onError = { msg ->
                stopGuidedCapture(); statusText.value = msg
            },
        )
    }

    private fun stopGuidedCapture() {
        guidedMicOn.value = false
        recorder.stop()
        // Removing the callback stops new segments. A segment already delivered is still filtered
        // by the guidedMicOn check in onGuidedSegment.
        asrEngine.onSegment = null
    }

    /** 结束校准。 */
    fun stopGuided() {
        if (!guidedActive.value) return
        stopGuidedCapture()
        guidedActive.value = false
        viewModelScope.launch { audit.log(AuditActionType.PRERECORD, taskId, detail = "结束校准朗读（本次记录 ${guidedSaved.value} 人）") }
    }

    /** 跳过当前目标：标记为已跳过，读票时该名字如识别不清将进入人工确认。 */
    fun skipTarget() {
        if (!guidedActive.value) return
        val t = guidedTarget.value
        // With no current target every comparison is false, i becomes -1 and the call does
        // nothing.
        val i = guidedList.indexOfFirst { t != null && it.candidateId == t.candidateId }
        if (i < 0) return
        val cur = guidedList[i]
        cur.done = true
        // The skip is saved asynchronously, while the in-memory done flag is set at once so
        // advanceGuided passes over it. Skips never raise guidedSaved.
        viewModelScope.launch { candidateRepo.setSkipped(cur.candidateId, true); audit.log(AuditActionType.PRERECORD, taskId, detail = "跳过校准 ${cur.formalName}") }
        guidedFeedback.value = GuidedFeedback(cur.formalName, false,
            message = "已跳过（读票时该名字如识别不清将进入人工确认）")
        advanceGuided(i)
    }

    private fun publishTarget(idx: Int) {
        // An index outside the list leaves the previous target in place.
        val entry = guidedList.getOrNull(idx) ?: return
        guidedTarget.value = GuidedTarget(entry.candidateId, entry.seq, entry.formalName, entry.speakText, entry.tag)
    }

    private fun onGuidedSegment(pcm: ShortArray) {
        // Segments that arrive while paused or after the session ended are discarded.
        if (!guidedActive.value || !guidedMicOn.value) return
        if (segmentBusy) return
        segmentBusy = true
        processing.value = true

        viewModelScope.launch {
            // The target is looked up when processing starts, not when the segment was spoken.
            val idx = guidedList.indexOfFirst { it.candidateId == guidedTarget.value?.candidateId }
            val target = guidedList.getOrNull(idx)
            if (target == null) { segmentBusy = false; processing.value = false; return@launch }

            var accentMsg: String? = null
            val result = withContext(Dispatchers.Default) {
                // Segments shorter than 4800 samples are rejected without calling the engine.
                if (pcm.size < 4800) {
                    // 过短的片段不做识别
                    return@withContext GuidedFeedback(target.formalName, false, message = "语音太短，请重念一遍")
                }

                // Matching runs against every session candidate, not only the target, so a name
                // that sounds close to another one can be reported as a confusion.
                val res = asrEngine.matchName(
                    pcm, guidedList.map { it.candidateId to it.speakText }, accent = accent)

                if (res != null) {
                    // Accent learning runs for every non-null result, even one that is rejected
                    // below, and it changes accent on the Default dispatcher.
                    accentMsg = learnAccentOffsets(target.speakText, res.recognizedText)
                }
                val confusedName = res?.let { r -> guidedList.firstOrNull { it.candidateId == r.candidateId }?.formalName }
                val targetTied = res != null && (res.name == target.speakText || target.speakText in res.tiedNames)

                if (res == null) {
                    return@withContext GuidedFeedback(target.formalName, false, message = "未听清，请重念【${target.formalName}】")
                }
                // Distances 0 and 1 go on to the target checks; 2 or more is treated as not heard.
                if (res.distance >= 2) {
                    return@withContext GuidedFeedback(target.formalName, false, message = "未听清（听到「${res.recognizedText}」），请重念【${target.formalName}】")
                }

                // 有歧义但目标在并列名单中时直接入库；否则须明确命中目标本人。
                if (!res.ambiguous || !targetTied) {
                    // Outcomes: ambiguous with the target tied is saved; unambiguous with the
                    // target's id is saved; ambiguous without the target is rejected here;
                    // unambiguous but another id is rejected below.
                    if (res.ambiguous) {
                        return@withContext GuidedFeedback(target.formalName, false, confusedWith = confusedName, message = "「${res.recognizedText}」更接近【$confusedName】，不像【${target.formalName}】，请重念")
                    }
                    if (res.candidateId != target.candidateId) {
                        return@withContext GuidedFeedback(target.formalName, false, confusedWith = confusedName, message = "听到【$confusedName】不像【${target.formalName}】，请重念")
                    }
                }
                // The stored variant is the engine's recognized text, not speakText, so a reading
                // the engine hears differently still matches later.
                candidateRepo.addVariant(target.candidateId, res.recognizedText)
                target.done = true
                GuidedFeedback(target.formalName, true, res.recognizedText)
            }
            // Both flags are cleared before feedback is posted, so the next segment can be
            // accepted right away.
            processing.value = false
            segmentBusy = false

            var feedback = result
            val learned = accentMsg
            // The accent note is appended to any message, for example "语音太短…；检测到口音规律…", or it
            // stands alone on a success that has no message.
            if (learned != null) {
                feedback = feedback.copy(message = (feedback.message?.let { "$it；" } ?: "") + learned)
            }
            if (!feedback.saved) {
                // Two rejections in a row for the same candidate add the skip hint, starting with
                // the second one; a success sets the count back to zero.
                if (rejectStreakFor != target.candidateId) { rejectStreakFor = target.candidateId; rejectStreak = 0 }
                rejectStreak++
                if (rejectStreak >= 2) {
                    feedback = feedback.copy(
                        message = (feedback.message ?: "") + "；多次未通过可点「跳过」，读票时该名字将进入人工确认")
                }
            } else rejectStreak = 0

            guidedFeedback.value = feedback
            if (result.saved) {
                guidedSaved.value++
                audit.log(AuditActionType.PRERECORD, taskId, detail = "校准 ${result.name} →「${result.variantText}」")
                // The search moves on from the index found when processing began.
                advanceGuided(idx)
            }
        }
    }

    /** 据本次识别偏差累计口音规律并保存；有新激活的规律时返回说明文字。 */
    private fun learnAccentOffsets(target: String, heard: String): String? {
        // With no offset groups nothing is counted or saved.
        val groups = PinyinMatcher.accentOffsetGroups(target, heard)
        if (groups.isEmpty()) return null
        // Taking activated before counting lets the set difference below hold only the rules that
        // this call newly activated.
        val before = accent.activated
        for (g in groups) accent.count(g)
        val json = accent.toJson()
        // The JSON snapshot is taken before the launch, so the save writes the profile as it was
        // right after this count.
        viewModelScope.launch { candidateRepo.saveAccentProfileJson(taskId, json) }
        val newly = accent.activated - before
        return if (newly.isNotEmpty())
            "检测到口音规律并已容错：" + newly.joinToString("、") { AccentProfile.describe(it) }
        else null
    }

    /** 跳到下一个未完成的目标；全部完成则结束会话。 */
    private fun advanceGuided(fromIdx: Int) {
        val n = guidedList.size
        for (step in 1..n) {
            // The search wraps around and checks fromIdx last. For example, n=4 and fromIdx=2
            // check 3, 0, 1, then 2.
            val i = (fromIdx + step) % n
            if (guidedList[i].done) continue
            publishTarget(i); return
        }
        // Reached only when every entry is done. The session ends, capture stops and completion is
        // flagged.
        guidedComplete.value = true
        stopGuidedCapture()
        guidedActive.value = false
        viewModelScope.launch { audit.log(AuditActionType.PRERECORD, taskId, detail = "校准朗读全部完成（共 ${guidedSaved.value} 人）") }
    }

    /** 清除本任务全部候选人的发音变体；校准进行中不可用。 */
    fun clearCalibration() {
        // Clearing is blocked during a session because guidedList would still hold stale done
        // flags.
        if (guidedActive.value) return
        viewModelScope.launch {
            candidateRepo.clearVariants(taskId)
            // The stored profile is gone; the one in memory must go too, or the next count re-saves it.
            accent = AccentProfile.fromJson(null)
            statusText.value = "已清除全部校准数据"
            // Clears the complete flag so the screen no longer shows the finished state once the
            // data is gone.
            guidedComplete.value = false
            audit.log(AuditActionType.PRERECORD, taskId, detail = "清除全部发音变体")
        }
    }

    /**
     * Stops the microphone and detaches the segment callback so recording does not outlive the
     * ViewModel.
     */
    override fun onCleared() {
        guidedActive.value = false
        stopGuidedCapture()
        super.onCleared()
    }

    /**
     * The root mean square of the samples, computed in double precision so the sum of squares does
     * not overflow a short or int.
     */
    private fun rms(pcm: ShortArray): Float {
        var s = 0.0
        for (v in pcm) s += v.toDouble() * v
        return sqrt(s / pcm.size).toFloat()
    }

    /** 手动新增一个候选人，seq 取当前最大 +1。 */
    fun addCandidate(formalName: String, speakText: String, tag: String) {
        viewModelScope.launch {
            // Uses the latest collected list: seqs 1, 2 and 5 give 6, and an empty list gives 1.
            val nextSeq = (candidates.value.maxOfOrNull { it.seq } ?: 0) + 1
            candidateRepo.add(taskId, nextSeq, formalName, speakText, tag)
            audit.log(AuditActionType.IMPORT_CANDIDATES, taskId, detail = "校准界面新增 $formalName")
        }
    }

    /**
     * 从粘贴文本批量导入候选人名单，并检查同音/近音姓名对。
     * `onDone(导入人数, 同音/近音对)`；检查失败时同音/近音对为空。
     */
    fun importText(text: String, onDone: (Int, List<Triple<String, String, Int>>) -> Unit) {
        viewModelScope.launch {
            // Candidates are imported first, so the homophone check reads the list with the new
            // names already in it.
            val n = candidateRepo.importBatch(taskId, text)
            val warnings = withContext(Dispatchers.Default) {
                // Any failure, including PinyinMatcher init, gives an empty warning list, so the
                // import count is still reported.
                runCatching {
                    if (!PinyinMatcher.ready) PinyinMatcher.init(ServiceLocator.appContext.assets)
                    PinyinMatcher.homophonePairs(candidateRepo.getByTask(taskId).map { it.formalName })
                }.getOrElse { emptyList() }
            }
            // Two pairs give "；同音/近音 2 对：A/B;C/D", and no pairs give an empty suffix.
            val warn = if (warnings.isEmpty()) ""
                else "；同音/近音 ${warnings.size} 对：" + warnings.joinToString(";") { "${it.first}/${it.second}" }
            audit.log(AuditActionType.IMPORT_CANDIDATES, taskId, detail = "粘贴名单导入 $n 名$warn")
            // The callback runs only after the audit entry is written.
            onDone(n, warnings)
        }
    }

    /** 修改候选人的姓名、念法与标签。 */
    fun editCandidate(candidateId: Long, formalName: String, speakText: String, tag: String, onDone: () -> Unit) {
        viewModelScope.launch {
            candidateRepo.renameCandidate(candidateId, formalName, speakText, tag)
            audit.log(AuditActionType.SETTING_CHANGE, taskId, detail = "修改候选人 → $formalName")
            // onDone runs after both the rename and its audit log have finished.
            onDone()
        }
    }

    /** 从候选名单中删除一名候选人。 */
    fun deleteOne(candidateId: Long, formalName: String) {
        viewModelScope.launch {
            candidateRepo.deleteCandidate(candidateId)
            // Removal from the repository flows into the candidates state flow, which refreshes
            // the list.
            audit.log(AuditActionType.DELETE_TASK, taskId, detail = "删除候选人 $formalName")
        }
    }

}
