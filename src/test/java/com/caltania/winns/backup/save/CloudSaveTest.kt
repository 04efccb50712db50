/*
 * Drives WinNsActivity under Robolectric through two cloud-save paths for a signed-in user without
 * a paid membership. One test asks for an upload and expects it to stop at the membership gate.
 * The other leaves a restore journal half-finished, so game launches are blocked until the next
 * activity start rolls it back. Each test stores the controller it builds, so the @After step can
 * tear it down through the shared end helper.
 */
package com.caltania.winns.backup.save

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.WinNsActivity
import com.caltania.winns.cloud.CloudStandIns
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Cloud saves as WinNsActivity joins them, for a user who is not a member. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudSaveTest {
    /**
     * Empty, because each test builds its own activity with Robolectric after the files it needs
     * exist.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built without paid = true, unlike the archive tests, so cloud actions here reach the
     * membership check.
     */
    @get:Rule
    val standIns = CloudStandIns()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Stays null until a test builds the activity, and close then skips teardown.
     */
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun close() {
        controller?.let {
            // Clears the content, destroys the activity and joins the jobs it started, so none of
            // them runs into the next test.
            compose.end(it)
        }
    }

    @Test
    fun anUnpaidUserIsStoppedAtTheCloudSaveGateWithTheMembershipMessage() {
        standIns.signIn()
        // The shortcut carries the 星海远航 binding, so the catalog save rule applies, and a save
        // exists before the app starts.
        File(voyagerWithSaves(context, STAR_VOYAGE_BINDING), "slot1.sav").writeText("level 7")
        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        // The game's save rule comes with the catalog the app fetches at its start: Backup is opened once it is in.
        compose.awaitCatalog(controller!!.get())
        compose.requestFromBackup(upload = true)
        // The membership message shows in the UI, and the assertion below checks that no transfer
        // notification was posted.
        compose.waitFor(hasText("此云操作需要有效会员，请前往会员中心。任务进度和已有数据已保留。"))
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.isEmpty())
    }

    @Test
    fun aRestoreCutOffAfterMovingTheOriginalAsideIsRolledBackAtTheNextStart() {
        val saves = voyagerWithSaves(context)
        val slot = File(saves, "slot1.sav").apply { writeText("level 7") }
        // An identity is the text's length paired with its SHA-256 digest; for example, "level 7"
        // gives length 7.
        fun identity(text: String) = OssSaveFileIdentity(text.length.toLong(), Sha256Digest.ofBytes(text.toByteArray()))
        val id = ossSavePublishOperationId(SaveSnapshotId("snapshot-1"), Sha256Digest.ofBytes(ByteArray(0)))
        // Entry 0 maps the live slot file to the new and old artifact paths. The identities are
        // given in the order of the replacement's content ("level 1") and the original's ("level
        // 7"), as the lines below write them.
        val entry = OssSavePublishEntry(
            0, slot.toPath(), saves.toPath().resolve(artifactName(id, 0, "new")), saves.toPath().resolve(artifactName(id, 0, "old")),
            identity("level 1"), identity("level 7"),
        )
        val journal = OssSavePublishJournal(context.noBackupFilesDir.toPath(), context.filesDir.toPath(), ::atomicMoveWithoutReplacement)
        // The publish got as far as writing the replacement and moving the original aside.
        val binding = OssSavePublishBinding(id, SaveSnapshotId("snapshot-1"), Sha256Digest.ofBytes(ByteArray(0)), listOf(entry))
        assertTrue(journal.initialize(binding))
        // The same operation begun again is refused, and its journal is kept.
        assertFalse(journal.initialize(binding))
        // Recreates the interrupted publish by hand: the replacement is written to its temporary
        // path, then the original is moved to its backup path, leaving the slot path empty.
        entry.temporary.toFile().writeText("level 1")
        Files.move(entry.destination, entry.backup)
        // While this journal is open, the runtime engine refuses to launch the game and asks the
        // user to reopen the app.
        assertEquals(
            RuntimeLaunchResult.Rejected("云存档恢复尚未完成，请重新打开 winNS 后再运行"),
            CaltaniaRuntimeEngine(context).launch("shortcut:1:Voyager.desktop"),
        )

        controller = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        // Starting the activity runs the recovery; the gate allows runtime launches again once
        // that recovery has finished.
        compose.waitUntil(10_000) { OssSaveRestoreRecoveryGate.runtimeLaunchAllowed(context) }
        assertEquals("level 7", slot.readText())
        // After the rollback only the original remains: neither the new nor the old artifact is
        // left in the saves folder.
        assertEquals(listOf("slot1.sav"), saves.list()!!.toList())
    }
}
