/*
 * Suspending callable that returns the current membership entitlement from the view model's port.
 */
package dev.obnofen.feature.membership

internal class MembershipEntitlementFetch(private val viewModel: MembershipViewModel) {
    suspend operator fun invoke() = viewModel.port.current()
}
