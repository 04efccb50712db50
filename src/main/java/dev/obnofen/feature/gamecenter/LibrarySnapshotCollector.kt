/*
 * Updates the view model's local games from each library snapshot, refreshes the current page and
 * then rebuilds any open detail. A snapshot that is not Ready leaves the local games empty.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.GameLibrarySnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LibrarySnapshotCollector(
    private val viewModel: GameCenterViewModel,
) : FlowCollector<GameLibrarySnapshot> {
    override suspend fun emit(value: GameLibrarySnapshot) {
        viewModel.localGames = (value as? GameLibrarySnapshot.Ready)?.games.orEmpty()
        viewModel.refreshPage(viewModel.mutableState.value.currentPage)

        val selectedDetail = viewModel.mutableState.value.selectedDetail ?: return
        // Looks for the source entry in the open detail entry first, then the current page, then
        // the full catalog list.
        val sourceEntry = viewModel.currentDetailEntry
            ?: viewModel.currentPageEntries.find { it.gameId == selectedDetail.id }
            ?: viewModel.catalogEntries.find { it.gameId == selectedDetail.id }
        // Without a source entry, only the detail state and local game id change. The detail is
        // marked imported when a local game matches by its id or its canonical catalog id.
        if (sourceEntry == null) {
            viewModel.mutableState.update { state ->
                val importedGame = viewModel.localGames.find { game ->
                    game.id.value == selectedDetail.id || game.catalogIdentity?.canonicalGameId?.value == selectedDetail.id
                }
                val updated = state.selectedDetail?.copy(
                    state = if (importedGame != null) GameCenterDetailState.IMPORTED_LOCAL else selectedDetail.state,
                    localGameId = importedGame?.id,
                )
                state.copy(selectedDetail = updated)
            }
            return
        }
        viewModel.mutableState.update { state ->
            val refreshed = sourceEntry.toGameCenterDetailUi(viewModel.localGames, emptyList())
            // Container profiles are carried over from the previous detail, since the rebuild
            // passes an empty list.
            state.copy(selectedDetail = refreshed.copy(containerProfiles = state.selectedDetail?.containerProfiles.orEmpty()))
        }
    }
}
