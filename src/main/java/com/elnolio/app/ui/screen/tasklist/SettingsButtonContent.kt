/*
 * Wraps a settings icon button as a RowScope extension, so it can be invoked inside a row and
 * calls the supplied callback when clicked.
 */
package com.elnolio.app.ui.screen.tasklist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elnolio.app.R

internal class SettingsButtonContent(
    private val onOpenSettings: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = onOpenSettings) {
            // The content description is looked up from a string resource rather than hard-coded.
            Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings))
        }
    }
}
