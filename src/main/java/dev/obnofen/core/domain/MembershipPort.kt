/*
 * Abstracts membership access: the account scope as a single read or a change stream, entitlement,
 * catalog and order queries, and calls that create, refresh or cancel an order and return the
 * order.
 */
package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow
import org.json.JSONException

interface MembershipPort {
    /**
     * Emits the account scope whenever it changes.
     */
    fun accountScopeChanges(): Flow<String?>
    fun accountScope(): String?

    suspend fun current(): MembershipEntitlement
    suspend fun catalog(): MembershipCatalog
    suspend fun orders(): List<MembershipOrder>

    /**
     * JSON failures may be thrown here.
     */
    @Throws(JSONException::class)
    suspend fun createOrder(
        planId: String,
        channel: String,
        termsVersion: String,
        requestId: String,
    ): MembershipOrder

    /**
     * Declared to throw JSONException so Java callers see it as a checked exception; cancelOrder
     * does the same.
     */
    @Throws(JSONException::class)
    suspend fun refreshOrder(orderId: String): MembershipOrder

    @Throws(JSONException::class)
    suspend fun cancelOrder(orderId: String): MembershipOrder
}
