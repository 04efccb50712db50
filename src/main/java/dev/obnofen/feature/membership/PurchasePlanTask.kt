/*
 * Creates an order for a chosen plan after trying to cancel any existing order, and writes the
 * outcome into the model's shared state. A created order is checked against the plan's id, amount
 * and currency before any checkout effect is sent. Failures are split into final rejections, which
 * end the attempt, and other errors. Every state write is skipped once the owner or revision is
 * stale.
 */
package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipCatalog
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipPlan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class PurchasePlanTask(
    private val model: MembershipViewModel,
    private val plan: MembershipPlan,
    private val channel: String,
    private val existingOrder: MembershipOrder?,
    private val catalog: MembershipCatalog,
    private val revision: Long,
    private val owner: String,
) {
    suspend fun run() {
        // A failure to cancel the previous order does not block the new one.
        existingOrder?.let { order -> runCatching { model.port.cancelOrder(order.id) } }
        try {
            // The request carries the catalog's terms version and a request id from the model
            // along with the plan and channel.
            val order = model.port.createOrder(
                planId = plan.id,
                channel = channel,
                termsVersion = catalog.termsVersion,
                requestId = model.requestId(),
            )
            if (!model.current(owner, revision)) return
            // The attempt is cleared only after the staleness check passes, so a stale result
            // leaves it untouched.
            model.clearAttempt()
            // Example: a plan of 999 EUR and an order of 1099 EUR gives false, so the issue is
            // PRICE_CHANGED and no checkout is emitted.
            val priceMatches = order.planId == plan.id &&
                order.amountMinor == plan.amountMinor &&
                order.currency == plan.currency
            model.mutableState.update { state ->
                state.copy(
                    busy = false,
                    orders = listOf(order) + state.orders.filter {
                        // Both the new order's id and the replaced order's id are removed before
                        // the new order is put first.
                        it.id != order.id && it.id != existingOrder?.id
                    },
                    pendingAttempt = false,
                    selectedOrder = null,
                    issue = if (priceMatches) null else MembershipIssue.PRICE_CHANGED,
                )
            }
            val destination = order.checkoutUrl
            // Checkout needs a price match, a non-null URL and a pass from safeCheckoutUrl;
            // otherwise no effect is emitted.
            if (priceMatches && destination != null && safeCheckoutUrl(destination)) {
                model.emit(MembershipUiEffect.Checkout(destination, owner))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!model.current(owner, revision)) return
            // Errors that are not MembershipException give a null code, which is in no set, so
            // they take the general path.
            val code = (error as? MembershipException)?.code
            // Listed codes are final rejections: the attempt is cleared and order creation
            // ends.
            val reject = code in setOf(
                "TERMS_CHANGED",
                "MEMBERSHIP_TERMS_CHANGED",
                "ALREADY_LIFETIME",
                "PLAN_UNAVAILABLE",
                "OPEN_ORDER_EXISTS",
                "PAYMENT_RECONCILIATION_REQUIRED",
            )
            if (reject) {
                model.clearAttempt()
                model.mutableState.update {
                    // The two open-order codes map to ORDER_UNAVAILABLE, and the other rejected
                    // codes, including ALREADY_LIFETIME and PLAN_UNAVAILABLE, map to
                    // TERMS_CHANGED.
                    it.copy(busy = false, pendingAttempt = false, issue = when (code) {
                        "PAYMENT_UNAVAILABLE" -> MembershipIssue.SALES_UNAVAILABLE
                        "PAYMENT_RECONCILIATION_REQUIRED", "OPEN_ORDER_EXISTS" -> MembershipIssue.ORDER_UNAVAILABLE
                        else -> MembershipIssue.TERMS_CHANGED
                    })
                }
                // For these three codes the model reloads after the issue is set.
                if (code in setOf("OPEN_ORDER_EXISTS", "PAYMENT_RECONCILIATION_REQUIRED", "ALREADY_LIFETIME")) model.refresh()
                return
            }
            // Other errors keep pendingAttempt as it was.
            model.mutableState.update {
                // The general path clears busy and always reports ORDER_UNAVAILABLE, whatever the
                // code was.
                it.copy(busy = false, issue = MembershipIssue.ORDER_UNAVAILABLE)
            }
        }
    }
}
