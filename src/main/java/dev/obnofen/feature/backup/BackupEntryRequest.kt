/*
 * A request to open the backup screen, optionally for one game. Its init rejects blank ids, ids
 * over 128 characters and ids with control characters, and game-specific requests aimed at any tab
 * but uploaded games.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

data class BackupEntryRequest(
    val requestId: String,
    val gameId: GameId? = null,
    val targetTab: CloudLibraryTab = CloudLibraryTab.UPLOADED_GAMES,
) {
    init {
        require(requestId.isNotBlank() && requestId.length <= 128 && requestId.none(Char::isISOControl))
        require(gameId == null || targetTab == CloudLibraryTab.UPLOADED_GAMES) {
            "A game-specific backup entry can only target uploaded games"
        }
    }
}
