package com.elnolio.app.audit

import com.elnolio.app.data.db.AppDatabase
import com.elnolio.app.data.db.entity.AuditLogEntity
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.data.prefs.SettingsRepository

/** 审计日志：每次调用写一条 audit_logs，带操作员姓名与时间。 */
class AuditLogger(private val db: AppDatabase, private val settings: SettingsRepository) {

    /** message 与 detail 合并写入 detail 列；返回新行 id。 */
    suspend fun log(
        type: AuditActionType,
        taskId: Long? = null,
        ballotNumber: String? = null,
        message: String = "",
        oldValue: String? = null,
        newValue: String? = null,
        detail: String = ""
    ): Long = db.auditLogDao().insert(
        AuditLogEntity(
            taskId = taskId,
            actionType = type.name,
            timestamp = System.currentTimeMillis(),
            operator = settings.operatorName,
            ballotNumber = ballotNumber,
            detail = listOf(message, detail).filter { it.isNotBlank() }.joinToString(" · "),
            oldValue = oldValue,
            newValue = newValue
        )
    )
}
