/*
 * Three UI states for a storage inventory: still loading, unavailable, or ready carrying a
 * StorageInventorySnapshot.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.StorageInventorySnapshot

sealed interface StorageInventoryUiState {
    data object Loading : StorageInventoryUiState

    data object Unavailable : StorageInventoryUiState

    data class Ready(
        val snapshot: StorageInventorySnapshot,
    ) : StorageInventoryUiState
}
