package com.caltania.winns.runtime

/**
 * The catalog run profile last applied to a game's dedicated container, as its extras record it.
 */
data class AppliedDedicatedCatalogProfile(
    val dedicated: Boolean,
    val runtimeGameId: String,
    val catalogBacked: Boolean,
    val profileId: String,
    val revision: Int?,
    val bindingSignature: String,
    val runtimeSettingsMatchProfile: Boolean,
)

internal object DedicatedCatalogProfileDriftPolicy {
    /**
     * True when the user changed the settings of this game's dedicated container after the very
     * profile the catalog still offers was applied: those settings are kept. A new profile id,
     * revision or binding signature is applied again.
     */
    fun shouldPreserve(
        applied: AppliedDedicatedCatalogProfile,
        expectedRuntimeGameId: String,
        currentProfileId: String,
        currentRevision: Int?,
        currentBindingSignature: String,
    ): Boolean =
        applied.dedicated &&
            applied.catalogBacked &&
            applied.runtimeGameId.isNotBlank() &&
            applied.runtimeGameId == expectedRuntimeGameId &&
            applied.profileId.isNotBlank() &&
            applied.profileId == currentProfileId &&
            applied.revision != null &&
            applied.revision == currentRevision &&
            applied.bindingSignature == currentBindingSignature &&
            !applied.runtimeSettingsMatchProfile
}
