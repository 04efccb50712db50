/*
 * Holds one game group's display data; nothing here keeps gameCount equal to gameIds.size.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId

data class GameGroupUi(
    val id: GameGroupId,
    val name: String,
    val gameCount: Int,
    val gameIds: Set<GameId>,
)
