/*
 * Supplies the SQLCipher passphrase. On the first request it generates 32 random bytes and stores
 * them Base64-encoded in EncryptedSharedPreferences. Later calls decode and return those same
 * bytes. It also exposes the Keystore alias that FileEncryptor uses for its file key.
 */
package com.elnolio.app.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom

/**
 * 密钥管理：
 * - 数据库口令随机生成，存于 EncryptedSharedPreferences（主密钥由 Android Keystore 保护），不落盘明文
 */
object KeyManager {
    private const val SECURE_PREFS = "vv_secure_prefs"
    private const val KEY_DB_PASSPHRASE = "db_passphrase"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    private fun securePrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different
     * passphrase.
     */
    @Synchronized
    fun getDbPassphrase(context: Context): ByteArray {
        val prefs = securePrefs(context)
        prefs.getString(KEY_DB_PASSPHRASE, null)?.let {
            return Base64.decode(it, Base64.NO_WRAP)
        }
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // apply writes in the background; the caller receives fresh directly, without waiting for
        // the disk write.
        prefs.edit().putString(KEY_DB_PASSPHRASE, Base64.encodeToString(fresh, Base64.NO_WRAP)).apply()
        return fresh
    }

    const val FILE_KEY_ALIAS = "vv_file_key"
}
