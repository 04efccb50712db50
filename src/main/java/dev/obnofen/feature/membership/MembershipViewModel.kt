/*
 * Drives the membership screen by loading catalog, entitlement and orders from the port into one
 * state flow, and by sending one-shot effects such as back, login and checkout through a buffered
 * channel. Every action enters through onAction, which first checks whether the account scope has
 * changed; a change cancels both jobs, drops any pending attempt and resets the state. Each
 * launched job records the scope and a generation number, and it applies its result only while
 * current() confirms both still match. purchase() saves an order attempt in SavedStateHandle
 * before creating the order, so an uncertain creation can be retried with the same request id even
 * after the process is recreated.
 */
package dev.obnofen.feature.membership

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.MembershipPort
import dev.obnofen.core.domain.MembershipState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.URI

/**
 * Accepts only https URLs that have a non-blank host, no user info, either no port (-1) or 443, at
 * most 4096 characters and no control characters. A URL with an explicit port of 8443 fails. Any
 * parse exception from URI becomes false through getOrDefault.
 */
fun safeCheckoutUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    value.length <= 4_096 && value.none(Char::isISOControl) &&
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.port in setOf(-1, 443)
}.getOrDefault(false)

/**
 * The default requestId produces a random UUID, and restoreAttempt rejects any persisted request
 * id that does not parse as a UUID.
 */
