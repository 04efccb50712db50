/*
 * Describes one revision of a named run profile for a canonical game, with its tier, match,
 * target, configuration and status flags.
 */
package dev.obnofen.core.domain.catalog

data class CatalogRunProfile(
    val profileId: String,
    val canonicalGameId: String,
    val revision: Int,
    val profileName: String,
    val sourceType: String,
    private val sourceExternalId: String?,
    val tier: RunProfileTier,
    val match: RunProfileMatch,
    val target: RunProfileTarget,
    val configuration: RunProfileConfiguration,
    val isVerified: Boolean,
    val isWithdrawn: Boolean,
    val rankScore: Int,
) {
    /**
     * Construction throws for a blank id, game id or name, or a revision below 1.
     */
    init {
        require(profileId.isNotBlank())
        require(canonicalGameId.isNotBlank())
        require(revision > 0)
        require(profileName.isNotBlank())
    }
}
