/*
 * Runs the ballot-reading screen as a phase machine (INPUT_NUMBER → READING → CONFIRMING →
 * INPUT_NUMBER) and exposes every piece of UI state as a MutableStateFlow. Microphone frames go
 * from AudioRecorder to asrEngine.feed. The engine hands each finished speech segment to
 * onAsrSegment, which decodes it, checks the learned write-in rules and then PinyinMatcher.
 * appendItem then adds a BallotItem, caches the segment's audio under the item's seq and writes an
 * audit entry. A RED match pauses capture and waits in pendingRed until one of the resolveRed*
 * methods runs. Confirming or discarding clears the per-ballot state (items, itemAudios,
 * ballotFull, currentBallot), so startReading must succeed before any segment is accepted.
 */
package com.elnolio.app.ui.screen.reading

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.app.asr.AccentProfile
import com.elnolio.app.asr.PinyinMatcher
import com.elnolio.app.audio.AudioRecorder
import com.elnolio.app.audio.PcmPlayer
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.model.Ballot
import com.elnolio.app.data.model.BallotItem
import com.elnolio.app.data.model.Candidate
import com.elnolio.app.data.model.MatchResult
import com.elnolio.app.data.model.SimilarityLevel
import com.elnolio.app.data.model.Task
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 读票页 ViewModel
 *
 * # 流程
 * 1. 输入选票编号 → 开始读票
 * 2. AudioRecorder 持续采集 → AsrEngine 检出语音段 → 识别文本 → 写选规则或 PinyinMatcher 匹配 → 追加记录
 * 3. 可随时暂停/继续；达到每票人数自动暂停
 * 4. 去重检查 → 确认本张 → 审计日志 → 清空，读下一张
 * 5. 保留每条记录的音频片段供回放
 *
 * # 说明
 * - asrBusy 防止并发识别
 * - variantsById 为候选人变体，传给 PinyinMatcher.match 用于变体匹配
 */
class ReadingViewModel(private val taskId: Long) : ViewModel() {

    /**
     * READING is set only by startReading and backToReading, and CONFIRMING only by goToConfirm.
     * INPUT_NUMBER is restored by discardBallot and confirmBallot.
     */
    enum class Phase { INPUT_NUMBER, READING, CONFIRMING }

    private val taskRepo = ServiceLocator.taskRepo
    private val ballotRepo = ServiceLocator.ballotRepo
    private val candidateRepo = ServiceLocator.candidateRepo
    private val asrEngine = ServiceLocator.asrEngine
    private val audit = ServiceLocator.audit

    val phase = MutableStateFlow(Phase.INPUT_NUMBER)
    val task = MutableStateFlow<Task?>(null)
    val ballotNumber = MutableStateFlow("")
    val numberError = MutableStateFlow<String?>(null)
    val reading = MutableStateFlow(false) // 是否正在读票（开麦）
    /**
     * Filled from the frame RMS divided by 32768, the largest magnitude a Short sample can have.
     */
    val level = MutableStateFlow(0f)      // 音量级别 0-1
    val items = MutableStateFlow<List<BallotItem>>(emptyList())
    val latestResult = MutableStateFlow<MatchResult?>(null)
    val processing = MutableStateFlow(false)
    val info = MutableStateFlow<String?>(null)
    /**
     * Holds -1 until the init coroutine has loaded the real count of uncalibrated candidates.
     */
    val calibMissing = MutableStateFlow(-1)
    /**
     * Set once the item count reaches namesPerBallot. startCapture resets it, and
     * resumeAfterResolve reads it to decide whether to reopen the microphone.
     */
    val ballotFull = MutableStateFlow(false)

    /**
     * 红色匹配的待裁决段：读票暂停，等待人工选择保留、改为候选人、另选他人、忽略或回放。
     */
    class RedPending(
        val recognizedText: String,
        val bestName: String,
        val bestCandidateId: Long,
        val speakText: String,
        val similarity: Float,
        val pcm: ShortArray
    )
    /**
     * While this is non-null, onAsrSegment drops every new segment. Each resolve method clears it
     * before recording anything.
     */
    val pendingRed = MutableStateFlow<RedPending?>(null)