class MembershipViewModel(
    internal val port: MembershipPort,
    private val savedState: SavedStateHandle = SavedStateHandle(),
    internal val requestId: () -> String = { UUID.randomUUID().toString() }
) : ViewModel() {
    private companion object {
        /**
         * Key for the persisted attempt, stored as seven strings in the order purchase() writes
         * them and restoreAttempt reads them back.
         */
        const val PendingOrder = "membership.pending.order.v1"
    }

    // Refresh, create, operateOrder, purchasePlan and account changes each increment this. A job
    // whose captured value no longer matches it is stale.
    private var generation = 0L
    private var operationJob: Job? = null
    private var refreshJob: Job? = null
    internal val mutableState = MutableStateFlow(MembershipUiState())
    val state: StateFlow<MembershipUiState> = mutableState.asStateFlow()
    // emit uses trySend on this buffered channel, so an effect is dropped rather than suspending
    // when the buffer is full.
    private val eventChannel = Channel<MembershipUiEffect>(Channel.BUFFERED)
    val effects: Flow<MembershipUiEffect> = eventChannel.receiveAsFlow()
    // A null scope means signed out. This initializer must run before attempt, which compares
    // against it.
    private var scope: String? = port.accountScope()
    private var attempt: OrderAttempt? = restoreAttempt()?.takeIf { it.scope == scope }
    init {
        // Removes a saved entry that was malformed or that belonged to a different account.
        if (attempt == null) clearAttempt()
        mutableState.update { it.copy(pendingAttempt = attempt != null) }
        refresh()
    }

    // Returns true only when both the port's live scope and the recorded scope equal the expected
    // one.
    fun isCurrentAccount(expected: String): Boolean {
        val current = port.accountScope()
        return current == expected && scope == expected
    }

    fun onAction(action: MembershipUiAction) {
        // When the account has changed, every action except Back and Login is replaced by a
        // refresh, so commands built on the old account's state never run.
        val changed = synchronizeAccount()
        if (changed && action !in setOf(MembershipUiAction.Back, MembershipUiAction.Login)) {
            refresh()
            return
        }
        when (action) {
            MembershipUiAction.Refresh -> refresh()
            // Back closes an open order first and only leaves the screen when no order is
            // selected.
            MembershipUiAction.Back -> if (state.value.selectedOrder != null) closeOrder() else emit(MembershipUiEffect.Back)
            MembershipUiAction.Login -> emit(MembershipUiEffect.Login)
            is MembershipUiAction.PurchasePlan -> purchasePlan(action.id)
            MembershipUiAction.ToggleTerms -> if (canChangeSelection() && state.value.selectedPlan != null) mutableState.update { it.copy(termsAccepted = !it.termsAccepted) }
            MembershipUiAction.Purchase -> purchase()
            // Retries with the saved attempt, which keeps its original request id.
            MembershipUiAction.RetryOrderCreation -> attempt?.let(::create)
            is MembershipUiAction.OpenOrder -> state.value.orders.singleOrNull { it.id == action.id }?.let { order -> mutableState.update { it.copy(selectedOrder = order, issue = null) } }
            MembershipUiAction.CloseOrder -> closeOrder()
            MembershipUiAction.RefreshOrder -> operateOrder(cancel = false)
            // Cancellation runs only when the selected order reports itself cancellable at the
            // entitlement's server time.
            MembershipUiAction.CancelOrder -> state.value.selectedOrder?.takeIf { it.isCancellable(state.value.entitlement.serverTime) }?.let { operateOrder(cancel = true) }
            MembershipUiAction.OpenCheckout -> openCheckout()
            MembershipUiAction.CheckoutUnavailable -> mutableState.update { it.copy(issue = MembershipIssue.CHECKOUT_UNAVAILABLE) }
            // Needs no work of its own, because the synchronizeAccount call above already performs
            // the check.
            MembershipUiAction.CheckAccount -> Unit
        }
    }

    // On a scope change this increments generation, cancels both jobs and clears the attempt. It
    // then replaces the entire state with an empty one whose entitlement is SIGNED_OUT for a null
    // scope and UNAVAILABLE otherwise.
    private fun synchronizeAccount(): Boolean {
        val current = port.accountScope()
        if (current == scope) return false
        scope = current
        generation++
        refreshJob?.cancel()
        operationJob?.cancel()
        clearAttempt()
        mutableState.value = MembershipUiState(
            entitlement = MembershipEntitlement(
                state = if (current == null) MembershipState.SIGNED_OUT else MembershipState.UNAVAILABLE
            )
        )
        return true
    }

    // If the account changed while a job ran, this resets the state, starts a fresh refresh and
    // reports the job as stale. Otherwise the job is current only when both scope and generation
    // still match its captured values.
    internal fun current(expectedScope: String?, expectedGeneration: Long): Boolean {
        val account = port.accountScope()
        if (account != scope) {
            synchronizeAccount()
            refresh()
            return false
        }
        return scope == expectedScope && generation == expectedGeneration
    }

    internal fun refresh() {
        synchronizeAccount()
        // Refresh is skipped while an operation is busy, so it cannot overwrite that operation's
        // state. Incrementing generation below discards any older refresh result.
        if (state.value.busy) return
        refreshJob?.cancel()
        val expectedScope = scope
        val expectedGeneration = ++generation
        mutableState.update {
            it.copy(
                loading = true,
                issue = null
            )
        }
        refreshJob = viewModelScope.launch {
            // The catalog is fetched even when signed out. Each fetch goes through safely, so one
            // failure yields null without aborting the others.
            val catalog = safely { port.catalog() }
            val entitlement = when {
                expectedScope == null -> MembershipEntitlement(state = MembershipState.SIGNED_OUT)
                else -> safely { port.current() } ?: MembershipEntitlement(state = MembershipState.UNAVAILABLE)
            }
            // A null orders value marks the fetch as failed: orders becomes empty and
            // ordersAvailable becomes false.
            val orders = if (expectedScope == null) emptyList() else safely { port.orders() }
            if (!current(expectedScope, expectedGeneration)) return@launch
            val old = state.value
            val catalogChanged = old.catalog != catalog
            // The plan selection survives only if the new catalog still lists the plan and the
            // entitlement is not lifetime.
            val selectedPlanId = old.selectedPlanId
                ?.takeIf { id -> catalog?.plans?.any { it.id == id } == true && !entitlement.lifetime }
            // A still-offered channel is kept. Otherwise one is auto-picked only when exactly one
            // channel exists; with channels A and B and an old choice of C, the result is null.
            val selectedChannel = old.selectedChannel
                ?.takeIf { channel -> catalog?.channels.orEmpty().contains(channel) }
                ?: catalog?.channels?.singleOrNull()
            // The selected order is replaced by its fresh copy, or cleared when it is absent or
            // the order fetch failed.
            val refreshedOrder = old.selectedOrder
                ?.let { selected -> orders?.singleOrNull { it.id == selected.id } }
            mutableState.value = old.copy(
                loading = false,
                entitlement = entitlement,
                catalog = catalog,
                orders = orders.orEmpty(),
                ordersAvailable = orders != null,
                selectedPlanId = selectedPlanId,
                selectedChannel = selectedChannel,
                termsAccepted = old.termsAccepted && !catalogChanged && !entitlement.lifetime,
                pendingAttempt = attempt != null,
                selectedOrder = refreshedOrder,
                issue = when {
                    // A pending attempt outranks general unavailability, so the uncertain-order
                    // prompt stays visible.
                    attempt != null -> MembershipIssue.ORDER_UNCERTAIN
                    entitlement.state == MembershipState.UNAVAILABLE || catalog == null -> MembershipIssue.UNAVAILABLE
                    else -> null
                }
            )
        }
    }

    // Builds an attempt from a single state snapshot and silently aborts if it is signed out or
    // has no plan, catalog or channel.
    private fun purchase() {
        val snapshot = state.value
        if (!snapshot.canPurchase) return
        val scopeAtCommand = scope ?: return
        val plan = snapshot.selectedPlan ?: return
        val catalog = snapshot.catalog ?: return
        val pending = OrderAttempt(
            scope = scopeAtCommand,
            requestId = requestId(),
            planId = plan.id,
            channel = snapshot.selectedChannel ?: return,
            termsVersion = catalog.termsVersion,
            amount = plan.amountMinor,
            currency = plan.currency
        )
        // The attempt is stored in memory and in saved state before the network call, so it
        // survives process death mid-creation. The list order must match the indexes
        // restoreAttempt reads.
        attempt = pending
        savedState[PendingOrder] = arrayListOf(pending.scope, pending.requestId, pending.planId, pending.channel, pending.termsVersion, pending.amount.toString(), pending.currency)
        create(pending)
    }

    // Ignored while busy or when the attempt belongs to another account. retry records whether an
    // attempt was already pending before this call.
    private fun create(pending: OrderAttempt) {
        if (state.value.busy || pending.scope != scope) return
        val retry = state.value.pendingAttempt
        // Cancelling the refresh and incrementing generation keep an in-flight refresh from
        // overwriting the busy state.
        refreshJob?.cancel()
        val expectedGeneration = ++generation
        mutableState.update {
            it.copy(
                loading = false,
                busy = true,
                pendingAttempt = true,
                issue = null
            )
        }
        operationJob = viewModelScope.launch {
            try {
                val order = port.createOrder(pending.planId, pending.channel, pending.termsVersion, pending.requestId)
                if (!current(pending.scope, expectedGeneration)) return@launch
                // A returned order proves the server created it, so the saved attempt is no longer
                // needed.
                clearAttempt()
                // Compares the server's order with what the user saw. An attempt of 1800 answered
                // with amountMinor 2000 sets PRICE_CHANGED.
                val priceChanged = order.planId != pending.planId || order.amountMinor != pending.amount || order.currency != pending.currency
                mutableState.update {
                    it.copy(
                        busy = false,
                        orders = listOf(order) + it.orders.filterNot { existing -> existing.id == order.id },
                        termsAccepted = false,
                        pendingAttempt = false,
                        selectedOrder = order,
                        issue = if (priceChanged) MembershipIssue.PRICE_CHANGED else null
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(pending.scope, expectedGeneration)) return@launch
                // The code is null for anything that is not a MembershipException, which leads to
                // the uncertain branch.
                val code = (error as? MembershipException)?.code
                // Only these server codes prove the order was not created; anything else leaves the attempt open for retry.
                val definitiveRejection = code in setOf("TERMS_CHANGED", "MEMBERSHIP_TERMS_CHANGED", "ALREADY_LIFETIME", "PLAN_UNAVAILABLE", "OPEN_ORDER_EXISTS", "PAYMENT_RECONCILIATION_REQUIRED") ||
                    (code == "PAYMENT_UNAVAILABLE" && !retry)
                // PAYMENT_UNAVAILABLE counts as definitive only on a first try; on a retry of a
                // pending attempt it falls to the uncertain branch.
                if (definitiveRejection) {
                    clearAttempt()
                    mutableState.update {
                        it.copy(
                            busy = false,
                            catalog = if (code == "PAYMENT_UNAVAILABLE") it.catalog?.copy(checkoutAvailable = false) else it.catalog,
                            termsAccepted = false,
                            pendingAttempt = false,
                            issue = when (code) {
                                "PAYMENT_UNAVAILABLE" -> MembershipIssue.SALES_UNAVAILABLE
                                "PAYMENT_RECONCILIATION_REQUIRED", "OPEN_ORDER_EXISTS" -> MembershipIssue.ORDER_UNAVAILABLE
                                else -> MembershipIssue.TERMS_CHANGED
                            }
                        )
                    }
                    // These refreshes run after busy has been cleared, so the busy guard in
                    // refresh lets them through.
                    if (code == "ALREADY_LIFETIME") refresh()
                    if (code in setOf("OPEN_ORDER_EXISTS", "PAYMENT_RECONCILIATION_REQUIRED")) refresh()
                } else {
                    // The attempt stays saved with its request id, so RetryOrderCreation can
                    // resend it.
                    mutableState.update {
                        it.copy(
                            busy = false,
                            pendingAttempt = true,
                            issue = MembershipIssue.ORDER_UNCERTAIN
                        )
                    }
                }
            }
        }
    }

    // Refreshes or cancels the selected order. It requires a signed-in scope and no busy
    // operation.
    private fun operateOrder(cancel: Boolean) {
        val order = state.value.selectedOrder ?: return
        val scopeAtCommand = scope ?: return
        if (state.value.busy) return
        refreshJob?.cancel()
        val expectedGeneration = ++generation
        mutableState.update {
            it.copy(
                loading = false,
                busy = true,
                issue = null
            )
        }
        operationJob = viewModelScope.launch {
            // runCatching also catches cancellation, which is why onFailure rethrows
            // CancellationException.
            runCatching { if (cancel) port.cancelOrder(order.id) else port.refreshOrder(order.id) }
                .onSuccess { latest ->
                    if (!current(scopeAtCommand, expectedGeneration)) return@launch
                    mutableState.update {
                        it.copy(
                            busy = false,
                            selectedOrder = latest,
                            orders = if (it.orders.any { existing -> existing.id == latest.id }) {
                                it.orders.map { existing -> if (existing.id == latest.id) latest else existing }
                            } else {
                                listOf(latest) + it.orders
                            },
                            issue = null
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (!current(scopeAtCommand, expectedGeneration)) return@launch
                    mutableState.update { state ->
                        state.copy(
                            busy = false,
                            issue = MembershipIssue.ORDER_UNAVAILABLE
                        )
                    }
                }
        }
    }

    // Checkout requires a URL, no busy operation, an order that is payable at server time and a
    // URL that passes safeCheckoutUrl; otherwise it sets CHECKOUT_UNAVAILABLE. The effect carries
    // the scope captured when the command was issued.
    private fun openCheckout() {
        val order = state.value.selectedOrder ?: return
        val scopeAtCommand = scope ?: return
        val checkout = order.checkoutUrl?.takeIf { !state.value.busy && order.isPayable(state.value.entitlement.serverTime) && safeCheckoutUrl(it) }
        if (checkout == null) {
            mutableState.update { it.copy(issue = MembershipIssue.CHECKOUT_UNAVAILABLE) }
            return
        }
        emit(MembershipUiEffect.Checkout(checkout, scopeAtCommand))
    }

    private fun closeOrder() {
        mutableState.update {
            it.copy(
                selectedOrder = null,
                issue = null
            )
        }
    }

    // The selection stays locked while busy, while an attempt is pending, for lifetime members and
    // while a payable order exists.
    private fun canChangeSelection(): Boolean = !state.value.busy && !state.value.pendingAttempt && !state.value.isLifetime && !state.value.hasPayableOrder

    // One-tap purchase. The channel is the selected one, else the catalog's first, else the
    // literal fallback.
    private fun purchasePlan(planId: String) {
        val scopeAtCommand = scope ?: run { emit(MembershipUiEffect.Login); return }
        if (state.value.entitlement.state == MembershipState.SIGNED_OUT) {
            emit(MembershipUiEffect.Login)
            return
        }
        if (state.value.busy || state.value.isLifetime) return
        val catalog = state.value.catalog ?: return
        val plan = catalog.plans.singleOrNull { it.id == planId } ?: return
        val channel = state.value.selectedChannel ?: catalog.channels.firstOrNull() ?: "ALIPAY_APP"
        // Takes the first order in list order that is payable at the entitlement's server time.
        val existingOrder = state.value.orders.firstOrNull { it.isPayable(state.value.entitlement.serverTime) }
        // This branch runs unless a payable order exists for the same plan and has a checkout URL.
        // createOrder is called only when no payable order exists.
        if (existingOrder == null || existingOrder.planId != planId || existingOrder.checkoutUrl == null) {
            refreshJob?.cancel()
            val expectedGeneration = ++generation
            mutableState.update {
                it.copy(
                    issue = null,
                    selectedPlanId = planId,
                    selectedChannel = channel,
                    termsAccepted = true,
                    busy = true
                )
            }
            operationJob = viewModelScope.launch {
                runCatching {
                    // Each call generates a fresh request id and saves no attempt, unlike
                    // purchase().
                    existingOrder ?: port.createOrder(plan.id, channel, catalog.termsVersion, requestId())
                }.onSuccess { order ->
                    if (!current(scopeAtCommand, expectedGeneration)) return@launch
                    clearAttempt()
                    mutableState.update {
                        it.copy(
                            busy = false,
                            selectedOrder = order,
                            orders = listOf(order) + it.orders.filterNot { existing -> existing.id == order.id },
                            pendingAttempt = false
                        )
                    }
                    // Emits checkout only for a URL that passes safeCheckoutUrl; otherwise it sets
                    // CHECKOUT_UNAVAILABLE.
                    order.checkoutUrl?.takeIf { safeCheckoutUrl(it) }
                        ?.let { emit(MembershipUiEffect.Checkout(it, scopeAtCommand)) }
                        ?: mutableState.update { it.copy(issue = MembershipIssue.CHECKOUT_UNAVAILABLE) }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    if (!current(scopeAtCommand, expectedGeneration)) return@launch
                    val code = (error as? MembershipException)?.code
                    // Every failure here clears the attempt. Codes not listed below map to
                    // TERMS_CHANGED.
                    clearAttempt()
                    mutableState.update {
                        it.copy(
                            busy = false,
                            catalog = if (code == "PAYMENT_UNAVAILABLE") it.catalog?.copy(checkoutAvailable = false) else it.catalog,
                            issue = when (code) {
                                "PAYMENT_UNAVAILABLE" -> MembershipIssue.SALES_UNAVAILABLE
                                "OPEN_ORDER_EXISTS", "PAYMENT_RECONCILIATION_REQUIRED" -> MembershipIssue.ORDER_UNAVAILABLE
                                else -> MembershipIssue.TERMS_CHANGED
                            }
                        )
                    }
                    if (code == "ALREADY_LIFETIME") refresh()
                    if (code == "OPEN_ORDER_EXISTS" || code == "PAYMENT_RECONCILIATION_REQUIRED") refresh()
                }
            }
        } else {
            // A payable order for the same plan with a URL is reused without any network call.
            mutableState.update {
                it.copy(
                    selectedPlanId = planId,
                    termsAccepted = true
                )
            }
            val url = existingOrder.checkoutUrl?.takeIf { safeCheckoutUrl(it) }
            if (url != null) {
                emit(MembershipUiEffect.Checkout(url, scopeAtCommand))
            } else {
                mutableState.update { it.copy(issue = MembershipIssue.CHECKOUT_UNAVAILABLE) }
            }
        }
    }

    internal fun emit(effect: MembershipUiEffect) { eventChannel.trySend(effect) }

    // Clears the attempt in memory and in saved state. Callers update the pendingAttempt flag in
    // the UI state themselves.
    internal fun clearAttempt() {
        attempt = null
        savedState.remove<ArrayList<String>>(PendingOrder)
    }

    // Restores a persisted order attempt; any malformed or unreadable entry yields null.
    private fun restoreAttempt(): OrderAttempt? = runCatching {
        val fields = savedState.get<ArrayList<String>>(PendingOrder) ?: return null
        if (fields.size != 7) return null
        if (fields.any { value -> value.isBlank() || value.length > 256 || value.any(Char::isISOControl) }) return null
        // Index 5 is the amount, and toLong throws on non-numeric text, which runCatching turns
        // into null. Only CNY is accepted as the currency.
        if (fields[5].toLong() <= 0L || fields[6] != "CNY") return null
        // Called only for its exception: a request id that is not UUID-formatted makes the restore
        // yield null.
        UUID.fromString(fields[1])
        OrderAttempt(
            scope = fields[0],
            requestId = fields[1],
            planId = fields[2],
            channel = fields[3],
            termsVersion = fields[4],
            amount = fields[5].toLong(),
            currency = fields[6]
        )
    }.getOrNull()

    // Turns any non-cancellation exception into null, so refresh can handle each fetch separately.
    // Cancellation is rethrown so a cancelled job stops.
    internal suspend fun <T> safely(block: suspend () -> T?): T? = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    // Persisted positionally as seven strings, with the amount written as text.
    private data class OrderAttempt(
        val scope: String,
        val requestId: String,
        val planId: String,
        val channel: String,
        val termsVersion: String,
        val amount: Long,
        val currency: String
    )
}
