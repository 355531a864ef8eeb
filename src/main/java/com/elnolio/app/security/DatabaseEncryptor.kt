/*
 * Lazily builds one Room database encrypted by SQLCipher with KeyManager's passphrase, and caches
 * it until resetForShred clears the cache.
 */
package com.elnolio.app.security

import android.content.Context
import androidx.room.Room
import com.elnolio.app.data.db.AppDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** 用 SQLCipher 加密的 Room 实例低层。 */
object DatabaseEncryptor {
    @Volatile private var instance: AppDatabase? = null

    @Synchronized
    fun get(context: Context): AppDatabase {
        // The cached instance returns early, so the native library load and passphrase lookup run
        // only on the first call or after a reset.
        instance?.let { return it }
        System.loadLibrary("sqlcipher")
        val passphrase = KeyManager.getDbPassphrase(context.applicationContext)
        val factory = SupportOpenHelperFactory(passphrase)
        val db = Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.DB_NAME)
            .openHelperFactory(factory)
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4)
            .build()
        instance = db
        return db
    }

    @Synchronized
    fun resetForShred() { instance = null }  // 让下次 get 重新 build
}
