package com.caltania.winns.backup.save

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.WinNsActivity
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.newShortcut
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.catalog.CatalogStubServer
import stubserver.catalog.DEFAULT_SEED_PATH

/** Cloud saves as WinNsActivity joins them: the game detail binding against the catalog stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudSaveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val catalog = CatalogStubServer(File(DEFAULT_SEED_PATH)).start()
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun close() {
        controller?.let {
            it.get().setContent {}
            compose.waitForIdle()
            it.pause().stop().destroy()
        }
        catalog.close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** A game in container 1 whose saves lie where 星海远航's catalog rule puts them. */
    private fun startWithGame(): File {
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("catalog_server_url", catalog.baseUrl).commit()
        installRuntime(context)
        val shortcut = newShortcut(newContainer(context, "电脑-1"), "Voyager.desktop")
        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        waitForTag("obnofen-action-home-library")
        compose.onNodeWithTag("obnofen-action-home-library").performClick()
        waitForText("Voyager")
        compose.onNodeWithText("Voyager").performClick()
        waitForText("X 运行配置")
        return shortcut
    }

    private fun bind(gameId: String) {
        compose.onNodeWithText("X 运行配置").performClick()
        waitForText("未设置")
        compose.onNodeWithText("未设置").performClick()
        waitForTag("obnofen-handheld-spinner-item-$gameId")
        compose.onNodeWithTag("obnofen-handheld-spinner-item-$gameId").performClick()
        waitForText("云存档资料已绑定并通过本机候选校验")
    }

    @Test
    fun gameDetailOffersTheCatalogSaveLocationsAndBindsOne() {
        val shortcut = startWithGame()
        bind("winns.game.steam.2310410")
        val extras = shortcut.readText()
        assertTrue(extras, "winnsCanonicalGameId=winns.game.steam.2310410" in extras)
        assertTrue(extras, "winnsSaveCompatibilityGroup=winns.game.steam.2310410" in extras)
    }

    @Test
    fun aRestoreCutOffAfterMovingTheOriginalAsideIsRolledBackAtTheNextStart() {
        val saves = File(context.filesDir, "rootfs/home/xuser-1/.wine/drive_c/users/xuser/Documents/My Games/StarVoyage/Saves").apply { mkdirs() }
        val slot = File(saves, "slot1.sav").apply { writeText("level 7") }
        fun identity(text: String) = OssSaveFileIdentity(text.length.toLong(), Sha256Digest.ofBytes(text.toByteArray()))
        val id = ossSavePublishOperationId(SaveSnapshotId("snapshot-1"), Sha256Digest.ofBytes(ByteArray(0)))
        val entry = OssSavePublishEntry(
            0, slot.toPath(), saves.toPath().resolve(artifactName(id, 0, "new")), saves.toPath().resolve(artifactName(id, 0, "old")),
            identity("level 1"), identity("level 7"),
        )
        val journal = OssSavePublishJournal(context.noBackupFilesDir.toPath(), context.filesDir.toPath(), ::atomicMoveWithoutReplacement)
        // The publish got as far as writing the replacement and moving the original aside.
        assertTrue(journal.initialize(OssSavePublishBinding(id, SaveSnapshotId("snapshot-1"), Sha256Digest.ofBytes(ByteArray(0)), listOf(entry))))
        entry.temporary.toFile().writeText("level 1")
        Files.move(entry.destination, entry.backup)
        installRuntime(context)
        assertEquals(
            RuntimeLaunchResult.Rejected("云存档恢复尚未完成，请重新打开 winNS 后再运行"),
            CaltaniaRuntimeEngine(context).launch("shortcut:1:Voyager.desktop"),
        )

        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        compose.waitUntil(10_000) { OssSaveRestoreRecoveryGate.runtimeLaunchAllowed(context) }
        assertEquals("level 7", slot.readText())
        assertEquals(listOf("slot1.sav"), saves.list()!!.toList())
    }
}
