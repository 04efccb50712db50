package com.caltania.winns.backup

import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy
import dev.obnofen.core.domain.catalog.SaveScanPlan

internal class SaveProfileSupportCheck(
    private val policy: AppPrivateSavePlanPolicy,
) : (List<SaveScanPlan>) -> Boolean {
    /**
     * The policy judges the whole collection at once.
     */
    override fun invoke(profiles: List<SaveScanPlan>): Boolean = policy.supports(profiles)
}
