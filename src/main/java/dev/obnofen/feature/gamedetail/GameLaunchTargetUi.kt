/*
 * One launch target offered for a game, with isPrimary marking the main one.
 */
package dev.obnofen.feature.gamedetail

data class GameLaunchTargetUi(
    val id: String,
    val title: String,
    val isPrimary: Boolean,
)
