/*
 * An in-memory MembershipPort whose public fields tests read and set directly to steer each call.
 * createOrder records the request id before it checks createFailure, so failed attempts and
 * retries stay visible. Orders are numbered from the list size and stored newest first, and each
 * expires 15 minutes after the fixed now. refreshOrder and cancelOrder read and edit that same
 * list, so edits a test makes to orders show up on the next refresh.
 */
package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipCatalog
import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipPlan
import dev.obnofen.core.domain.MembershipPort
import dev.obnofen.core.domain.MembershipState
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Membership service in memory. Like the app's stand-in it answers unpaid: orders stay pending and
 * the entitlement stays INACTIVE, since no payment ever completes here.
 */
class FakeMembershipPort(scope: String? = "u1") : MembershipPort {
    /**
     * A fixed instant shared by the entitlement and every order, so tests can set expiries
     * relative to it.
     */
    val now: Instant = Instant.now()
    /**
     * A state flow: assigning value emits to accountScopeChanges collectors, which is how tests
     * switch or sign out the account.
     */
    val scope = MutableStateFlow(scope)
    var entitlement = MembershipEntitlement(userId = scope, state = MembershipState.INACTIVE, serverTime = now)
    var catalog = MembershipCatalog(
        version = "v1",
        termsVersion = "terms-1",
        checkoutAvailable = true,
        channels = listOf("ALIPAY_APP"),
        plans = listOf(MembershipPlan("MONTH", 1990, "CNY", "MONTH"), MembershipPlan("YEAR", 9900, "CNY", "YEAR")),
    )
    val orders = mutableListOf<MembershipOrder>()
    val requestIds = mutableListOf<String>()
    var createFailure: Exception? = null
    var checkoutUrl = "https://pay.example/api/v1/membership/checkout/"
    var chargedAmount: Long? = null

    override fun accountScopeChanges(): Flow<String?> = scope
    override fun accountScope(): String? = scope.value
    override suspend fun current() = entitlement
    override suspend fun catalog() = catalog
    override suspend fun orders() = orders.toList()
    override suspend fun createOrder(planId: String, channel: String, termsVersion: String, requestId: String): MembershipOrder {
        // Recorded first, so a request that then fails still counts in requestIds.
        requestIds += requestId
        createFailure?.let { throw it }
        // single throws when no plan has this id.
        val plan = catalog.plans.single { it.id == planId }
        // Ids come from the list size: the first order is "o1", the next "o2".
        val id = "o${orders.size + 1}"
        // chargedAmount, when set, replaces the plan price to model the server charging more than
        // was shown. The URL is checkoutUrl plus the id, for example ".../checkout/o1".
        val order = MembershipOrder(id, planId, chargedAmount ?: plan.amountMinor, plan.currency, "PENDING_PAYMENT", now, now.plus(Duration.ofMinutes(15)), checkoutUrl + id)
        // Inserted at the front, so orders[0] is always the newest order.
        orders.add(0, order)
        return order
    }
    /**
     * Returns the stored order as it is now, so a test that edits orders[0] changes what the next
     * refresh reports.
     */
    override suspend fun refreshOrder(orderId: String) = orders.single { it.id == orderId }
    override suspend fun cancelOrder(orderId: String): MembershipOrder {
        val index = orders.indexOfFirst { it.id == orderId }
        orders[index] = orders[index].copy(status = "CANCELLED")
        return orders[index]
    }
}