    /** 本任务已确认选票张数 */
    val confirmedCount = MutableStateFlow(0)

    /** 录音采集器 */
    private val recorder = AudioRecorder()
    /** 内存中的候选人 id→Candidate 映射 */
    private var candidatesById: Map<Long, Candidate> = emptyMap()
    /** 候选人 id → 变体列表 */
    private var variantsById: Map<Long, List<String>> = emptyMap()
    /** 口音档案 */
    private var accent: AccentProfile = AccentProfile.fromJson(null)
    /** 学到的写选规则：识别文本→姓名 */
    private var learnedWriteIns: Map<String, String> = emptyMap()
    /** Guard against concurrent ASR decode calls */
    @Volatile private var asrBusy = false
    /** 当前选票草稿，开始读票时创建 */
    private var currentBallot: Ballot? = null
    /** 每条记录的音频片段缓存（回放用） */
    private class ItemAudio(val recognizedText: String, val pcm: ShortArray)
    /**
     * Keyed by the item's seq. The correction methods read recognizedText from here for learning,
     * and startReading, discardBallot and confirmBallot clear it.
     */
    private val itemAudios = mutableMapOf<Int, ItemAudio>()

    // init：加载任务、已确认张数、候选人映射、未校准人数与口音档案，并初始化语音引擎
    init {
        /**
         * The two coroutines run independently, so candidatesById stays empty until this one
         * finishes. startReading re-reads the uncalibrated count itself rather than trusting
         * calibMissing.
         */
        viewModelScope.launch {
            task.value = taskRepo.getById(taskId)
            confirmedCount.value = ballotRepo.confirmedCount(taskId)
            candidatesById = candidateRepo.getByTask(taskId).associateBy { it.candidateId }
            calibMissing.value = candidateRepo.uncalibratedCount(taskId)
            accent = AccentProfile.fromJson(candidateRepo.accentProfileJson(taskId))
        }
        viewModelScope.launch {
            // startReading refuses to begin until asrEngine reports ready and available, so this
            // init must have finished first.
            asrEngine.init(ServiceLocator.appContext)
        }
    }

    /** 输入选票编号（只保留数字） */
    fun inputNumber(n: String) { ballotNumber.value = n.filter { it.isDigit() }; numberError.value = null }

    /**
     * 开始读票：校验编号 → 找草稿 → 清空 → 切 READING → 开麦
     *
     * 校验逻辑：
     * 1. 编号不能为空
     * 2. ASR 模型需就绪
     * 3. 未校准名单的候选人必须先在校准界面完成朗读才能开始统计
     * 4. 编号不能重复（已有确认记录）
     */
    fun startReading() {
        // The model-state checks run synchronously and show their error at once. The calibration
        // and duplicate-number checks need repository calls, so they run inside the coroutine.
        val num = ballotNumber.value
        if (num.isBlank()) { numberError.value = "请输入选票编号"; return }
        if (!asrEngine.ready) { numberError.value = "语音模型加载中，请稍候再开始"; return }
        if (!asrEngine.available) {
            numberError.value = "语音引擎初始化失败：${asrEngine.initError ?: "未知错误"}"
            return
        }
        viewModelScope.launch {
            val missing = candidateRepo.uncalibratedCount(taskId)
            calibMissing.value = missing
            if (missing > 0) { numberError.value = "还有 $missing 人未完成校准朗读，请先在校准界面完成"; return@launch }
            if (ballotRepo.isNumberTaken(taskId, num)) { numberError.value = "该编号已被确认过，不可重复"; return@launch }
            // The returned ballot becomes currentBallot. Its ballotId is stamped on each item, and
            // onAsrSegment compares object identity against it.
            val b = ballotRepo.findOrCreateDraft(taskId, num)
            currentBallot = b
            items.value = emptyList()
            latestResult.value = null
            info.value = null
            itemAudios.clear()
            ballotFull.value = false
            // 加载变体与写选规则，开麦读票
            variantsById = candidateRepo.variantsForTask(taskId)
            learnedWriteIns = ballotRepo.learnedWriteIns(taskId)
            phase.value = Phase.READING
            audit.log(AuditActionType.START_READING, taskId, num,
                "开始读票（变体${variantsById.size}人，写选规则${learnedWriteIns.size}条）")
            // Capture starts last, so segments can only arrive once phase is READING and the maps
            // are loaded.
            startCapture()
        }
    }

