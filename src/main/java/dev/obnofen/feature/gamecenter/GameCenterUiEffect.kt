package dev.obnofen.feature.gamecenter

import dev.obnofen.core.model.GameId

/**
 * Sealed, so a `when` over effects must handle every case, and adding an effect breaks
 * non-exhaustive handlers at compile time. Each effect is a one-off navigation or open request
 * rather than screen state.
 */
sealed interface GameCenterUiEffect {
    /** Navigate back from the Game Center. */
    data object NavigateBack : GameCenterUiEffect

    /** Navigate to the import flow. */
    data object NavigateToImport : GameCenterUiEffect

    /** Open an imported local game by id. */
    data class OpenImportedGame(val gameId: GameId) : GameCenterUiEffect

    /** Open a cloud game by id, if one is known. */
    data class OpenCloudGame(val gameId: GameId?) : GameCenterUiEffect

    /** Navigate to the cloud login screen. */
    data object OpenCloudLogin : GameCenterUiEffect

    /** Navigate to the membership screen. */
    data object OpenMembership : GameCenterUiEffect

    /** Navigate to the Baidu self-stored games screen. */
    data object OpenBaiduSelfStored : GameCenterUiEffect

    /**
     * Open a game using a pre-populated container profile.
     */
    data class ImportContainerProfile(
        val gameTitle: String,
        val profile: GameCenterContainerProfileUi,
        val gameId: String?,
    ) : GameCenterUiEffect
}
