package com.elnolio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.elnolio.app.di.ServiceLocator
import com.elnolio.app.security.DatabaseEncryptor
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Robolectric gives each test a fresh application and files, while these singletons outlive it:
 * drop them so the next init opens the new test's database.
 */
fun resetApp() {
    ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(ServiceLocator, false)
    DatabaseEncryptor.resetForShred()
}

/**
 * Speaks [names] into Robolectric's microphone in the stand-in recognizer's signal: each character
 * is a 0.2 s run of the sample value `codepoint - 0x4E00 + 1024`, each name is followed by 0.6 s
 * of silence; after the last name the microphone stays silent. Reads are paced at about real time
 * / 10 so the recorder thread does not spin.
 */
fun speak(vararg names: String) {
    val rate = 16000
    val samples = ArrayList<Short>()
    repeat(rate / 2) { samples.add(0) }
    for (name in names) {
        for (ch in name) repeat(rate / 5) { samples.add((ch.code - 0x4E00 + 1024).toShort()) }
        repeat(rate * 6 / 10) { samples.add(0) }
    }
    val pcm = samples.toShortArray()
    var pos = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInShorts * 100L / rate)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < pcm.size) pcm[pos++] else 0
            return sizeInShorts
        }
    })
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitFor(text: String, timeout: Long = 10_000) = waitUntil(timeout) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** The text field whose label holds [label]. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label, substring = true))