    /**
     * 启动持续录音采集。
     * recorder 的每帧计算音量并推给 ASR 引擎的 feed()，
     * 引擎检出完整语音段后回调 onAsrSegment。
     */
    private fun startCapture() {
        // Reset before the early return, so togglePause and backToReading clear the full flag even
        // when the microphone is already on.
        ballotFull.value = false
        // Keeps the recorder from being started twice.
        if (reading.value) return
        reading.value = true
        // ASR 引擎设置语音段回调，recorder 的每帧推给 feed()
        asrEngine.onSegment = { pcm -> onAsrSegment(pcm) }
        // Resetting voice detection keeps audio captured before a pause from being joined to the
        // next segment.
        asrEngine.resetVad()
        // onFrame：每帧计算 RMS → 更新音量 Flow → 推给 ASR.feed()
        recorder.startContinuous(
            onFrame = { frame ->
                level.value = rms(frame) / 32768f
                asrEngine.feed(frame)
            },
            onError = { msg -> reading.value = false; info.value = msg }
        )
    }

    /** 计算帧的均方根音量 */
    private fun rms(frame: ShortArray): Float {
        // Squares are summed as Double; each Int product is at most 32768² = 1,073,741,824, which
        // fits in Int. For example, frame [3, -4] gives (9+16)/2 = 12.5, so the RMS is about 3.54.
        var sum = 0.0
        for (s in frame) sum += (s * s).toDouble()
        return Math.sqrt(sum / frame.size).toFloat()
    }

