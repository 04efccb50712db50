/*
 * Tests for LibraryViewModel, driven only through onAction against a FakeGameLibraryPort. A single
 * StandardTestDispatcher serves as both Main and the runTest scheduler, so no coroutine runs until
 * the test advances virtual time. Each test builds its model with viewModel(), which drains the
 * initial load. It then sends actions and checks either state.value or the commands the fake port
 * recorded. setUp must install the dispatcher before any model exists, and tearDown restores Main
 * after every test.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the library view model holds: search, group editing, group order, membership, errors. */
@OptIn(ExperimentalCoroutinesApi::class)
class LibraryViewModelTest {
    /**
     * A standard test dispatcher queues work instead of running it at once, so advanceTimeBy,
     * runCurrent and advanceUntilIdle decide exactly when the model's coroutines run.
     */
    private val dispatcher = StandardTestDispatcher()
    /**
     * The two lastPlayed values give the games distinct positions: the first test expects Hades
     * before Celeste, which is the reverse of their title order.
     */
    private val hades = libraryGame("winns.game.local.hades", "Hades", lastPlayed = 2)
    private val celeste = libraryGame("winns.game.local.celeste", "Celeste", lastPlayed = 1)
    /**
     * With sortOrder 0, 1 and 2 the groups form the list a, b, c that the reorder test moves
     * within; only group a contains Hades.
     */
    private val a = LibraryGameGroup(GameGroupId("group-a"), "A", setOf(hades.id), sortOrder = 0)
    private val b = LibraryGameGroup(GameGroupId("group-b"), "B", sortOrder = 1)
    private val c = LibraryGameGroup(GameGroupId("group-c"), "C", sortOrder = 2)

    /**
     * Installed before any view model is built, so that work the model dispatches to Main lands on
     * the test dispatcher.
     */
    @Before fun setUp() = Dispatchers.setMain(dispatcher)

    @After fun tearDown() = Dispatchers.resetMain()

    /**
     * Without advanceUntilIdle the initial load would still be queued, and the first assertions
     * would see the starting state instead of the loaded library.
     */
    private fun TestScope.viewModel(port: FakeGameLibraryPort) = LibraryViewModel(port).also { advanceUntilIdle() }

    @Test
    fun searchAppliesOnlyAfterTheDebounceAndIsCapped() = runTest(dispatcher) {
        val vm = viewModel(FakeGameLibraryPort(readyLibrary(hades, celeste, groups = listOf(a))))
        assertEquals(listOf(hades.id, celeste.id), vm.state.value.games.map { it.id })
        assertEquals(hades.id, vm.state.value.focusedGameId)

        vm.onAction(LibraryUiAction.SearchChanged("cel"))
        // At 349 ms the debounce has not fired, so both games are still listed.
        advanceTimeBy(349)
        assertEquals(2, vm.state.value.games.size)
        // Advancing 2 more ms reaches 351 ms. advanceTimeBy leaves tasks scheduled at exactly the
        // new time pending, and runCurrent runs them.
        advanceTimeBy(2)
        runCurrent()
        // The focused game left the list, so focus moves to the first match.
        assertEquals(listOf(celeste.id), vm.state.value.games.map { it.id })
        assertEquals(celeste.id, vm.state.value.focusedGameId)
        // totalCount stays 2 because it counts the whole library, not only the matches.
        assertEquals(2, vm.state.value.totalCount)

        // No time is advanced here: a 200-character query is cut to 120 characters in searchText
        // at once, before any debounce.
        vm.onAction(LibraryUiAction.SearchChanged("x".repeat(200)))
        assertEquals(120, vm.state.value.searchText.length)
    }

    @Test
    fun groupNamesAreValidatedBeforeTheGroupIsCreated() = runTest(dispatcher) {
        val port = FakeGameLibraryPort(readyLibrary(hades))
        val vm = viewModel(port)
        vm.onAction(LibraryUiAction.GroupCreateRequested)
        // One name is only spaces and one is 61 characters long; both must set a validation error
        // on confirm.
        for (invalid in listOf("   ", "n".repeat(61))) {
            vm.onAction(LibraryUiAction.GroupNameChanged(invalid))
            vm.onAction(LibraryUiAction.GroupEditorConfirmed)
            advanceUntilIdle()
            assertNotNull(vm.state.value.groupEditor?.validationError)
        }
        // The rejected confirms never reached the port, so validation happens before any command
        // is sent.
        assertTrue(port.commands.isEmpty())

        // The validation error clears as soon as the name becomes valid, and the surrounding
        // spaces are trimmed before saving: "  合作  " is stored as "合作".
        vm.onAction(LibraryUiAction.GroupNameChanged("  合作  "))
        assertNull(vm.state.value.groupEditor?.validationError)
        vm.onAction(LibraryUiAction.GroupEditorConfirmed)
        advanceUntilIdle()
        val created = port.commands.single() as GameLibraryCommand.CreateGroup
        assertEquals("合作", created.group.name)
        // A successful create closes the editor.
        assertNull(vm.state.value.groupEditor)
    }

