/*
 * Drives the library screen. It combines library snapshots with the user's search, section, filter
 * and sort choices to produce LibraryUiState, and sends edits to GameLibraryPort as commands. The
 * latest snapshot is kept, so any query change re-runs QueryGameLibraryUseCase on it without
 * reloading. Typed search is applied only after a pause. Commands pass through execute, which
 * allows one at a time and records failures in state, while navigation requests go out on a
 * buffered effects channel.
 */
package dev.obnofen.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibraryQuery
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.core.domain.QueryGameLibraryUseCase
import dev.obnofen.core.model.GameGroupId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * The search is passed in separately because render uses the debounced appliedSearch, not the
 * searchText being typed.
 */
private fun LibraryUiState.query(search: String): GameLibraryQuery = GameLibraryQuery(
    search = search,
    section = section,
    filter = filter,
    sort = sort,
    descending = descending,
)

// The group matching the selected section, or null when no group section is selected.
private fun LibraryUiState.currentGroup(): GameGroupUi? {
    (section as? LibrarySection.Group)?.id?.let { groupId: GameGroupId ->
        return groups.firstOrNull { it.id == groupId }
    }
    // Reached only when the section is not a group. A group section whose id is missing from
    // groups returns null through the inner return.
    return null
}

public class LibraryViewModel(
    private val library: GameLibraryPort,
    private val queryLibrary: QueryGameLibraryUseCase = QueryGameLibraryUseCase(),
) : ViewModel() {
    /**
     * All state changes go through this flow, and render replaces its whole value.
     */
    private val mutableState = MutableStateFlow(LibraryUiState())
    public val state: StateFlow<LibraryUiState> = mutableState.asStateFlow()

    /**
     * A buffered channel lets sends go through before a collector attaches. receiveAsFlow hands
     * each effect to just one collector, so effects are not replayed.
     */
    private val effectsChannel = Channel<LibraryUiEffect>(Channel.BUFFERED)
    public val effects: Flow<LibraryUiEffect> = effectsChannel.receiveAsFlow()

    /**
     * Kept so that query changes can be rendered again from the last library data.
     */
    private var snapshot: GameLibrarySnapshot = GameLibrarySnapshot.Loading
    /**
     * Lags behind state.searchText until the debounce in updateSearch fires.
     */
    private var appliedSearch: String = ""
    /**
     * Held so that each new keystroke can cancel the pending search.
     */
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            // Collects for the lifetime of viewModelScope, and every emitted snapshot is rendered
            // against the current query.
            library.observeLibrary().collect { librarySnapshot ->
                snapshot = librarySnapshot
                render()
            }
        }
        // A failed refresh replaces the snapshot with Unavailable and uses fallback text when the
        // error has no message.
        viewModelScope.launch {
            runCatching { library.refresh() }.onFailure { error ->
                snapshot = GameLibrarySnapshot.Unavailable(error.message ?: "无法读取游戏库")
                render()
            }
        }
    }

    /**
     * The single entry point from the UI. Each action either edits state directly, re-renders,
     * runs a command or sends an effect.
     */
    public fun onAction(action: LibraryUiAction) {
        when (action) {
            is LibraryUiAction.GameFocused -> focus(action)
            is LibraryUiAction.GameSelected -> open(action)
            is LibraryUiAction.SearchChanged -> updateSearch(action.value)
            is LibraryUiAction.SectionSelected -> updateQuery(section = action.section)
            is LibraryUiAction.FilterSelected -> updateQuery(filter = action.filter)
            is LibraryUiAction.SortSelected -> updateQuery(
                sort = action.sort,
                descending = action.sort.defaultDescending,
            )
            // Reads the published direction, so two quick toggles flip it twice.
            LibraryUiAction.SortDirectionToggled -> updateQuery(descending = !state.value.descending)
            LibraryUiAction.FavoriteFocusedToggled -> toggleFavorite()
            // An editor without a groupId makes saveGroup create a new group.
            LibraryUiAction.GroupCreateRequested -> {
                mutableState.update { current -> current.copy(groupEditor = GroupEditorUi()) }
            }
            LibraryUiAction.GroupRenameRequested -> editCurrentGroup()
            is LibraryUiAction.GroupNameChanged -> mutableState.update { current ->
                current.copy(groupEditor = current.groupEditor?.copy(name = action.value, validationError = null))
            }
            LibraryUiAction.GroupEditorConfirmed -> saveGroup()
            LibraryUiAction.GroupEditorDismissed -> mutableState.update { current -> current.copy(groupEditor = null) }
            LibraryUiAction.GroupDeleteRequested -> requestGroupDeletion()
            LibraryUiAction.GroupDeleteConfirmed -> deleteCurrentGroup()
            LibraryUiAction.GroupDeleteDismissed -> mutableState.update { current -> current.copy(deleteGroupConfirmation = null) }
            LibraryUiAction.FocusedGameMembershipToggled -> toggleMembership()
            // Does nothing when no game is focused.
            LibraryUiAction.MembershipEditorRequested -> state.value.focusedGameId?.let { gameId ->
                mutableState.update { current -> current.copy(membershipEditorGameId = gameId) }
            }
            is LibraryUiAction.MembershipToggled -> toggleMembership(action.groupId)
            LibraryUiAction.MembershipEditorDismissed -> {
                mutableState.update { current -> current.copy(membershipEditorGameId = null) }
            }
            is LibraryUiAction.GroupMoved -> moveCurrentGroup(action.direction)
            // Clearing the error re-enables opening games and the import effect.
            LibraryUiAction.ErrorDismissed -> mutableState.update { current -> current.copy(error = null) }
            // Import is offered only after loading finishes with no error.
            LibraryUiAction.ImportRequested -> sendEffectIfReady(LibraryUiEffect.OpenImport)
            LibraryUiAction.SettingsRequested -> sendEffect(LibraryUiEffect.OpenSettings)
            LibraryUiAction.Back -> sendEffect(LibraryUiEffect.NavigateBack)
        }
    }

    /**
     * Rebuilds state from the stored snapshot. Loading keeps the games already shown, and only the
     * Ready branch runs the query.
     */
    private fun render() {
        val current = state.value
        mutableState.value = when (val librarySnapshot = snapshot) {
            GameLibrarySnapshot.Loading -> current.copy(
                loading = true,
                error = null,
            )
            // Positional: the first seven state fields are replaced together.
            is GameLibrarySnapshot.Unavailable -> current.copy(
                emptyList(),
                emptyList(),
                current.totalCount,
                false,
                librarySnapshot.detail,
                null,
                null,
            )
            is GameLibrarySnapshot.Ready -> {
                // Uses appliedSearch, so text typed in the last 350 ms is not yet filtered.
                val result = queryLibrary(librarySnapshot, current.query(appliedSearch))
                val games = result.games.map { it.toLibraryItem() }
                // Focus stays on the same game if it is still in the result, otherwise moves to
                // the first game, and is null when the result is empty. For example, if a filter
                // hides the focused game, focus jumps to the new first item.
                current.copy(
                    games,
                    result.groups.map { it.toUi() },
                    result.totalCount,
                    false,
                    null,
                    null,
                    current.focusedGameId.takeIf { focused ->
                        focused != null && games.any { it.id == focused }
                    } ?: games.firstOrNull()?.id,
                )
            }
        }
    }

    /**
     * Ignores ids that are not in the visible list, so focus never points at a hidden game.
     */
    private fun focus(action: LibraryUiAction.GameFocused) {
        if (state.value.games.any { it.id == action.id }) {
            mutableState.update { current -> current.copy(focusedGameId = action.id) }
        }
    }

    /**
     * Opening is blocked while an error is shown.
     */
    private fun open(action: LibraryUiAction.GameSelected) {
        if (state.value.error != null) return
        if (state.value.games.any { it.id == action.id }) {
            mutableState.update { current -> current.copy(focusedGameId = action.id) }
            sendEffect(LibraryUiEffect.OpenGame(action.id))
        }
    }

    /**
     * Text is capped at 120 characters. Each call cancels the previous job, so the search applies
     * only after 350 ms without typing, and it reads the text current at that moment.
     */
    private fun updateSearch(value: String) {
        mutableState.update { current -> current.copy(searchText = value.take(120)) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350)
            appliedSearch = state.value.searchText
            render()
        }
    }

    /**
     * Defaults are evaluated at each call, so fields the caller omits keep their current values.
     */
    private fun updateQuery(
        section: LibrarySection = state.value.section,
        filter: GameFilter = state.value.filter,
        sort: GameSort = state.value.sort,
        descending: Boolean = state.value.descending,
    ) {
        mutableState.update { current ->
            current.copy(section = section, filter = filter, sort = sort, descending = descending)
        }
        // Unlike search, query changes render immediately.
        render()
    }

    private fun toggleFavorite() {
        // Does nothing unless the focused game is in the visible list.
        val game = state.value.games.firstOrNull { it.id == state.value.focusedGameId } ?: return
        execute(GameLibraryCommand.SetFavorite(game.id, !game.favorite))
    }

    private fun editCurrentGroup() {
        val group = state.value.currentGroup() ?: return
        mutableState.update { current -> current.copy(groupEditor = GroupEditorUi(group.id, group.name)) }
    }

    /**
     * The name is trimmed first, so "   " has length 0 and is rejected. The editor then stays open
     * with the message.
     */
    private fun saveGroup() {
        val editor = state.value.groupEditor ?: return
        val name = editor.name.trim()
        if (name.length !in 1..60) {
            mutableState.update { current -> current.copy(groupEditor = editor.copy(validationError = "Use 1 to 60 characters.")) }
            return
        }
        // A groupId means rename. Otherwise a new group is created with an id of "group-" followed
        // by a lowercase random UUID.
        val command = editor.groupId?.let { GameLibraryCommand.RenameGroup(it, name) }
            ?: GameLibraryCommand.CreateGroup(
                LibraryGameGroup(
                    GameGroupId("group-${UUID.randomUUID().toString().lowercase(Locale.ROOT)}"),
                    name,
                ),
            )
        // The editor closes only if the command succeeds. On failure, execute sets error and the
        // editor stays open.
        execute(command) {
            mutableState.update { current -> current.copy(groupEditor = null) }
        }
    }

    private fun requestGroupDeletion() {
        // Captures the group so that confirmation deletes exactly this group, even if the section
        // changes in between.
        val group = state.value.currentGroup() ?: return
        mutableState.update { current -> current.copy(deleteGroupConfirmation = group) }
    }

    private fun deleteCurrentGroup() {
        val group = state.value.deleteGroupConfirmation ?: return
        // After deletion, the section returns to All so it does not refer to the removed group,
        // and render re-runs the query on the stored snapshot.
        execute(GameLibraryCommand.DeleteGroup(group.id)) {
            mutableState.update { current ->
                current.copy(section = LibrarySection.All, deleteGroupConfirmation = null)
            }
            render()
        }
    }

    private fun toggleMembership() {
        // This shortcut works only while a group section is selected.
        val group = state.value.section as? LibrarySection.Group ?: return
        toggleMembership(group.id)
    }

    private fun toggleMembership(groupId: GameGroupId) {
        // The membership editor's game takes priority over the focused game.
        val gameId = state.value.membershipEditorGameId ?: state.value.focusedGameId ?: return
        // Membership is read from the raw snapshot groups, not from the groups shown in the UI. An
        // unknown group counts as not containing the game, so the toggle adds it.
        val librarySnapshot = snapshot as? GameLibrarySnapshot.Ready ?: return
        val member = librarySnapshot.groups.firstOrNull { it.id == groupId }
            ?.gameIds
            ?.contains(gameId)
            ?: false
        execute(GameLibraryCommand.SetGroupMembership(groupId, gameId, !member))
    }

    private fun moveCurrentGroup(direction: Int) {
        // Only single steps up (-1) or down (1) are accepted.
        if (direction !in setOf(-1, 1)) return
        val groupId = (state.value.section as? LibrarySection.Group)?.id ?: return
        val ids = state.value.groups.map { it.id }.toMutableList()
        val index = ids.indexOf(groupId).takeIf { it >= 0 } ?: return
        // Clamped to the list bounds. For example, moving the first group up gives destination 0,
        // which equals index, so nothing is sent.
        val destination = (index + direction).coerceIn(ids.indices)
        if (index == destination) return
        // Removes the group and reinserts it. For example, [a, b, c] with b moving -1 becomes [b,
        // a, c].
        ids.add(destination, ids.removeAt(index))
        execute(GameLibraryCommand.ReorderGroups(ids))
    }

    private fun execute(command: GameLibraryCommand, onSuccess: () -> Unit = {}) {
        // A new command is dropped while another is marked in progress.
        if (state.value.operationInProgress) return
        viewModelScope.launch {
            // Clears any earlier error when the command starts.
            mutableState.update { current -> current.copy(operationInProgress = true, error = null) }
            try {
                library.execute(command)
                // Runs only if library.execute returns without throwing.
                onSuccess()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that coroutine cancellation still propagates instead
                // of being shown as an error.
                throw cause
            } catch (cause: Throwable) {
                mutableState.update { current ->
                    current.copy(error = cause.message ?: cause::class.java.simpleName)
                }
            } finally {
                // Runs on success, failure or cancellation, so the flag is always reset.
                mutableState.update { current -> current.copy(operationInProgress = false) }
            }
        }
    }

    private fun sendEffectIfReady(effect: LibraryUiEffect) {
        // Uses the same readiness rule as the import action: loading must be finished and no error
        // shown.
        if (!state.value.loading && state.value.error == null) sendEffect(effect)
    }

    private fun sendEffect(effect: LibraryUiEffect) {
        // Sent from a coroutine so the caller never suspends, even when the buffer is full.
        viewModelScope.launch { effectsChannel.send(effect) }
    }

    public class Factory(private val library: GameLibraryPort) : ViewModelProvider.Factory {
        /**
         * Always builds a LibraryViewModel with the default query use case, whatever modelClass is
         * requested.
         */
        public override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return LibraryViewModel(library) as T
        }
    }
}