    /**
     * ASR 语音段回调（匹配→分流→落条目）
     *
     * # 数据流
     * pcm → asrEngine.decode(pcm) → 识别文本
     * → 命中写选规则则直接记录；否则 PinyinMatcher.match(识别文本, 候选人, 变体, 口音) → 分流
     * → appendItem → items 更新 + 审计日志
     *
     * # 分流逻辑
     * - 无匹配 → 不落条目，提示重念
     * - RED → 暂停并挂起 pendingRed，等待人工裁决
     * - 近音并列 → 落条目并提示人工确认
     * - 其余 → 直接落条目
     */
    private fun onAsrSegment(pcm: ShortArray) {
        // A segment is dropped, not queued, when capture is off, a red segment is pending, or
        // another decode is in flight.
        if (phase.value != Phase.READING || !reading.value) return
        if (pendingRed.value != null) return   // 红色段待裁决时丢弃新段
        if (asrBusy) return
        // The flag is set on the calling thread before launching, and every exit of the coroutine
        // resets it: the stale-ballot return, a write-in hit and the point after matching.
        asrBusy = true
        processing.value = true
        // Captured so the identity check after decode can tell whether the ballot was confirmed or
        // discarded in the meantime.
        val ballot = currentBallot
        viewModelScope.launch {
            // ASR 解码
            val recognized = asrEngine.decode(pcm)
            // A decode that ends after the ballot was discarded, confirmed or sent to confirming
            // is dropped.
            if (phase.value != Phase.READING || currentBallot !== ballot) { processing.value = false; asrBusy = false; return@launch }
            // 命中已学到的写选规则 → 直接按该姓名记录
            learnedWriteIns[recognized.trim()]?.let { name ->
                processing.value = false; asrBusy = false
                // Learned rules match the trimmed text exactly. The item gets candidate id 0 (not
                // on the list), a fixed similarity of 95 and the GREEN level.
                appendItem(0L, name, 95f, SimilarityLevel.GREEN, null, recognized, pcm, extraDetail = "ASR「$recognized」/写选规则命中", infoMsg = "按历史修正记录为【$name】")
                return@launch
            }
            // 拼音匹配
            val candList = candidatesById.values.map { it.candidateId to it.speakText }
            val result = PinyinMatcher.match(recognized, candList, variantsById, accent)
            processing.value = false
            asrBusy = false
            if (result == null) { info.value = "未听清，请重念"; return@launch }
            // A match whose id is missing from candidatesById records nothing and asks for the
            // name again.
            val cand = candidatesById[result.candidateId] ?: run { info.value = "识别异常，请重念"; return@launch }
            // 红色段：暂停读票，挂起待人工裁决（不落记录）
            if (result.level == SimilarityLevel.RED) {
                pauseReading()
                pendingRed.value = RedPending(result.recognizedText, cand.formalName, cand.candidateId,
                    cand.speakText, result.similarity, pcm)
                return@launch
            }
            // For example, distance 1, variant v and ties A and B give "ASR「text」d=1/变体「v」/并列A、B".
            // The trailing if-expression is the last operand of the concatenation.
            val detail = "ASR「${result.recognizedText}」d=${result.distance}" +
                (result.matchedVariant?.let { "/变体「$it」" } ?: "") +
                if (result.ambiguous) "/并列${result.tiedNames.joinToString("、")}" else ""
            // 并列时提示人工确认，否则清空提示
            val infoMsg = if (result.ambiguous)
                "与【${result.tiedNames.joinToString("、")}】近音，已按【${cand.formalName}】记录，请人工确认"
            else null
            // speakText is stored as speakTextMatched; the displayed name is later resolved from
            // the candidate id by finalDisplay.
            appendItem(cand.candidateId, cand.speakText, result.similarity, result.level, recognizedText = result.recognizedText, pcm = pcm, extraDetail = detail, infoMsg = infoMsg)
        }
    }

    /**
     * 向 items 列表追加一条匹配结果。
     *
     * - correctedCandidateId / correctedName：人工修正时写入，有值的显示优先级高于名单识别结果。
     * - 写入该条的匹配审计日志。
     * - 达到每票所需人数自动暂停采集（ballotFull = true）。
     */
    private fun appendItem(
        candId: Long, speakTextMatched: String, similarity: Float, level: SimilarityLevel,
        correctedName: String? = null, recognizedText: String, pcm: ShortArray,
        correctedCandidateId: Long? = null, extraDetail: String?, infoMsg: String? = null
    ) {
        // With no task loaded, the segment is silently not recorded; asrBusy has already been
        // reset by the caller.
        val t = task.value ?: return
        // The seq is 1-based and taken from the current list size, so the first item of a ballot
        // gets 1.
        val seq = items.value.size + 1
        val b = currentBallot
        val newItem = BallotItem(
            itemId = 0L,
            ballotId = b?.ballotId ?: 0,
            seq = seq,
            candidateId = candId,
            speakTextMatched = speakTextMatched,
            similarity = similarity,
            level = level.name,
            markedInconsistent = false,
            correctedCandidateId = correctedCandidateId,
            correctedName = correctedName
        )
        items.value = items.value + newItem
        // Stored under the same seq that replayItem and hasAudio look up.
        itemAudios[seq] = ItemAudio(recognizedText, pcm)
        latestResult.value = MatchResult(
            candidateId = if (candId != 0L) candId else (correctedCandidateId ?: 0L),
            formalName = finalDisplay(newItem),
            speakText = speakTextMatched, similarity = similarity, level = level
        )
        info.value = infoMsg
        auditLog(seq, finalDisplay(newItem), similarity, level, extraDetail)
        // 达到每票所需人数 → 自动暂停采集
        if (items.value.size >= t.namesPerBallot) { pauseReading(); ballotFull.value = true }
    }

