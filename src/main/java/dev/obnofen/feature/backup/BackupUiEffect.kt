/*
 * The sealed set lets a receiver's when cover every event: membership, going back, external
 * authorization, a toast message, or launching a game by its id.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.model.GameId

/** One-shot events the view model sends to BackupRoute. */
sealed interface BackupUiEffect {
    data object OpenMembership : BackupUiEffect
    data object NavigateBack : BackupUiEffect
    data class OpenExternalAuthorization(val request: ExternalAuthorizationRequest) : BackupUiEffect
    data class ShowToast(val message: String) : BackupUiEffect
    data class LaunchGame(val gameId: GameId) : BackupUiEffect
}
