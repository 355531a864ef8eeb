/*
 * Stores the operator name and screen-protection switch in a private SharedPreferences file,
 * reading on every access and writing asynchronously.
 */
package com.elnolio.app.data.prefs

import android.content.Context

/**
 * 操作员姓名 + 截屏防护开关。
 */
class SettingsRepository(context: Context) {

    private companion object {
        private const val K_OPERATOR = "operator_name"
        private const val K_SECURE_SCREEN = "secure_screen"
    }

    private val prefs = context.getSharedPreferences("vote_settings", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never written.
     */
    var secureScreen: Boolean
        get() = prefs.getBoolean(K_SECURE_SCREEN, true)
        set(v) = prefs.edit().putBoolean(K_SECURE_SCREEN, v).apply()

    /**
     * This setter stores blank input as the default name, and the getter falls back to that same
     * default.
     */
    var operatorName: String
        get() = prefs.getString(K_OPERATOR, "操作员") ?: "操作员"
        set(v) = prefs.edit().putString(K_OPERATOR, v.ifBlank { "操作员" }).apply()
}
