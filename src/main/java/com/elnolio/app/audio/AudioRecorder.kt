package com.elnolio.app.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** 持续录音：16kHz 单声道 16-bit PCM，在独立线程读取，逐帧回调，直到 stop()。 */
class AudioRecorder {
    @Volatile private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun startContinuous(onFrame: (ShortArray) -> Unit, onError: (String) -> Unit) {
        if (running) return
        running = true
        thread = Thread({
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME * 2))
            } catch (e: Exception) {
                running = false; onError("麦克风不可用：${e.message}"); return@Thread
            }
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release(); running = false; onError("麦克风初始化失败"); return@Thread
            }
            record.startRecording()
            val buf = ShortArray(FRAME)
            while (running) {
                val n = record.read(buf, 0, buf.size)
                if (n < 0) { running = false; onError("录音读取失败（$n）"); break }
                if (n > 0 && running) onFrame(buf.copyOf(n))
            }
            record.stop()
            record.release()
        }, "audio-recorder").also { it.start() }
    }

    fun stop() {
        running = false
        val t = thread ?: return
        thread = null
        if (t !== Thread.currentThread()) t.join(1000)
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME = 1600 // 100 ms
    }
}
