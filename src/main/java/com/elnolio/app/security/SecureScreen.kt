/*
 * Sets or clears FLAG_SECURE on a window, which blocks screenshots and screen recording of its
 * content while the flag is set.
 */
package com.elnolio.app.security

import android.view.Window
import android.view.WindowManager

/** 敏感页面截图/录屏防护。 */
object SecureScreen {
    fun enable(window: Window) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    fun disable(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
