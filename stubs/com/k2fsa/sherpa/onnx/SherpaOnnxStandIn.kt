/*
 * STAND-IN for sherpa-onnx (not available here). Only the members AsrEngine calls.
 * No model files are read: AssetManager and model paths are accepted and ignored.
 *
 * Vad: really segments speech. Samples are taken in 512-sample windows; a window is speech when
 * its RMS loudness reaches threshold * 0.04 (0.02 of full scale, about 655 in 16-bit PCM, for
 * threshold 0.5). A segment closes once minSilenceDuration seconds of silence follow the last
 * speech window, and is queued only if it spans at least minSpeechDuration seconds of speech.
 * One window either side of the speech is kept as padding. flush() closes the open segment,
 * reset() clears everything.
 *
 * OfflineRecognizer: cannot hear words. It reads back text carried by the stand-in signal: each
 * character is a run of one constant 16-bit sample value (codepoint - 0x4E00 + 1024) lasting
 * 0.2 s; a run of n x 0.2 s gives that character n times (rounded, at least once). Silence
 * (|value| < 512) and runs shorter than 0.05 s are skipped. Float samples are value / 32768.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class OfflineParaformerModelConfig(
    val model: String = "",
)

data class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val tokens: String = "",
)

data class OfflineRecognizerConfig(
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples: FloatArray = FloatArray(0)
        private set
    internal var sampleRate: Int = 16000
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples = this.samples + samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(
    @Suppress("UNUSED_PARAMETER") assetManager: AssetManager? = null,
    val config: OfflineRecognizerConfig,
) {
    private val results = java.util.WeakHashMap<OfflineStream, String>()

    fun createStream(): OfflineStream = OfflineStream()

    @Synchronized
    fun decode(stream: OfflineStream) {
        results[stream] = readText(stream.samples, stream.sampleRate)
    }

    @Synchronized
    fun getResult(stream: OfflineStream): OfflineRecognizerResult =
        OfflineRecognizerResult(results[stream] ?: "")

    private fun readText(samples: FloatArray, sampleRate: Int): String {
        val perChar = 0.2 * sampleRate
        val minRun = 0.05 * sampleRate
        val out = StringBuilder()
        var i = 0
        while (i < samples.size) {
            val value = (samples[i] * 32768f).roundToInt()
            var j = i + 1
            while (j < samples.size && (samples[j] * 32768f).roundToInt() == value) j++
            val length = j - i
            if (abs(value) >= SILENCE_LEVEL && length >= minRun) {
                val codepoint = value + 0x4E00 - 1024
                val times = maxOf(1, (length / perChar).roundToInt())
                repeat(times) { out.appendCodePoint(codepoint) }
            }
            i = j
        }
        return out.toString()
    }

    private companion object {
        const val SILENCE_LEVEL = 512
    }
}

data class SileroVadModelConfig(
    val model: String = "",
    val threshold: Float = 0.5f,
    val minSilenceDuration: Float = 0.25f,
    val minSpeechDuration: Float = 0.25f,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    val sampleRate: Int = 16000,
    val numThreads: Int = 1,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(
    @Suppress("UNUSED_PARAMETER") assetManager: AssetManager? = null,
    val config: VadModelConfig,
) {
    private val silero = config.sileroVadModelConfig
    private val windowSize = 512
    private val level = silero.threshold * 0.04f
    private val minSilenceSamples = (silero.minSilenceDuration * config.sampleRate).roundToInt()
    private val minSpeechSamples = (silero.minSpeechDuration * config.sampleRate).roundToInt()

    private val queue = ArrayDeque<SpeechSegment>()
    private val pending = FloatArray(windowSize)
    private var pendingCount = 0
    private var processed = 0                  // samples consumed in whole windows since reset
    private var previousWindow: FloatArray? = null

    // Open segment: every window from its start (leading padding included) up to now.
    private var current: ArrayList<FloatArray>? = null
    private var currentStart = 0               // sample index where the open segment starts
    private var firstSpeechStart = 0           // sample index of the first speech window
    private var lastSpeechEnd = 0              // sample index just after the last speech window
    private var lastSpeechWindows = 0          // windows in `current` up to the last speech one

    @Synchronized
    fun acceptWaveform(samples: FloatArray) {
        for (s in samples) {
            pending[pendingCount++] = s
            if (pendingCount == windowSize) {
                processWindow(pending.copyOf())
                pendingCount = 0
            }
        }
    }

    @Synchronized
    fun empty(): Boolean = queue.isEmpty()

    @Synchronized
    fun front(): SpeechSegment = queue.first()

    @Synchronized
    fun pop() {
        queue.removeFirstOrNull()
    }

    @Synchronized
    fun flush() {
        if (pendingCount > 0) {
            processWindow(pending.copyOf(pendingCount))
            pendingCount = 0
        }
        closeSegment()
    }

    @Synchronized
    fun reset() {
        queue.clear()
        pendingCount = 0
        processed = 0
        previousWindow = null
        current = null
    }

    private fun isSpeech(window: FloatArray): Boolean {
        if (window.isEmpty()) return false
        var sum = 0.0
        for (s in window) sum += s.toDouble() * s
        return sqrt(sum / window.size) >= level
    }

    private fun processWindow(window: FloatArray) {
        val start = processed
        processed += window.size
        val speech = isSpeech(window)
        val open = current
        if (open == null) {
            if (speech) {
                val segment = ArrayList<FloatArray>()
                val pad = previousWindow
                currentStart = if (pad != null) start - pad.size else start
                if (pad != null) segment.add(pad)
                segment.add(window)
                current = segment
                firstSpeechStart = start
                lastSpeechEnd = processed
                lastSpeechWindows = segment.size
            }
        } else {
            open.add(window)
            if (speech) {
                lastSpeechEnd = processed
                lastSpeechWindows = open.size
            } else if (processed - lastSpeechEnd >= minSilenceSamples) {
                closeSegment()
            }
        }
        previousWindow = window
    }

    /** Queues the open segment (if long enough) and leaves no segment open. */
    private fun closeSegment() {
        val open = current ?: return
        current = null
        if (lastSpeechEnd - firstSpeechStart < minSpeechSamples) return
        // Speech windows plus one window of trailing padding, if there is one.
        val keep = minOf(open.size, lastSpeechWindows + 1)
        var total = 0
        for (k in 0 until keep) total += open[k].size
        val samples = FloatArray(total)
        var pos = 0
        for (k in 0 until keep) {
            open[k].copyInto(samples, pos)
            pos += open[k].size
        }
        queue.addLast(SpeechSegment(currentStart, samples))
    }
}