    /** 异步写一条匹配结果审计日志（序号 → 姓名，相似度%/颜色） */
    private fun auditLog(seq: Int, name: String, similarity: Float, level: SimilarityLevel, extraDetail: String?) {
        // ballotNumber.value is read when the coroutine runs. A similarity of 87.6 is logged as
        // "87%/GREEN" because toInt truncates.
        viewModelScope.launch {
            audit.log(AuditActionType.MATCH_RESULT, taskId, ballotNumber.value,
                "第${seq}个 → $name${extraDetail?.let { "（$it）" } ?: ""}",
                detail = "${similarity.toInt()}%/${level.name}")
        }
    }

    /** 裁决红色段后，若本张未满则继续读票 */
    private fun resumeAfterResolve() { if (!ballotFull.value) startCapture() }

    /** 保留：按最佳候选以红色记录 */
    fun resolveRedKeep() {
        val p = pendingRed.value ?: return
        pendingRed.value = null
        // Keeps the best candidate and the RED level, with no correction fields, so finalDisplay
        // shows that candidate.
        appendItem(p.bestCandidateId, p.speakText, p.similarity, SimilarityLevel.RED,
            recognizedText = p.recognizedText, pcm = p.pcm, extraDetail = "ASR「${p.recognizedText}」红色保留")
        resumeAfterResolve()
    }

    /** 改为名单中的候选人（人工修正） */
    fun resolveRedToCandidate(candidateId: Long) {
        val p = pendingRed.value ?: return
        pendingRed.value = null
        // pendingRed is already cleared at this point, so an unknown id records nothing and does
        // not resume capture.
        val cand = candidatesById[candidateId] ?: return
        // The original best candidate stays in candidateId, and correctedCandidateId outranks it
        // when the name is displayed.
        appendItem(p.bestCandidateId, p.speakText, p.similarity, SimilarityLevel.YELLOW,
            correctedCandidateId = candidateId, recognizedText = p.recognizedText, pcm = p.pcm,
            extraDetail = "ASR「${p.recognizedText}」红色→人工修正【${cand.formalName}】",
            infoMsg = "已修正为【${cand.formalName}】")
        // 记录修正以供学习，并写审计
        logCorrection(p.recognizedText, cand.formalName, candidateId)
        auditCorrection("红色修正", p.recognizedText, cand.formalName)
        resumeAfterResolve()
    }

    /** 记为名单外的另选他人 */
    fun resolveRedWriteIn(name: String) {
        val p = pendingRed.value ?: return
        // A blank name returns before pendingRed is cleared, so the segment stays pending.
        val n = name.trim()
        if (n.isEmpty()) return
        pendingRed.value = null
        // Candidate id 0 together with correctedName marks the item as a name not on the list.
        appendItem(0L, n, p.similarity, SimilarityLevel.YELLOW,
            correctedName = n, recognizedText = p.recognizedText, pcm = p.pcm,
            extraDetail = "ASR「${p.recognizedText}」红色→另选他人【$n】", infoMsg = "已记为另选他人【$n】")
        logCorrection(p.recognizedText, n, null)
        auditCorrection("另选他人", p.recognizedText, n)
        resumeAfterResolve()
    }

    /** 忽略本段 */
    fun resolveRedDiscard() {
        val p = pendingRed.value ?: return
        pendingRed.value = null
        // No item is added and no correction is logged for learning.
        info.value = "已忽略「${p.recognizedText}」"
        viewModelScope.launch {
            audit.log(AuditActionType.MATCH_RESULT, taskId, ballotNumber.value,
                "忽略红色段（ASR「${p.recognizedText}」）")
        }
        resumeAfterResolve()
    }

