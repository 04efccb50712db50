/*
 * Describes one game entry, and rejects a title that is empty or only whitespace.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

data class OssSaveGameUi(
    val gameId: GameId,
    val title: String,
    val coverUrl: String,
) {
    init {
        require(title.isNotBlank())
    }
}
