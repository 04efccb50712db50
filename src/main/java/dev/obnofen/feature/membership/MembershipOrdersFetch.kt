/*
 * Suspending callable that returns the order list from the view model's port.
 */
package dev.obnofen.feature.membership

internal class MembershipOrdersFetch(private val viewModel: MembershipViewModel) {
    suspend operator fun invoke() = viewModel.port.orders()
}
