/*
 * Immutable data class pairing a game's GameId with five text fields, compared by value.
 */
package dev.obnofen.feature.home

import dev.obnofen.core.model.GameId

data class HomeGameUi(
    val id: GameId,
    val title: String,
    val compatibility: String,
    val profile: String,
    val lastPlayedLabel: String,
    val coverUrl: String,
)
