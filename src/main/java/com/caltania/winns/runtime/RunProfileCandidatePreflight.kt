package com.caltania.winns.runtime

import com.caltania.winns.runtime.profile.CaltaniaContainerProvisioningData
import dev.obnofen.core.domain.catalog.CatalogRunProfile

/** Picks the first candidate whose mapped result has no incompatibility. */
internal object RunProfileCandidatePreflight {
    /**
     * Candidates are tried in list order. An empty list, or one where every candidate throws or is
     * incompatible, gives UseUserConfiguration.
     */
    fun firstUsable(
        profiles: List<CatalogRunProfile>,
        map: (CatalogRunProfile) -> CaltaniaContainerProvisioningData,
        validate: (CaltaniaContainerProvisioningData) -> String?,
    ): RunProfileCandidatePreflightResult {
        for (candidate in profiles) {
            try {
                val mapped = map(candidate)
                if (validate(mapped) == null) {
                    return RunProfileCandidatePreflightResult.Ready(candidate, mapped)
                }
            } catch (_: Exception) {
                // A candidate that fails to map or check is skipped; try the next one.
            }
        }
        return RunProfileCandidatePreflightResult.UseUserConfiguration
    }
}
