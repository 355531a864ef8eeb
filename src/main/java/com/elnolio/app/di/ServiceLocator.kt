/*
 * Holds one shared set of app services, which init builds once in dependency order and finishes
 * with the audit logger that needs the database and settings. Reading any lateinit property before
 * init throws. clearAllData wipes every table on the IO dispatcher, then logs a DESTROY entry.
 */
package com.elnolio.app.di

import android.content.Context
import com.elnolio.app.asr.AsrEngine
import com.elnolio.app.audit.AuditLogger
import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.prefs.SettingsRepository
import com.elnolio.app.data.repository.BallotRepository
import com.elnolio.app.data.repository.CandidateRepository
import com.elnolio.app.data.repository.TaskRepository
import com.elnolio.app.security.DatabaseEncryptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServiceLocator {

    /**
     * Volatile, so the unlocked check in init sees the write made under the lock.
     */
    @Volatile var initialized = false
        private set

    lateinit var appContext: Context
        private set

    lateinit var db: AppDatabase
        private set

    lateinit var settings: SettingsRepository
        private set

    lateinit var taskRepo: TaskRepository
        private set

    lateinit var candidateRepo: CandidateRepository
        private set

    lateinit var ballotRepo: BallotRepository
        private set

    lateinit var audit: AuditLogger
        private set

    val asrEngine: AsrEngine by lazy { AsrEngine() }

    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            // The second check stops a thread that passed the first one during another's
            // initialization from building everything twice.
            if (initialized) return
            appContext = context.applicationContext
            settings = SettingsRepository(appContext)
            db = DatabaseEncryptor.get(appContext)
            taskRepo = TaskRepository(db)
            candidateRepo = CandidateRepository(db)
            ballotRepo = BallotRepository(db, candidateRepo)
            audit = AuditLogger(db, settings)
            initialized = true
        }
    }

    /** 一键清空所有数据（任务/候选人/选票均删除）。 */
    suspend fun clearAllData(): Result<Long> = withContext(Dispatchers.IO) {
        // Task count is only used for the audit message; fall back to 0 if it cannot be read.
        val n = runCatching { db.taskDao().count() }.getOrDefault(0)
        db.clearAllTables()
        // This runCatching is the block's last expression, so its Result is returned. An audit
        // failure therefore returns a failure after the tables are already cleared, while an
        // exception from clearAllTables propagates uncaught.
        runCatching {
            audit.log(AuditActionType.DESTROY,
                message = "全局数据已清空（原 $n 个任务，设置页操作）")
        }
    }
}
