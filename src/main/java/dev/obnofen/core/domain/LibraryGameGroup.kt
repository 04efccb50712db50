/*
 * Names a group of games with a sort position; the Set drops duplicate ids.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId

data class LibraryGameGroup(
    val id: GameGroupId,
    val name: String,
    val gameIds: Set<GameId> = emptySet(),
    val sortOrder: Int = 0,
)
