/*
 * Requests for login, going back, or opening a checkout URL with its account scope.
 */
package dev.obnofen.feature.membership

sealed interface MembershipUiEffect {
  data object Login : MembershipUiEffect
  data class Checkout(val url: String, val accountScope: String) : MembershipUiEffect
  data object Back : MembershipUiEffect
}
