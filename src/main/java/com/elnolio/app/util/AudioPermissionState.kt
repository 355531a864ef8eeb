/*
 * Immutable snapshot of microphone permission plus request and open-settings actions.
 */
package com.elnolio.app.util

class AudioPermissionState(
    val granted: Boolean,
    val request: () -> Unit,
    val openSettings: () -> Unit
)
