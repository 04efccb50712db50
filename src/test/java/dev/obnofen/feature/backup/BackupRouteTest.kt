/*
 * Drives BackupRoute in a Robolectric ComponentActivity at a landscape 960x540 dp size and checks
 * user flows through test tags and visible text. show builds the activity, sets the composed
 * content and routes the two route callbacks into openedAuthorizations and leftBackup. Each test
 * clicks nodes and then polls with awaitCondition until the fake's calls list or those records
 * show the expected outcome. closeActivity clears the content and then winds the activity down, so
 * each test gets a fresh one.
 */
package dev.obnofen.feature.backup

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.model.GameId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The backup destination as the activity shows it: BackupRoute with its view model over a fake port. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land")
class BackupRouteTest {
    /**
     * The empty rule launches no activity itself. show must create one and set content before any
     * node lookup can succeed.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stays null until show runs, and closeActivity skips teardown while it is null.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    private val openedAuthorizations = mutableListOf<ExternalAuthorizationRequest>()
    /**
     * Counts onTransferCompleted calls. The back test expects exactly one.
     */
    private var leftBackup = 0

    @After
    fun closeActivity() {
        controller?.let {
            // The composition is cleared from the activity first, and only then is the activity
            // driven through pause, stop and destroy in that order.
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * tasks defaults to an empty store. A test passes its own repository when the screen must list
     * tasks.
     */
    private fun show(services: FakeBackupServices, tasks: EmptyTaskRepository = EmptyTaskRepository()) {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            ObnoFenTheme {
                BackupRoute(
                    services = services,
                    tasks = tasks,
                    onExternalAuthorizationRequested = { openedAuthorizations += it; true },
                    onTransferCompleted = { leftBackup++ },
                )
            }
        }
        compose.waitForIdle()
    }

    // Results come back from Dispatchers.IO to the main looper and the effect collector runs on the
    // composition's frame clock, so each check first lets Compose go idle.
    private fun awaitCondition(condition: () -> Boolean) {
        // The whole wait is capped at 5 s. With 20 ms sleeps this allows at most about 250 polls,
        // fewer when waitForIdle itself takes time.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            // check throws IllegalStateException once the deadline passes, which fails the calling
            // test with this message.
            check(System.currentTimeMillis() < deadline) { "condition not met in 5 s" }
            Thread.sleep(20)
        }
    }

    /**
     * Uses onAllNodesWithText so that no match gives an empty list, where onNodeWithText would
     * throw and end the poll.
     */
    private fun waitForText(text: String) =
        awaitCondition { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun uploadedGameIsDeletedFromTheCloudLibraryAfterConfirmation() {
        // The fake's delete also drops this entry from archives, so any read after the delete sees
        // an empty library.
        val services = FakeBackupServices(archives = listOf(archive("winns.game.local.celeste", "蔚蓝")))
        show(services)
        waitForText("蔚蓝")
        compose.onNodeWithTag("backup-archive-winns.game.local.celeste").performClick()
        compose.onNodeWithTag("backup-archive-delete").performClick()
        waitForText("删除云端归档")
        compose.onNodeWithText("删除").performClick()
        awaitCondition { services.calls.any { it.startsWith("delete:") } }
        // single requires exactly one delete call. The backup id in it comes from archive(), which
        // prefixes the game id with backup-.
        assertEquals("delete:winns.game.local.celeste:backup-winns.game.local.celeste", services.calls.single { it.startsWith("delete:") })
        awaitCondition { compose.onAllNodesWithText("云端还没有已上传的游戏。").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun connectingBaiduOpensTheBrokersAuthorizationPage() {
        val capabilities = connectedCapabilities().let {
            it.copy(baidu = it.baidu.copy(account = BackupAccountState.NOT_CONNECTED))
        }
        val request = ExternalAuthorizationRequest("https://broker.example/oauth/baidu")
        val services = FakeBackupServices(capabilities = capabilities, connectResult = BaiduConnectResult.OpenBrowser(request))
        show(services)
        compose.onNodeWithText("账号与连接").performClick()
        waitForText("连接百度账号")
        // Scrolls before clicking so the click reaches the button even when it lies outside the
        // visible part of the page.
        compose.onNodeWithTag("backup-connect-baidu").performScrollTo().performClick()
        awaitCondition { openedAuthorizations.isNotEmpty() }
        assertEquals(request.urlForLauncher(), openedAuthorizations.single().urlForLauncher())
        // The browser request must come from beginBaiduAuthorization, which records begin, and not
        // from resume.
        assertTrue("begin" in services.calls)
    }

    @Test
    fun aLocalGameIsUploadedAndKeptAfterTheDecision() {
        val game = LocalGameArchiveCandidateUi(GameId("winns.game.local.hollow"), "空洞骑士", "")
        val services = FakeBackupServices(localGames = listOf(game))
        show(services)
        // The picker button carries the Disabled property until the screen has enabled the upload
        // entry. Clicking earlier would do nothing.
        awaitCondition { compose.onNodeWithTag("backup-open-upload-picker").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
        compose.onNodeWithTag("backup-open-upload-picker").performClick()
        compose.onNodeWithTag("backup-local-upload-winns.game.local.hollow").performClick()
        waitForText("仅备份，保留本机")
        compose.onNodeWithTag("backup-upload-keep").performClick()
        // The keep choice must reach requestGameArchiveUploadKeep, recorded as uploadKeep, and not
        // the plain upload request.
        awaitCondition { "uploadKeep:winns.game.local.hollow" in services.calls }
    }

    @Test
    fun aQueuedTaskIsCancelledFromItsCard() {
        // The card's control tags are built from the task id and the action name, which gives
        // backup-task-restore-task-0001-CANCEL.
        val task = TransferTask.queued(
            TransferTaskId("restore-task-0001"),
            TransferTaskKind.GAME_ARCHIVE_RESTORE,
            GameId("winns.game.local.celeste"),
            "restore-task-0001",
            Sha256Digest.EMPTY_CONTENT,
            Sha256Digest.EMPTY_CONTENT,
            1_000,
        )
        val services = FakeBackupServices()
        show(services, EmptyTaskRepository(listOf(task)))
        compose.onNodeWithText("传输任务").performClick()
        awaitCondition { compose.onAllNodesWithTag("backup-task-restore-task-0001-CANCEL").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("backup-task-restore-task-0001-CANCEL").performScrollTo().performClick()
        // The fake records the action by name, so CANCEL in the tag and in the call must match.
        awaitCondition { "control:restore-task-0001:CANCEL" in services.calls }
    }

    @Test
    fun backLeavesTheScreenWhenNothingIsOpen() {
        show(FakeBackupServices())
        compose.onNodeWithTag("backup-back").performClick()
        // With nothing open, back reaches the onTransferCompleted callback, which increments
        // leftBackup once.
        awaitCondition { leftBackup == 1 }
    }
}
