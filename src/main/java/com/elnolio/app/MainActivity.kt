package com.elnolio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.di.ServiceLocator
import com.elnolio.app.security.SecureScreen
import com.elnolio.app.ui.screen.prerecord.PrerecordScreen
import com.elnolio.app.ui.screen.reading.ReadingScreen
import com.elnolio.app.ui.screen.result.ResultScreen
import com.elnolio.app.ui.screen.settings.SettingsScreen
import com.elnolio.app.ui.screen.tasklist.TaskListScreen
import com.elnolio.app.ui.theme.ElnoLioTheme
import kotlinx.coroutines.launch

/** 入口：打开加密数据库、记录启动、按设置防截屏，然后在任务列表与各页面之间切换。 */
class MainActivity : ComponentActivity() {

    /** 当前页面；taskId 属于任务页面。 */
    private sealed interface Page {
        data object Tasks : Page
        data class Result(val taskId: Long) : Page
        data object Settings : Page
        data class Prerecord(val taskId: Long) : Page
        data class Reading(val taskId: Long) : Page
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceLocator.init(this)
        lifecycleScope.launch { ServiceLocator.audit.log(AuditActionType.APP_START, message = "应用启动") }
        if (ServiceLocator.settings.secureScreen) SecureScreen.enable(window) else SecureScreen.disable(window)
        setContent {
            ElnoLioTheme {
                var page by remember { mutableStateOf<Page>(Page.Tasks) }
                val back = { page = Page.Tasks }
                BackHandler(enabled = page != Page.Tasks, onBack = back)
                when (val p = page) {
                    Page.Tasks -> TaskListScreen(
                        onOpenPrerecord = { page = Page.Prerecord(it) },
                        onOpenReading = { page = Page.Reading(it) },
                        onOpenResult = { page = Page.Result(it) },
                        onOpenSettings = { page = Page.Settings },
                    )
                    is Page.Result -> ResultScreen(p.taskId, onBack = back)
                    Page.Settings -> SettingsScreen(onBack = back)
                    is Page.Prerecord -> PrerecordScreen(p.taskId, onBack = back)
                    is Page.Reading -> ReadingScreen(p.taskId, onBack = back)
                }
            }
        }
    }
}