    /** 回放待裁决段的原音（不落记录） */
    fun replayRed() {
        // Playback does not clear pendingRed or resume capture.
        pendingRed.value?.let { PcmPlayer.play(it.pcm) }
    }

    /** 回放某条记录的 ASR 原音 */
    fun replayItem(seq: Int) { itemAudios[seq]?.let { PcmPlayer.play(it.pcm) } }
    /** 是否有原音可回放 */
    fun hasAudio(seq: Int): Boolean = itemAudios.containsKey(seq)

    /**
     * 人工修正某条记录 → 名单中的候选人。
     *
     * 写入 correctedCandidateId、清除 correctedName 并标为黄色，
     * 显示优先级：correctedName > correctedCandidateId > item.candidateId。
     */
    fun correctItem(seq: Int, newCandidateId: Long) {
        // An unknown seq or an unknown candidate id leaves the list unchanged.
        val list = items.value.toMutableList()
        val idx = list.indexOfFirst { it.seq == seq }
        if (idx < 0) return
        val old = list[idx]
        val cand = candidatesById[newCandidateId] ?: return
        // correctedName is cleared because finalDisplay ranks it above correctedCandidateId.
        list[idx] = old.copy(level = SimilarityLevel.YELLOW.name, correctedCandidateId = newCandidateId, correctedName = null)
        items.value = list
        // 记录修正以供学习
        itemAudios[seq]?.let { logCorrection(it.recognizedText, cand.formalName, newCandidateId) }
        // The audit records speakTextMatched as the old value, not the previous display name.
        auditCorrection("第${seq}个修正", old.speakTextMatched, cand.formalName)
    }

    /**
     * 人工修正某条记录 → 名单上没有的姓名。
     *
     * 写入 correctedName、清除 correctedCandidateId 并标为黄色，显示优先级高于候选人识别结果。
     */
    fun correctItemWriteIn(seq: Int, name: String) {
        val n = name.trim()
        // A blank name is ignored.
        if (n.isEmpty()) return
        val list = items.value.toMutableList()
        val idx = list.indexOfFirst { it.seq == seq }
        if (idx < 0) return
        val old = list[idx]
        // correctedCandidateId is cleared so that only the write-in name decides the display.
        list[idx] = old.copy(level = SimilarityLevel.YELLOW.name, correctedName = n, correctedCandidateId = null)
        items.value = list
        // 记录修正以供学习
        itemAudios[seq]?.let { logCorrection(it.recognizedText, n, null) }
        auditCorrection("第${seq}个改为另选他人", old.speakTextMatched, n)
    }

    /**
     * 记录一次人工修正；仓库判定已学习时给出提示并写审计。
     */
    private fun logCorrection(recognized: String, finalName: String, finalCandId: Long?) {
        viewModelScope.launch {
            // The Boolean result decides the learning notice. The "3 ballots" wording in the audit
            // text is fixed here, while the decision itself comes from recordCorrection.
            val learned = ballotRepo.recordCorrection(taskId, ballotNumber.value, recognized, finalName, finalCandId)
            if (learned) {
                info.value = "已学习：今后「$recognized」将直接记为【$finalName】"
                audit.log(AuditActionType.CORRECTION_LEARNED, taskId, ballotNumber.value,
                    "「$recognized」→【$finalName】连续修正满3张选票，已自动学习")
            }
        }
    }

    /** 工具：把修正动作写入审计 */
    private fun auditCorrection(action: String, old: String, newName: String) {
        // The arguments are passed in the order action, old value, new name.
        viewModelScope.launch { audit.log(AuditActionType.CORRECT_ITEM, taskId, ballotNumber.value, action, old, newName) }
    }

    /** 最终显示姓名：先看 correctedName，再看 correctedCandidateId，再看 item.candidateId，最后回退 speakTextMatched */
    fun finalName(item: BallotItem): String = finalDisplay(item)

