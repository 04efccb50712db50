/*
 * Holds a discovery status and a nullable account scope; games default to empty and membership to
 * UNAVAILABLE.
 */
package dev.obnofen.core.domain

data class UploadedGameDiscovery(
    val accountScope: String?,
    val status: UploadedGameDiscoveryStatus,
    val games: List<UploadedGameCover> = emptyList(),
    val membershipState: MembershipState = MembershipState.UNAVAILABLE,
)
