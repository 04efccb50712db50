/*
 * Holds the whole game detail screen in one immutable value: the library game, runtime config
 * editing, the save-profile and container binding dialogs, the catalog entry, extra launch targets
 * and deletion.
 */
package dev.obnofen.feature.gamedetail

import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.catalog.CatalogGameEntry

/**
 * No field has a default, so every construction must supply all of them. As a data class, updates
 * go through copy(), and equality compares every field, including the option lists.
 */
data class GameDetailUiState(
    val game: LibraryGame?,
    val loading: Boolean,
    val operationMessage: String?,
    val operationError: String?,
    val launching: Boolean,
    val config: RuntimeConfigSnapshot?,
    val configLoading: Boolean,
    val configSaving: Boolean,
    val optionsVisible: Boolean,
    val selectedConfigField: RuntimeConfigField?,
    val saveBindingLoading: Boolean,
    val saveBindingSaving: Boolean,
    val saveBindingDialogVisible: Boolean,
    val saveBindingCurrentCanonicalGameId: String?,
    val saveBindingCurrentTitle: String?,
    val saveBindingOptions: List<SaveProfileBindingOptionUi>,
    val containerBindingLoading: Boolean,
    val containerBindingSaving: Boolean,
    val containerBindingDialogVisible: Boolean,
    val currentContainerLabel: String?,
    val containerBindingNotice: String?,
    val containerBindingOptions: List<GameContainerBindingOptionUi>,
    val catalogEntry: CatalogGameEntry?,
    val auxiliaryTargets: List<GameLaunchTargetUi>,
    val deleteDialogVisible: Boolean,
    val isDeleting: Boolean,
)
