/*
 * Defines the closed set of library edits that a port executes: favorites, group create, rename
 * and delete, group membership and group order. Because the interface is sealed, a when over a
 * command can cover every case.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId

sealed interface GameLibraryCommand {
    data class SetFavorite(val gameId: GameId, val favorite: Boolean) : GameLibraryCommand
    data class CreateGroup(val group: LibraryGameGroup) : GameLibraryCommand
    data class RenameGroup(val groupId: GameGroupId, val name: String) : GameLibraryCommand
    data class DeleteGroup(val groupId: GameGroupId) : GameLibraryCommand
    data class SetGroupMembership(
        val groupId: GameGroupId,
        val gameId: GameId,
        val included: Boolean,
    ) : GameLibraryCommand

    data class ReorderGroups(val groupIds: List<GameGroupId>) : GameLibraryCommand
}
