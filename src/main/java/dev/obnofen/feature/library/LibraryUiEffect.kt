/*
 * Lists the navigation requests the library screen emits: back, import, settings, or one game by
 * id.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.model.GameId

sealed interface LibraryUiEffect {
    data object NavigateBack : LibraryUiEffect
    data object OpenImport : LibraryUiEffect
    data object OpenSettings : LibraryUiEffect
    data class OpenGame(val id: GameId) : LibraryUiEffect
}
