/*
 * Ties a game id to a Steam or local external id and rejects any pairing where the id does not
 * equal the provider prefix plus the external id.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameId

class LibraryGameIdentity(
    val canonicalGameId: GameId,
    val provider: LibraryGameIdentityProvider,
    val externalId: String,
) {
    init {
        // The canonical id must be derived from the provider and its external id.
        when (provider) {
            LibraryGameIdentityProvider.STEAM -> {
                require(externalId.isValidSteamAppId())
                // For example, a Steam externalId of 440 that passes the check must pair with the
                // id value winns.game.steam.440.
                require(canonicalGameId.value == "winns.game.steam.$externalId")
            }
            LibraryGameIdentityProvider.LOCAL -> {
                // Regex.matches requires the whole externalId to fit the pattern, not just a part
                // of it.
                require(LOCAL_EXTERNAL_ID_PATTERN.matches(externalId))
                require(canonicalGameId.value == "winns.game.local.$externalId")
            }
        }
    }

    /**
     * Two identities are equal only when id, provider and external id all match.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is LibraryGameIdentity &&
            canonicalGameId == other.canonicalGameId &&
            provider == other.provider &&
            externalId == other.externalId

    override fun hashCode(): Int =
        31 * (31 * canonicalGameId.hashCode() + provider.hashCode()) + externalId.hashCode()

    override fun toString(): String =
        "LibraryGameIdentity(" +
            "canonicalGameId=$canonicalGameId, " +
            "provider=$provider, " +
            "externalId=$externalId" +
            ")"
}
