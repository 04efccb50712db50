/*
 * Result of authorizing a scan plan: the authorized plan, or a denial reason kept private.
 */
package dev.obnofen.data.save.authorization

sealed interface PlanAuthorizationResult {
    data class Authorized(
        val plan: AuthorizedSaveScanPlan,
    ) : PlanAuthorizationResult

    data class Rejected(
        private val reason: SaveAuthorizationDenial,
    ) : PlanAuthorizationResult
}
