/*
 * Result of run profile selection: a non-empty ranked candidate list, a fallback to user
 * configuration, or a rejection with a reason.
 */
package com.caltania.winns.runtime.profile

import dev.obnofen.core.domain.catalog.CatalogRunProfile

sealed interface RunProfileSelection {
    data class Candidates(val profiles: List<CatalogRunProfile>) : RunProfileSelection {
        init { require(profiles.isNotEmpty()) }
    }
    data object UserConfiguration : RunProfileSelection
    data class Rejected(val reason: String) : RunProfileSelection
}
