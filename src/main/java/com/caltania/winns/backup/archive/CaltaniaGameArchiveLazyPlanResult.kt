/*
 * Carries the outcome of planning a lazy archive, either a ready plan or a rejection reason.
 */
package com.caltania.winns.backup.archive

internal sealed interface CaltaniaGameArchiveLazyPlanResult {
    data class Ready(val plan: CaltaniaGameArchiveLazyPlan) : CaltaniaGameArchiveLazyPlanResult
    data class Rejected(val failure: CaltaniaGameArchivePlanFailure) : CaltaniaGameArchiveLazyPlanResult
}
