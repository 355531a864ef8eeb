/*
 * Tracks whether RECORD_AUDIO is granted and gives Compose UI an AudioPermissionState with
 * callbacks to request the permission or open the app's system settings page. The granted flag is
 * read once on first composition and is afterwards updated only by the launcher's result.
 */
package com.elnolio.app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

fun hasAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

/** 录音权限状态 + 请求/跳转设置用回调 */
@Composable
fun rememberAudioPermissionState(): AudioPermissionState {
    val context = LocalContext.current
    val granted = remember {
        mutableStateOf(hasAudioPermission(context))
    }
    val requested = remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        granted.value = isGranted
    }

    // 仅在授权或请求状态变化时重建 state
    return remember(granted.value, requested.value) {
        AudioPermissionState(
            granted = granted.value,
            request = {
                if (!granted.value) {
                    // requested is set before launching, so a fresh state is built even when the
                    // user denies and granted stays false.
                    requested.value = true
                    // The result callback writes granted, which changes the remember key and
                    // yields a new AudioPermissionState.
                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            openSettings = {
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
            }
        )
    }
}
