/*
 * Encrypts byte arrays into standalone files with an AES-256-GCM key kept in the Android Keystore
 * under KeyManager.FILE_KEY_ALIAS, apart from the SQLCipher database. Each file holds the 12-byte
 * IV followed by the ciphertext and tag. decryptFile splits the file at IV_LEN and decrypts it
 * with the same key, which fileKey creates on first use and reuses afterwards.
 */
package com.elnolio.app.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 文件级独立加密，不进 SQLCipher，单独用 AES-GCM。
 */
object FileEncryptor {
    private const val GCM_TAG_BITS = 128
    private const val IV_LEN = 12
    private val random = SecureRandom()

    @Synchronized
    private fun fileKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        (ks.getEntry(KeyManager.FILE_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KeyManager.FILE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    /** 将 data 用 AES-GCM 加密后写入 dest，文件内容为 iv + 密文。 */
    fun encryptToFile(data: ByteArray, dest: File) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, fileKey())
        val iv = cipher.iv
        val ct = cipher.doFinal(data)

        dest.parentFile?.mkdirs()
        FileOutputStream(dest).use { out ->
            out.write(iv)
            out.write(ct)
        }
    }

    /** 从文件读出并用 AES-GCM 解密。 */
    fun decryptFile(file: File): ByteArray {
        require(file.exists()) { "加密文件不存在: ${file.path}" }
        val combined = file.readBytes()
        // Files of 12 bytes or fewer are rejected; doFinal then checks the 128-bit tag and throws
        // if the IV or ciphertext was altered.
        require(combined.size > IV_LEN) { "加密文件损坏" }
        val iv = combined.copyOfRange(0, IV_LEN)
        val ct = combined.copyOfRange(IV_LEN, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, fileKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ct)
    }

    /**
     * Produces prefix, hyphen, a random int from 0 up to Int.MAX_VALUE exclusive, then the
     * extension, e.g. "img-48213.jpg".
     */
    fun randomName(prefix: String, ext: String): String = "$prefix-${random.nextInt(Int.MAX_VALUE)}.$ext"
}