    /**
     * For example, candidateId 7 with correctedCandidateId 9 shows candidate 9's formalName. If 9
     * is not loaded, the result is "?" and there is no fallback to 7.
     */
    private fun finalDisplay(item: BallotItem): String {
        item.correctedName?.let { return it }
        item.correctedCandidateId?.let { id ->
            candidatesById[id]?.formalName?.let { return it }
            return "?"
        }
        // Candidate id 0 marks an item not on the list, which shows its matched text instead.
        if (item.candidateId != 0L) {
            candidatesById[item.candidateId]?.formalName?.let { return it }
            return "?"
        }
        // 名单外条目：显示匹配文本
        return item.speakTextMatched
    }

    /** 切换最新条目的不一致标记，并写审计 */
    fun toggleMarkLatest() {
        // Toggles the last item in list position, which is the most recently appended one.
        val list = items.value.toMutableList()
        if (list.isEmpty()) return
        val last = list.size - 1
        val old = list[last]
        list[last] = old.copy(markedInconsistent = !old.markedInconsistent)
        items.value = list
        // Reads list[last] after the copy, so the audit logs the new flag value.
        viewModelScope.launch {
            audit.log(AuditActionType.MARK_INCONSISTENT, taskId, ballotNumber.value,
                "第${list[last].seq}个标记=${list[last].markedInconsistent}")
        }
    }

    /** 切换指定条目（按序号查找）的不一致标记 */
    fun toggleMark(item: BallotItem) {
        // Unlike toggleMarkLatest, this writes no audit entry.
        val list = items.value.toMutableList()
        val idx = list.indexOfFirst { it.seq == item.seq }
        if (idx < 0) return
        val old = list[idx]
        list[idx] = old.copy(markedInconsistent = !old.markedInconsistent)
        items.value = list
    }

    /** 按 id 查候选人正式姓名，找不到返回"?" */
    fun candidateName(id: Long): String =
        candidatesById[id]?.formalName ?: "?"

    /** 供修正选择的候选人列表 (id, 姓名) */
    fun candidateListForPicker(): List<Pair<Long, String>> =
        candidatesById.values.sortedBy { it.candidateId }.map { it.candidateId to it.formalName }

    /**
     * 清空本任务全部选票重新统计：写审计，刷新已确认张数并提示。
     */
    fun clearBallots() {
        viewModelScope.launch {
            // Only confirmed ballots are affected; the draft items on screen are not touched.
            val removed = ballotRepo.clearBallots(taskId)
            audit.log(AuditActionType.DESTROY, taskId, null,
                "清空全部选票重新统计（删除 $removed 张已确认选票及修正学习记录）")
            confirmedCount.value = ballotRepo.confirmedCount(taskId)
            info.value = "已清空 $removed 张选票，名单与校准保留，可重新开始统计"
        }
    }

    /**
     * 当前选票中同名重复的组：[(姓名, 次数), …]。
     */
    fun duplicateGroups(): List<Pair<String, Int>> = items.value
        .groupBy { finalName(it) }
        .filter { it.value.size >= 2 }
        .map { it.key to it.value.size }
        .sortedByDescending { it.second }

    /**
     * 同名重复只保留第一条，写审计后确认本张；无重复时直接确认。
     */
    fun dedupeAndConfirm() {
        val groups = duplicateGroups()
        if (groups.isEmpty()) { confirmBallot(); return }
        val byName = items.value.groupBy { finalName(it) }
        // groupBy keeps first-appearance order, so for A(seq 1), B(seq 2), A(seq 3) the result is
        // the items with seq 1 and 2. The seq values are not renumbered, so itemAudios still
        // matches.
        val dedup = byName.values.flatMap { grp -> if (grp.size >= 2) listOf(grp.first()) else grp }
        // Using the example A, B, A, A: 4 - 2 = 2 removed.
        val removed = items.value.size - dedup.size
        items.value = dedup
        viewModelScope.launch {
            audit.log(AuditActionType.CONFIRM_BALLOT, taskId, ballotNumber.value,
                "同票同名去重：删 $removed 条（${groups.joinToString { "${it.first}×${it.second}" }}）")
        }
        // confirmBallot reads items.value inside its coroutine, so it saves the deduplicated list.
        confirmBallot()
    }

