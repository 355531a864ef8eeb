/*
 * Turns 16-bit PCM into speech segments and text, using models that init loads once; until then
 * feed, flush and resetVad do nothing and decode returns an empty string. Incoming samples are
 * scaled to floats and gathered in one reused window. Each full window goes to the VAD, whose
 * finished segments are converted back to shorts and passed to onSegment. The window position
 * carries over between feed calls, and resetVad clears it. Decoding runs under a mutex with a new
 * stream for each call, and matchName passes the decoded text to PinyinMatcher.
 */
package com.elnolio.app.asr

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 离线语音识别引擎：sherpa-onnx Paraformer
 * + Silero VAD 断句。一次使用流程：
 *   1) feed(PCM)：把录音分块喂进来，VAD 检出完整短句就经 [onSegment] 回调
 *      传出（即前端实时分块）；
 *   2) flush()：录音结束，取出末尾不足一段的残留语音再回调一次；
 *   3) resetVad()：下一轮录音前清空 VAD 缓存；
 * decode() 整段识别、matchName() 识别后做拼音匹配。识别动作经互斥锁
 * 串行执行，在 Dispatchers.Default 上运行，避免并发操作识别器。
 */
class AsrEngine {

    @Volatile
    var ready = false
        private set

    /**
     * Set only by a failed init, to the exception message or, when that is null, the exception
     * class's simple name.
     */
    @Volatile
    var initError: String? = null
        private set

    /** 模型可用 = 已初始化完成且没有致命错误 */
    val available: Boolean get() = ready && initError == null && recognizer != null

    /**
     * VAD 每切出一段短句就回调（PCM 16-bit 单声道 16kHz）。
     * 引擎会侦测端点静音，正常由它自行切段；手动停止录音时 flush() 会
     * 把末尾没来得及判定完整的残留语音也作为一段送出。
     */
    @Volatile var onSegment: ((ShortArray) -> Unit)? = null

    /**
     * If the Vad constructor throws after this is built, the recognizer stays non-null, but
     * available is false because initError is set.
     */
    private var recognizer: OfflineRecognizer? = null
    private var vad: Vad? = null

    // 把零散的 PCM 缓冲攒成 VAD 需要的固定窗口（512 采样 = 16kHz 下 32ms）
    private val window = FloatArray(VAD_WINDOW)
    /**
     * Next free slot in window, from 0 to 511; leftover samples carry into the next feed call, so
     * 1000 samples fill one window and leave this at 488.
     */
    private var windowPos = 0

    private val decodeMutex = Mutex()

    /**
     * 加载模型与拼音表（IO 线程执行，幂等）。
     * 模型文件缺失或 native 库异常时不抛异常，只记录 [initError]，
     * 之后 decode 返回空串，录入流程不会被卡住。
     */
    suspend fun init(context: Context) = withContext(Dispatchers.IO) {
        if (ready) return@withContext
        try {
            val assets = context.applicationContext.assets
            // Loaded first, so if it throws, recognizer and vad both stay null.
            PinyinMatcher.init(assets)
            recognizer = OfflineRecognizer(
                assetManager = assets,
                config = OfflineRecognizerConfig(
                    modelConfig = OfflineModelConfig(
                        paraformer = OfflineParaformerModelConfig(
                            model = "asr/model.int8.onnx"
                        ),
                        numThreads = 4,
                        debug = false,
                        tokens = "asr/tokens.txt"
                    )
                )
            )
            vad = Vad(
                assetManager = assets,
                config = VadModelConfig(
                    sileroVadModelConfig = SileroVadModelConfig(
                        model = "asr/silero_vad.onnx",
                        threshold = 0.5f,
                        minSilenceDuration = 0.25f,
                        minSpeechDuration = 0.25f
                    ),
                    sampleRate = 16000,
                    numThreads = 1
                )
            )
            ready = true
        } catch (e: Throwable) {
            initError = e.message ?: e.javaClass.simpleName
            // 失败也标记就绪，不再重复加载；调用方通过 available 判断模型是否可用。
            ready = true
        }
    }

    /** 喂一段录音 PCM。当累积够 VAD 窗口时立即跑 VAD 检测；检出完整短句
     *  就触发 onSegment（实时分块）。 */
    fun feed(frame: ShortArray) {
        val voice = vad ?: return
        for (s in frame) {
            // 16-bit PCM → [-1, 1] 浮点
            window[windowPos++] = s / 32768f
            if (windowPos == VAD_WINDOW) {
                windowPos = 0
                voice.acceptWaveform(window)
                drainSegments()
            }
        }
    }

    /**
     * 录音结束时调用：flush VAD 把末尾残留的（未判定端点的）语音也吐出来
     * （作为一段 onSegment 发出）。必须在最后一次 feed 之后调用。
     */
    fun flush() {
        val voice = vad ?: return
        runCatching { voice.flush() }
        drainSegments()
    }

    /** 把 VAD 队列里所有已检出的短句取出并派发。 */
    private fun drainSegments() {
        val voice = vad ?: return
        // With no callback set, segments stay in the VAD queue instead of being dropped.
        val cb = onSegment ?: return
        while (!voice.empty()) {
            val samples = voice.front().samples
            val pcm = ShortArray(samples.size)
            for (i in samples.indices) {
                // Clamping is needed because a sample of 1.0 gives 32768, one past
                // Short.MAX_VALUE.
                pcm[i] = (samples[i] * 32768f).toInt().coerceIn(-32768, 32767).toShort()
            }
            // The segment is popped before the callback runs, so if the callback throws, this
            // segment is already gone and later ones stay queued.
            voice.pop()
            cb(pcm)
        }
    }

    /** 清空 VAD 内部缓存（缓冲区 + 队列），下一轮录音前调用。 */
    fun resetVad() {
        val voice = vad ?: return
        runCatching { voice.reset() }
        // Also discards any partial window not yet passed to the VAD.
        windowPos = 0
    }

    /**
     * 识别一段 PCM（16kHz 单声道）。识别动作串行执行；模型不可用或
     * PCM 为空时返回空串。
     */
    suspend fun decode(pcm: ShortArray): String = decodeMutex.withLock {
        // Checked inside the lock, so a missing model still waits for any running decode before
        // returning an empty string.
        val rec = recognizer ?: return ""
        withContext(Dispatchers.Default) {
            if (pcm.isEmpty()) return@withContext ""
            // A new stream for each call carries no state between segments, and it is released
            // after the result is read.
            val stream = rec.createStream()
            val floats = FloatArray(pcm.size) { pcm[it] / 32768f }
            stream.acceptWaveform(floats, 16000)
            rec.decode(stream)
            val text = rec.getResult(stream).text.trim()
            stream.release()
            text
        }
    }

    /** 识别后做拼音匹配；[variants] 为候选人的姓名变体，[accent] 为可选的口音配置。 */
    suspend fun matchName(
        pcm: ShortArray,
        candidates: List<Pair<Long, String>>,
        variants: Map<Long, List<String>> = emptyMap(),
        accent: AccentProfile? = null
    ): PinyinMatch? = PinyinMatcher.match(decode(pcm), candidates, variants, accent)

    private companion object {
        const val VAD_WINDOW = 512
    }
}