    @Test
    fun aFailedCommandShowsItsErrorAndKeepsTheEditorOpen() = runTest(dispatcher) {
        val port = FakeGameLibraryPort(readyLibrary(hades, groups = listOf(a)))
        val vm = viewModel(port)
        // Set after construction, so the initial load succeeds and only the rename command throws.
        port.commandFailure = IllegalStateException("分组写入失败")
        // Rename acts on the selected group, so group a is selected first.
        vm.onAction(LibraryUiAction.SectionSelected(LibrarySection.Group(a.id)))
        vm.onAction(LibraryUiAction.GroupRenameRequested)
        vm.onAction(LibraryUiAction.GroupNameChanged("新名字"))
        vm.onAction(LibraryUiAction.GroupEditorConfirmed)
        advanceUntilIdle()
        // The error shown is the exception's message. The editor stays open with the typed name,
        // so confirming again retries it, and the busy flag is cleared.
        assertEquals("分组写入失败", vm.state.value.error)
        assertEquals("新名字", vm.state.value.groupEditor?.name)
        assertFalse(vm.state.value.operationInProgress)
    }

    @Test
    fun groupsMoveOneStepWithinTheListAndDeletingFallsBackToAll() = runTest(dispatcher) {
        val port = FakeGameLibraryPort(readyLibrary(hades, groups = listOf(a, b, c)))
        val vm = viewModel(port)
        vm.onAction(LibraryUiAction.SectionSelected(LibrarySection.Group(b.id)))
        // Moving b by -1 swaps it with a: [a, b, c] becomes [b, a, c], sent as the whole new
        // order.
        vm.onAction(LibraryUiAction.GroupMoved(-1))
        advanceUntilIdle()
        assertEquals(GameLibraryCommand.ReorderGroups(listOf(b.id, a.id, c.id)), port.commands.last())

        vm.onAction(LibraryUiAction.SectionSelected(LibrarySection.Group(c.id)))
        // c is last, so +1 would leave the list, and -2 is more than one step. Neither move sends
        // a command, so the count stays at 1.
        vm.onAction(LibraryUiAction.GroupMoved(1))
        vm.onAction(LibraryUiAction.GroupMoved(-2))
        advanceUntilIdle()
        assertEquals(1, port.commands.size)

        // Delete first asks for confirmation, holding group c. Nothing is sent until
        // GroupDeleteConfirmed.
        vm.onAction(LibraryUiAction.GroupDeleteRequested)
        assertEquals(c.id, vm.state.value.deleteGroupConfirmation?.id)
        vm.onAction(LibraryUiAction.GroupDeleteConfirmed)
        advanceUntilIdle()
        assertEquals(GameLibraryCommand.DeleteGroup(c.id), port.commands.last())
        // The deleted group was the selected section, so the selection falls back to All.
        assertEquals(LibrarySection.All, vm.state.value.section)
    }

    @Test
    fun membershipToggleAddsOrRemovesTheGameInTheEditor() = runTest(dispatcher) {
        val port = FakeGameLibraryPort(readyLibrary(hades, celeste, groups = listOf(a)))
        val vm = viewModel(port)
        // The editor opens for the focused game, which starts as Hades, the first game.
        vm.onAction(LibraryUiAction.MembershipEditorRequested)
        // Hades is already in a, so toggling sends membership false.
        vm.onAction(LibraryUiAction.MembershipToggled(a.id))
        advanceUntilIdle()
        vm.onAction(LibraryUiAction.MembershipEditorDismissed)
        vm.onAction(LibraryUiAction.GameFocused(celeste.id))
        vm.onAction(LibraryUiAction.MembershipEditorRequested)
        // Celeste is not in a, so the same toggle sends membership true.
        vm.onAction(LibraryUiAction.MembershipToggled(a.id))
        advanceUntilIdle()
        assertEquals(
            listOf(
                GameLibraryCommand.SetGroupMembership(a.id, hades.id, false),
                GameLibraryCommand.SetGroupMembership(a.id, celeste.id, true),
            ),
            port.commands,
        )
    }

    @Test
    fun sortTakesItsDefaultDirection() = runTest(dispatcher) {
        val vm = viewModel(FakeGameLibraryPort(readyLibrary(hades, celeste)))
        // Choosing TITLE resets the direction to ascending, which puts Celeste before Hades.
        vm.onAction(LibraryUiAction.SortSelected(GameSort.TITLE))
        assertFalse(vm.state.value.descending)
        assertEquals(listOf(celeste.id, hades.id), vm.state.value.games.map { it.id })
    }

    @Test
    fun anUnavailableLibraryShowsItsDetailAndBlocksImportAndOpening() = runTest(dispatcher) {
        // The detail of an Unavailable snapshot becomes the error text, and loading ends.
        val port = FakeGameLibraryPort(GameLibrarySnapshot.Unavailable("快捷方式目录不可读"))
        val vm = viewModel(port)
        val effects = mutableListOf<LibraryUiEffect>()
        // The collector runs in backgroundScope, so it is cancelled when the test ends. It is
        // launched before the actions so that no effect is missed.
        backgroundScope.launch { vm.effects.collect { effects += it } }
        assertEquals("快捷方式目录不可读", vm.state.value.error)
        assertFalse(vm.state.value.loading)
        // Import and opening a game produce no effect while the library is unavailable; only Back
        // navigates.
        vm.onAction(LibraryUiAction.ImportRequested)
        vm.onAction(LibraryUiAction.GameSelected(GameId("winns.game.local.hades")))
        vm.onAction(LibraryUiAction.Back)
        advanceUntilIdle()
        runCurrent()
        assertEquals(listOf<LibraryUiEffect>(LibraryUiEffect.NavigateBack), effects)

        // A refresh that throws while the model is being built shows its message as the error.
        val failing = FakeGameLibraryPort(GameLibrarySnapshot.Loading).apply { refreshFailure = RuntimeException("no engine") }
        assertEquals("no engine", viewModel(failing).state.value.error)
    }
}
