/*
 * Cancels or refreshes one order through the model's port, then merges the returned order and the
 * current entitlement into the model's shared state. Success and failure both write only while the
 * owner and revision are still current, and both clear busy.
 */
package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class OperateOrderTask(
    private val model: MembershipViewModel,
    private val order: MembershipOrder,
    private val cancel: Boolean,
    private val revision: Long,
    private val owner: String,
) {
    suspend fun run() {
        try {
            val fresh = if (cancel) model.port.cancelOrder(order.id)
            else model.port.refreshOrder(order.id)
            val entitlement = model.safely { model.port.current() }
            // Results for a stale owner or revision are dropped.
            if (!model.current(owner, revision)) return
            // The fresh order moves to the front of the list, replacing any entry with the same
            // id, and becomes the selected order; a null entitlement becomes UNAVAILABLE.
            model.mutableState.update { state ->
                state.copy(
                    busy = false,
                    entitlement = entitlement ?: MembershipEntitlement(state = MembershipState.UNAVAILABLE),
                    orders = listOf(fresh) + state.orders.filter { it.id != fresh.id },
                    selectedOrder = fresh,
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic handler below never reports it as an issue.
            throw error
        } catch (_: Exception) {
            if (!model.current(owner, revision)) return
            model.mutableState.update {
                it.copy(
                    busy = false,
                    issue = MembershipIssue.ORDER_UNAVAILABLE,
                )
            }
        }
    }
}
