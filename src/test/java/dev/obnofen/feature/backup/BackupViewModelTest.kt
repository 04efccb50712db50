/*
 * Exercises BackupViewModel directly. The main dispatcher is replaced by an
 * UnconfinedTestDispatcher, which is also passed in as the model's own dispatcher, so work started
 * by onAction runs at once until it suspends. This lets state be asserted right after each call.
 * model wires both use cases, the fake port and one empty task repository into a fresh view model
 * for each test. Assertions read vm.state.value for overlay, issue and path fields, take the first
 * value of vm.effects for one-off effects, and check FakeBackupServices.calls to prove whether a
 * request reached the port.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4

/** The rules BackupViewModel holds between the screen and the port. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class BackupViewModelTest {
    /**
     * One instance is shared by Dispatchers.Main and the view model, so both kinds of launch run
     * on the same test scheduler.
     */
    private val dispatcher = UnconfinedTestDispatcher()
    private val celeste = GameId("winns.game.local.celeste")

    @Before
    fun setUp() = Dispatchers.setMain(dispatcher)

    @After
    fun tearDown() = Dispatchers.resetMain()

    private fun model(services: FakeBackupServices): BackupViewModel {
        val tasks = EmptyTaskRepository()
        // The same tasks instance goes to the overview use case and to the model, so both see one
        // task store.
        return BackupViewModel(ReadBackupOverviewUseCase(services, tasks), ControlBackupTaskUseCase(services), services, dispatcher, tasks)
    }

    /**
     * Builds an item for a path. Its id comes from the path's hashCode, so equal paths give equal
     * ids, and its name is the part after the last slash, e.g. games/rpg gives rpg.
     */
    private fun dir(path: String) = BaiduUserFileItem(path.hashCode().toLong(), path, path.substringAfterLast('/'), 0, true, 1_000)

    @Test
    fun backClosesOneOverlayAtATimeThenLeaves() {
        val vm = model(FakeBackupServices(archives = listOf(archive(celeste.value, "蔚蓝"))))
        vm.onAction(BackupUiAction.OpenArchiveDetails(celeste))
        vm.onAction(BackupUiAction.RequestDeleteArchive(celeste))
        assertEquals(celeste, vm.state.value.deleteConfirmationGameId)
        // The first back closes only the delete confirmation and leaves the details overlay
        // selected.
        vm.onAction(BackupUiAction.Back)
        assertNull(vm.state.value.deleteConfirmationGameId)
        assertEquals(celeste, vm.state.value.selectedArchiveGameId)
        vm.onAction(BackupUiAction.Back)
        assertNull(vm.state.value.selectedArchiveGameId)
        // With no overlay left, back emits NavigateBack as an effect instead of changing state.
        vm.onAction(BackupUiAction.Back)
        // withTimeout ends the test after 1 s if no effect is ever emitted, so a missing effect
        // fails the test instead of hanging it.
        assertEquals(BackupUiEffect.NavigateBack, runBlocking { withTimeout(1_000) { vm.effects.first() } })
    }

    @Test
    fun restoreGoesOnlyToADestinationListedForThatGame() {
        val destination = GameArchiveRestoreDestinationUi("container-1-d", "默认容器", 'D', 1L shl 30)
        val services = FakeBackupServices(archives = listOf(archive(celeste.value, "蔚蓝")), destinations = listOf(destination))
        val vm = model(services)
        vm.onAction(BackupUiAction.DownloadArchive(celeste))
        assertEquals(listOf(destination), vm.state.value.restoreDestinations)
        assertTrue(vm.state.value.restoreDestinationsAvailable)

        // container-9-e is not among the loaded destinations. The model sets
        // ARCHIVE_ACTION_UNAVAILABLE and sends nothing to the port.
        vm.onAction(BackupUiAction.DownloadArchiveTo(celeste, "container-9-e"))
        assertEquals(BackupIssue.ARCHIVE_ACTION_UNAVAILABLE, vm.state.value.issue)
        assertFalse(services.calls.any { it.startsWith("download:") })

        vm.onAction(BackupUiAction.DownloadArchiveTo(celeste, "container-1-d"))
        // Exactly one download reaches the port, carrying the game id, its backup-prefixed backup
        // id and the chosen destination id.
        assertEquals(listOf("download:${celeste.value}:backup-${celeste.value}:container-1-d"), services.calls.filter { it.startsWith("download:") })
        // A successful choice also closes the destination picker.
        assertNull(vm.state.value.restoreDestinationGameId)
    }

    @Test
    fun returningFromTheBrowserPollsTheAuthorizationInsteadOfStartingAnother() {
        val services = FakeBackupServices()
        val vm = model(services)
        // Resuming polls the existing authorization through resume and never starts a new one with
        // begin.
        vm.onAction(BackupUiAction.ResumeBaiduAuthorization)
        assertTrue("resume" in services.calls)
        assertFalse("begin" in services.calls)
    }

    @Test
    fun connectOpensTheBrowserOnceTheRequirementIsReady() {
        val request = ExternalAuthorizationRequest("https://broker.example/oauth/baidu")
        val capabilities = connectedCapabilities().let { it.copy(baidu = it.baidu.copy(account = BackupAccountState.NOT_CONNECTED)) }
        val vm = model(FakeBackupServices(capabilities = capabilities, connectResult = BaiduConnectResult.OpenBrowser(request)))
        vm.onAction(BackupUiAction.ConnectBaidu)
        // The in-flight flag is already set when the OpenExternalAuthorization effect is read.
        assertTrue(vm.state.value.baiduAuthorizationInFlight)
        assertEquals(BackupUiEffect.OpenExternalAuthorization(request), runBlocking { withTimeout(1_000) { vm.effects.first() } })
    }

    @Test
    fun connectIsRefusedUntilTheRequirementIsReady() {
        val capabilities = connectedCapabilities().let {
            // APP_REVIEW_REQUIRED stops the connect before the port is asked, and the model
            // reports it as BAIDU_APP_REVIEW_REQUIRED.
            it.copy(baidu = it.baidu.copy(account = BackupAccountState.NOT_CONNECTED, connectRequirement = BaiduConnectRequirement.APP_REVIEW_REQUIRED))
        }
        val services = FakeBackupServices(capabilities = capabilities)
        val vm = model(services)
        vm.onAction(BackupUiAction.ConnectBaidu)
        assertEquals(BackupIssue.BAIDU_APP_REVIEW_REQUIRED, vm.state.value.issue)
        assertFalse("begin" in services.calls)
    }

    @Test
    fun baiduDirectoriesAreListedByRelativePathAndUpGoesToTheParent() {
        val services = FakeBackupServices(baiduFiles = listOf(dir("games/rpg")))
        val vm = model(services)
        vm.onAction(BackupUiAction.NavigateBaiduUserDirectory("games/rpg"))
        assertEquals("games/rpg", vm.state.value.baiduUserFilesCurrentDir)
        vm.onAction(BackupUiAction.NavigateBaiduUserDirectoryUp)
        vm.onAction(BackupUiAction.NavigateBaiduUserDirectoryUp)
        // takeLast(3) skips any earlier list calls. Each up removes one path segment: games/rpg,
        // then games, then the root with an empty path.
        assertEquals(listOf("list:games/rpg", "list:games", "list:"), services.calls.filter { it.startsWith("list:") }.takeLast(3))
    }

    @Test
    fun aBaiduDeleteConfirmationDiesWithAnyOtherAction() {
        val file = dir("games/rpg")
        val services = FakeBackupServices(baiduFiles = listOf(file))
        val vm = model(services)
        vm.onAction(BackupUiAction.SelectCloudLibraryTab(CloudLibraryTab.BAIDU_FILES))
        vm.onAction(BackupUiAction.RefreshBaiduUserFiles)
        vm.onAction(BackupUiAction.RequestDeleteBaiduUserFile(file))
        assertEquals(file, vm.state.value.pendingBaiduFileDelete)
        // Choosing a tasks filter, unrelated to the delete, still drops the pending Baidu file
        // delete.
        vm.onAction(BackupUiAction.SelectTasksFilter(BackupTasksFilter.ACTIVE))
        assertNull(vm.state.value.pendingBaiduFileDelete)
        vm.onAction(BackupUiAction.ConfirmDeleteBaiduUserFile)
        // With nothing pending, confirming reports BAIDU_FILE_CHANGED and no deleteFile call is
        // made.
        assertEquals(BackupIssue.BAIDU_FILE_CHANGED, vm.state.value.issue)
        assertFalse(services.calls.any { it.startsWith("deleteFile:") })

        vm.onAction(BackupUiAction.RequestDeleteBaiduUserFile(file))
        vm.onAction(BackupUiAction.ConfirmDeleteBaiduUserFile)
        // A fresh request followed by confirm deletes exactly once, by relative path.
        assertEquals(listOf("deleteFile:games/rpg"), services.calls.filter { it.startsWith("deleteFile:") })
    }
}
