/*
 * Checks WinNsBackupServices without any UI: with nobody signed in, both cloud entry points are
 * rejected for login; a download whose task record holds no task cannot be installed; and
 * validateCloudBrokerConfig's rules for the broker address are pinned down. The services are built
 * from the app context with the catalog repository and a runtime engine.
 */
package com.caltania.winns.backup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.catalog.WinNsCatalogServices
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BaiduConnectResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WinNsBackupServicesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val services = WinNsBackupServices(context, WinNsCatalogServices(context).repository, CaltaniaRuntimeEngine(context))

    @Test
    fun cloudJobsStopAtTheMembershipCheckWithoutASignedInMember() = runBlocking {
        assertEquals(BaiduConnectResult.Rejected(BackupIssue.WINNS_LOGIN_REQUIRED), services.beginBaiduAuthorization())
        assertEquals(
            BackupArchiveActionResult.Rejected(BackupIssue.WINNS_LOGIN_REQUIRED),
            services.requestGameArchiveUpload(GameId("winns.game.local.sample")),
        )
    }

    @Test
    fun installingADownloadWhoseTaskRecordIsGoneFailsInsteadOfStarting() = runBlocking {
        // The file under baidu_user_tasks is named after the task id but holds {}, with no task in
        // it.
        File(context.filesDir, "baidu_user_tasks").apply { mkdirs() }.resolve("baidu-user-1-1000.json").writeText("{}")
        // The failure comes back in the Result rather than as an exception.
        assertTrue(services.installDownloadedTask(TransferTaskId("baidu-user-1-1000"), null).isFailure)
    }

    @Test
    fun brokerConfigAcceptsOnlyThePlaceholderHostOrDebugLoopback() {
        // An https address passes outside debug and loses its trailing slash.
        assertEquals("https://broker.example", validateCloudBrokerConfig("https://broker.example/", debug = false)?.baseUrl)
        // Plain http passes only for loopback and only in debug, and a path or query on the
        // address is refused even then.
        assertNull(validateCloudBrokerConfig("http://broker.example", debug = true))
        assertEquals("http://127.0.0.1:8091", validateCloudBrokerConfig("http://127.0.0.1:8091", debug = true)?.baseUrl)
        assertNull(validateCloudBrokerConfig("http://127.0.0.1:8091", debug = false))
        assertNull(validateCloudBrokerConfig("http://127.0.0.1:8091/api?x=1", debug = true))
    }
}