    /**
     * 作废本张：暂停读票，写审计，清空本张内容并回到输入编号。
     */
    fun discardBallot() {
        pauseReading()
        // The duplicate summary and the item count are taken before the list is cleared below.
        val dupGroups = duplicateGroups().joinToString { "${it.first}×${it.second}" }
        val itemCount = items.value.size
        viewModelScope.launch {
            audit.log(AuditActionType.DESTROY, taskId, ballotNumber.value,
                "整张作废（$itemCount 条" + (if (dupGroups.isBlank()) "" else "，同票同名：${dupGroups}") + "）")
        }
        items.value = emptyList()
        latestResult.value = null
        itemAudios.clear()
        ballotFull.value = false
        // With currentBallot null, any decode still in flight fails its identity check, and
        // confirmBallot returns early.
        currentBallot = null
        pendingRed.value = null
        // The typed number is kept, unlike after confirmBallot.
        phase.value = Phase.INPUT_NUMBER
        info.value = "本张已作废，请输入下一张选票编号"
    }

    /** 暂停/继续读票 */
    fun togglePause() {
        if (reading.value) { pauseReading() } else { startCapture() }
    }

    /** 离开页面时暂停采集 */
    fun pauseForLeave() { pauseReading() }

    /**
     * 停止采集：关麦 + 冲刷 ASR 引擎 + 断开语音段回调。
     *
     * 仅停麦，不碰草稿。
     */
    private fun pauseReading() {
        // reading is cleared first, so any segment delivered during the flush, while onSegment is
        // still set, is dropped by onAsrSegment's guard.
        reading.value = false
        recorder.stop()
        asrEngine.flush()
        asrEngine.onSegment = null
    }

    /**
     * 进入确认阶段（至少有一条记录时），并暂停采集。
     */
    fun goToConfirm() {
        // With no items this does nothing, and capture keeps running.
        if (items.value.isEmpty()) return
        pauseReading()
        phase.value = Phase.CONFIRMING
    }

    /**
     * 确认提交本张：写入仓库与审计 → 清空 → 切 INPUT_NUMBER → 刷新未校准人数。
     */
    fun confirmBallot() {
        // Without a draft ballot or a loaded task, nothing is saved.
        val b = currentBallot ?: return
        val t = task.value ?: return
        // Cleared at once, so a second tap before the save completes returns above.
        currentBallot = null
        // Captured before the coroutine because ballotNumber is cleared after the save.
        val num = ballotNumber.value
        viewModelScope.launch {
            ballotRepo.confirmBallot(taskId, b.ballotId, num, items.value, t.namesPerBallot)
            audit.log(AuditActionType.CONFIRM_BALLOT, taskId, num, "确认 ${items.value.size} 条（已核实）")
            confirmedCount.value += 1
            // Per-ballot state is cleared only after the repository save and the audit call
            // return, so the items stay visible until then.
            items.value = emptyList()
            latestResult.value = null
            itemAudios.clear()
            ballotFull.value = false
            // 回到输入编号，等待下一张
            ballotNumber.value = ""
            phase.value = Phase.INPUT_NUMBER
            // Refreshed so the next startReading shows the current calibration state.
            calibMissing.value = candidateRepo.uncalibratedCount(taskId)
        }
    }

    // 从确认阶段返回读票并恢复采集
    fun backToReading() {
        // Items are kept, and startCapture resets ballotFull. On a full ballot with namesPerBallot
        // = 5, the next item makes 6 ≥ 5 and pauses capture again.
        phase.value = Phase.READING
        startCapture()
    }

    /** ViewModel 销毁时停止采集与回放 */
    override fun onCleared() { pauseReading(); PcmPlayer.stop(); super.onCleared() }
}
