package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow
import org.json.JSONException

interface MembershipPort {
    /**
     * Emits Unit only as a signal; call accountScope() to read the new value.
     */
    fun accountScopeChanges(): Flow<Unit>
    fun accountScope(): String?

    suspend fun current(): Result<MembershipEntitlement>
    suspend fun catalog(): Result<List<MembershipPlan>>
    suspend fun orders(): Result<List<MembershipOrder>>

    /**
     * JSON failures may be thrown here rather than returned inside the Result.
     */
    @Throws(JSONException::class)
    suspend fun createOrder(
        planId: String,
        returnUrl: String,
        cancelUrl: String,
        email: String,
    ): Result<MembershipOrder>

    @Throws(JSONException::class)
    suspend fun refreshOrder(orderId: String): Result<MembershipOrder>

    @Throws(JSONException::class)
    suspend fun cancelOrder(orderId: String): Result<Unit>
}
