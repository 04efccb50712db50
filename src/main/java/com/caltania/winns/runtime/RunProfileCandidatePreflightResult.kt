/*
 * Result of run-profile preflight: a ready candidate with its mapped data, or a fallback to the
 * user's configuration.
 */
package com.caltania.winns.runtime

import com.caltania.winns.runtime.profile.CaltaniaContainerProvisioningData
import dev.obnofen.core.domain.catalog.CatalogRunProfile

internal sealed interface RunProfileCandidatePreflightResult {
    data class Ready(
        private val profile: CatalogRunProfile,
        val mapped: CaltaniaContainerProvisioningData,
    ) : RunProfileCandidatePreflightResult

    /**
     * Returned when the configuration is pinned or when no candidate passes.
     */
    data object UseUserConfiguration : RunProfileCandidatePreflightResult
}
