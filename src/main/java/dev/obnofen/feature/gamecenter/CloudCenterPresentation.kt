/*
 * Decides from uploaded-games status and membership which gate, if any, blocks the cloud benefits,
 * then maps that gate to the UI action to dispatch.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus

internal fun GameCenterUiState.cloudBenefitsGate(): CloudBenefitsGate? {
    val uploadedGames = uploadedGames
    // Order matters: sign-out wins even while loading, loading suppresses every other gate, and
    // missing or unavailable data asks for a refresh.
    return when {
        uploadedGames?.status == UploadedGameDiscoveryStatus.SIGNED_OUT ||
            uploadedGames?.membershipState == MembershipState.SIGNED_OUT -> CloudBenefitsGate.SIGN_IN
        uploadedGamesLoading -> null
        uploadedGames == null ||
            uploadedGames.membershipState == MembershipState.UNAVAILABLE ||
            uploadedGames.status == UploadedGameDiscoveryStatus.UNAVAILABLE -> CloudBenefitsGate.REFRESH_STATUS
        // A membership-required status combined with an active membership leads to a refresh, not
        // a membership prompt.
        uploadedGames.status == UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED &&
            uploadedGames.membershipState == MembershipState.ACTIVE -> CloudBenefitsGate.REFRESH_STATUS
        uploadedGames.membershipState == MembershipState.INACTIVE ||
            uploadedGames.membershipState == MembershipState.EXPIRED ||
            uploadedGames.status == UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED -> CloudBenefitsGate.MEMBERSHIP
        else -> null
    }
}

/**
 * Returns null when no gate applies, so there is then no action to dispatch.
 */
internal fun GameCenterUiState.cloudBenefitsAction(): GameCenterUiAction? = when (cloudBenefitsGate()) {
    null -> null
    CloudBenefitsGate.SIGN_IN -> GameCenterUiAction.OpenCloudLogin
    CloudBenefitsGate.MEMBERSHIP -> GameCenterUiAction.OpenMembership
    CloudBenefitsGate.REFRESH_STATUS -> GameCenterUiAction.RefreshUploadedGames
}
