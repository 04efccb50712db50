package com.caltania.winns.backup.save

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.WinNsActivity
import com.caltania.winns.cloud.CloudStandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Cloud saves for a member (paid by the test's front before the broker) as WinNsActivity joins them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudSaveMemberTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val standIns = CloudStandIns(paid = true)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.end(it)
        }
    }

    @Test
    fun aSaveBoundInGameDetailIsUploadedAndRestoredOverALocalChange() {
        standIns.signIn()
        val saves = voyagerWithSaves(context)
        val slot = File(saves, "slot1.sav").apply { writeText("level 7") }
        val profile = File(saves, "profiles/p1.dat").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(70_000) { it.toByte() }) }
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        // What onCreate does a second later; until then the transfer service would still hold an earlier test's services.
        OssCloudSaveTransferService.resumeEligible(activity, activity.backupServices)

        // Game detail offers the catalog's save locations; binding one checks it against the local candidates.
        compose.click(hasTestTag("obnofen-action-home-library"), scroll = false)
        compose.click(hasText("Voyager"), scroll = false)
        compose.click(hasText("X 运行配置"), scroll = false)
        compose.click(hasText("未设置"))
        compose.click(hasTestTag("obnofen-handheld-spinner-item-winns.game.steam.2310410"), scroll = false)
        compose.waitFor(hasText("云存档资料已绑定并通过本机候选校验"))
        repeat(3) {
            compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
        }

        compose.requestFromBackup(upload = true)
        assertEquals("云存档同步已完成", compose.awaitSaveTransferResult(context))

        slot.writeText("level 1")
        profile.delete()
        compose.requestFromBackup(upload = false)
        assertEquals("云存档同步已完成", compose.awaitSaveTransferResult(context))
        assertEquals("level 7", slot.readText())
        assertTrue(ByteArray(70_000) { it.toByte() }.contentEquals(profile.readBytes()))
    }

    @Test
    fun anOperationQueuedAgainByTheStartsResumeWhileItRunsRunsOnce() {
        standIns.signIn()
        File(voyagerWithSaves(context, STAR_VOYAGE_BINDING), "slot1.sav").writeText("level 7")
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        OssCloudSaveTransferService.resumeEligible(activity, activity.backupServices)
        compose.awaitCatalog(activity)
        // The run's membership check (the first once the upload is stored) answers lapsed, and the start's resume arrives
        // meanwhile: the run is put off to the next start. A second run at once would find the membership back and upload.
        var resumed = false
        standIns.onFrontRequest = { path ->
            if (path == "/api/v1/me/membership" && activity.backupServices.pendingOssSaveOperationIds().isNotEmpty()) {
                standIns.paid = resumed
                if (!resumed) OssCloudSaveTransferService.resumeEligible(activity, activity.backupServices)
                resumed = true
            }
        }

        compose.requestFromBackup(upload = true)
        // The worker stops the service once its queue is empty.
        compose.waitUntil(20_000) { shadowOf(context as Application).nextStoppedService != null }
        assertEquals("云存档同步已暂停，将在下次启动 winNS 时继续", compose.awaitSaveTransferResult(context))
    }
}
