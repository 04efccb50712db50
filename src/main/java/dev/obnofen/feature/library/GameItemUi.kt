/*
 * Carries one game's library row data, storing the compatibility label and its tone as separate
 * fields.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.model.GameId

data class GameItemUi(
    val id: GameId,
    val title: String,
    private val entryPoint: String,
    private val architecture: String,
    val compatibility: CompatibilityLabel,
    val compatibilityTone: CompatibilityTone,
    private val sizeLabel: String,
    val favorite: Boolean,
    val importedCopyPresent: Boolean,
    private val playTimeLabel: String,
    val coverUrl: String?,
)
