/*
 * Round-trip and rejection tests for FileEncryptor on real temporary files. A missing file and a
 * too-short file must raise IllegalArgumentException, while a file whose last byte was changed
 * must fail authenticated decryption with AEADBadTagException.
 */
package com.elnolio.app

import com.elnolio.app.security.FileEncryptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class FileEncryptorTest {
    /**
     * The TemporaryFolder rule gives each test a fresh directory and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun encryptsToAFileAndDecryptsBack() {
        val data = "选票 1 号".toByteArray()
        // Directory "a" does not exist yet, so this also checks that encryptToFile creates missing
        // parent directories.
        val file = tmp.root.resolve("a/rec.bin")
        FileEncryptor.encryptToFile(data, file)
        assertArrayEquals(data, FileEncryptor.decryptFile(file))
    }

    /**
     * The same file object is reused: first as a truncated file, then overwritten with a real
     * ciphertext that is tampered with.
     */
    @Test fun refusesMissingCutAndAlteredFiles() {
        assertThrows(IllegalArgumentException::class.java) { FileEncryptor.decryptFile(tmp.root.resolve("none.bin")) }
        val file = tmp.newFile("cut.bin").apply { writeBytes(ByteArray(12)) }
        assertThrows(IllegalArgumentException::class.java) { FileEncryptor.decryptFile(file) }
        FileEncryptor.encryptToFile(byteArrayOf(1, 2, 3), file)
        // Only the last byte is incremented, which leaves the length unchanged, so the failure has
        // to come from the tag check rather than the size check.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(AEADBadTagException::class.java) { FileEncryptor.decryptFile(file) }
    }
}
