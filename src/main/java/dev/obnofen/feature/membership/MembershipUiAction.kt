/*
 * A sealed set of screen actions, so a when over MembershipUiAction can be checked for
 * exhaustiveness. Twelve of them are singletons that carry nothing, and two, PurchasePlan and
 * OpenOrder, carry a string id.
 */
package dev.obnofen.feature.membership

/** What the membership screen asks of its view model. */
sealed interface MembershipUiAction {
  data object Refresh : MembershipUiAction
  data object Back : MembershipUiAction
  data object Login : MembershipUiAction
  data object ToggleTerms : MembershipUiAction
  data object Purchase : MembershipUiAction
  data object RetryOrderCreation : MembershipUiAction
  data object CloseOrder : MembershipUiAction
  data object RefreshOrder : MembershipUiAction
  data object CancelOrder : MembershipUiAction
  data object OpenCheckout : MembershipUiAction
  data object CheckoutUnavailable : MembershipUiAction
  data object CheckAccount : MembershipUiAction
  data class PurchasePlan(val id: String) : MembershipUiAction
  data class OpenOrder(val id: String) : MembershipUiAction
}
