/*
 * Settings screen that edits the operator name and the screen-capture protection flag, and hosts
 * the clear-all-data block. Local Compose state holds the field and switch values; user actions
 * push them into SettingsViewModel and then record an audit entry through vm.logChange. The name
 * is saved only when the button is pressed and is audited only if it changed. The switch persists,
 * applies to the current window and audits on every toggle.
 */
package com.elnolio.app.ui.screen.settings

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnolio.app.security.SecureScreen
import com.elnolio.app.ui.screen.result.backIcon

/** 设置页：操作员姓名、防截屏开关、清空全部数据。每项变更写审计。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, vm: SettingsViewModel = viewModel()) {
    // The window is null when the composition is not hosted in an Activity. In that case the
    // secure flag is still saved and audited but not applied to a window.
    val window = (LocalContext.current as? Activity)?.window
    // Seeded from the view model once. remember has no key, so later changes to vm.operatorName do
    // not reach this field unless the screen is recreated.
    var operator by remember { mutableStateOf(vm.operatorName) }
    // Same one-time seeding for the switch state.
    var secure by remember { mutableStateOf(vm.secureScreen) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("设置") }, navigationIcon = { IconButton(onClick = onBack) { backIcon() } })
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The name field takes the remaining width (weight 1f) so the save button keeps its
            // natural size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = operator, onValueChange = { operator = it }, label = { Text("操作员姓名") },
                    singleLine = true, modifier = Modifier.weight(1f))
                // Reads the old name first, writes, then reads back from the view model, so the
                // field shows the stored value rather than the raw typed text. The audit compares
                // old with the stored value, so pressing save twice with the same name logs only
                // once.
                Button(onClick = {
                    val old = vm.operatorName
                    vm.setOperatorName(operator)
                    operator = vm.operatorName
                    if (old != operator) vm.logChange("操作员姓名", old, operator)
                }) { Text("保存") }
            }
            // The label takes the remaining width, pushing the switch to the end of the row.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("防截屏/录屏", Modifier.weight(1f))
                // Order per toggle: persist, update local state, apply to the window, audit. The
                // old value is logged as !on because the switch only flips between two states.
                // Turning it on logs "false" → "true".
                Switch(checked = secure, onCheckedChange = { on ->
                    vm.setSecureScreen(on)
                    secure = on
                    window?.let { if (on) SecureScreen.enable(it) else SecureScreen.disable(it) }
                    vm.logChange("防截屏", (!on).toString(), on.toString())
                })
            }
            // Shares vm so the clear action goes through the same view model as the other
            // settings.
            ClearAllDataContent(vm)
        }
    }
}
