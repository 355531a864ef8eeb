/*
 * Reads and writes two settings, records setting changes in the audit log, and clears all app
 * data, with the last two running as coroutines in viewModelScope.
 */
package com.elnolio.app.ui.screen.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    private val settings = ServiceLocator.settings
    private val audit = ServiceLocator.audit

    /**
     * The getter reads settings on every access, and the setter does not log, so callers need
     * logChange for an audit entry.
     */
    val secureScreen: Boolean get() = settings.secureScreen
    fun setSecureScreen(v: Boolean) { settings.secureScreen = v }

    val operatorName: String get() = settings.operatorName
    fun setOperatorName(v: String) { settings.operatorName = v }

    fun logChange(key: String, oldValue: String?, newValue: String?) {
        viewModelScope.launch {
            // The second and third log parameters keep their defaults
            audit.log(
                AuditActionType.SETTING_CHANGE,
                detail = "设置变更：$key",
                oldValue = oldValue,
                newValue = newValue
            )
        }
    }

    fun clearAllData(onDone: () -> Unit) {
        viewModelScope.launch {
            ServiceLocator.clearAllData()
            // onDone runs only after clearAllData returns and is skipped if it throws.
            onDone()
        }
    }
}
