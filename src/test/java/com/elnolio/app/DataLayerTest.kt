package com.elnolio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnolio.app.data.model.AuditActionType
import com.elnolio.app.di.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before fun setUp() = resetApp()

    @Test fun initOpensTheEncryptedDatabaseAndAuditsWithTheOperator() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext<Context>())
        ServiceLocator.settings.operatorName = "李四"
        val id = ServiceLocator.taskRepo.create("换届选举", 3, 10, 2)
        assertEquals(listOf("换届选举"), ServiceLocator.taskRepo.observeAll().first().map { it.name })

        val logId = ServiceLocator.audit.log(AuditActionType.CREATE_TASK, id, "7", "新建", detail = "d")
        val row = ServiceLocator.db.auditLogDao().getByTask(id).single()
        assertEquals(logId, row.logId)
        assertEquals(listOf("CREATE_TASK", "李四", "7", "新建 · d"), listOf(row.actionType, row.operator, row.ballotNumber, row.detail))
    }
}
