package com.elnolio.app.data.model

/**
 * Action types that get recorded into the audit log.
 */
enum class AuditActionType {
    /**
     * Reordering entries changes each value's ordinal, so add new actions at the end.
     */
    CREATE_TASK,
    IMPORT_CANDIDATES,
    PRERECORD,
    START_READING,
    MATCH_RESULT,
    MARK_INCONSISTENT,
    CORRECT_ITEM,
    CONFIRM_BALLOT,
    BATCH_CHECK,
    EXPORT,
    DESTROY,
    SETTING_CHANGE,
    APP_START,
    DELETE_TASK,
    CORRECTION_LEARNED
}
