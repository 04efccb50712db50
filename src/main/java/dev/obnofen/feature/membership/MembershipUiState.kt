/*
 * Immutable screen state whose derived properties decide lifetime status, payable orders and
 * whether a purchase may start.
 */
package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipCatalog
import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipPlan
import dev.obnofen.core.domain.MembershipState

data class MembershipUiState(
  val loading: Boolean = true,
  val busy: Boolean = false,
  val entitlement: MembershipEntitlement = MembershipEntitlement(),
  val catalog: MembershipCatalog? = null,
  val orders: List<MembershipOrder> = emptyList(),
  val ordersAvailable: Boolean = true,
  val selectedPlanId: String? = null,
  val selectedChannel: String? = null,
  val termsAccepted: Boolean = false,
  val pendingAttempt: Boolean = false,
  val selectedOrder: MembershipOrder? = null,
  val issue: MembershipIssue? = null,
) {
  /**
   * singleOrNull yields null when no plan matches selectedPlanId, when that id is null, or when
   * two plans share the id.
   */
  val selectedPlan: MembershipPlan?
    get() = catalog?.plans?.singleOrNull { it.id == selectedPlanId }
  val isLifetime: Boolean
    get() = entitlement.state == MembershipState.ACTIVE && entitlement.lifetime
  val hasPayableOrder: Boolean
    get() = orders.any { it.isPayable(entitlement.serverTime) }
  /**
   * Every condition must hold: a signed-out or UNAVAILABLE state, a blank terms version, a channel
   * the catalog does not list, or any order that is still payable each blocks purchase.
   */
  val canPurchase: Boolean
    get() = !loading && !busy && !pendingAttempt &&
      entitlement.state in setOf(MembershipState.INACTIVE, MembershipState.EXPIRED, MembershipState.ACTIVE) &&
      !isLifetime && !hasPayableOrder && catalog?.checkoutAvailable == true &&
      catalog.termsVersion.isNotBlank() && selectedPlan != null &&
      selectedChannel in catalog.channels && termsAccepted
}
