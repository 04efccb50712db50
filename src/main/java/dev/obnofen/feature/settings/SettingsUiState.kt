/*
 * Holds an immutable snapshot of the settings screen. Its defaults give the state before anything
 * loads: the appearance category, default preferences, storage still loading and no caches
 * selected.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.ProductPreferences

/**
 * Because this is a data class, updates go through copy(). Storage cleanup status is spread over
 * several fields: a message, an error flag, a busy flag, the kind, and an optional dialog.
 */
data class SettingsUiState(
    val selectedCategory: SettingsCategory = SettingsCategory.APPEARANCE,
    val preferences: ProductPreferences = ProductPreferences(),
    val storage: StorageInventoryUiState = StorageInventoryUiState.Loading,
    val saving: Boolean = false,
    val error: String? = null,
    val importingBackground: Boolean = false,
    val storageCleanupMessage: String? = null,
    val storageCleanupIsError: Boolean = false,
    val isCleaningStorage: Boolean = false,
    val storageCleanupKind: dev.obnofen.feature.settings.SettingsStorageCleanupKind? = null,
    val storageCleanupDialog: dev.obnofen.feature.settings.StorageCleanupDialogState? = null,
    val cachePreview: CacheCleanupPreview? = null,
    val selectedCaches: Set<dev.obnofen.core.domain.CacheCategory> = emptySet<dev.obnofen.core.domain.CacheCategory>(),
)
