/*
 * Renders the membership page for a handheld controller from a MembershipUiState and reports input
 * through MembershipUiAction callbacks. MembershipScreen shows either the plan overview or one
 * selected order's details in a scrolling area between a top bar and a button legend, and it opens
 * an orders dialog from its own local flag. The starting focus target comes from initialFocusId
 * and is picked again only when the string from initialFocusKey changes. The helpers below map
 * server ids and enum values to string resources, and format money, dates and focus ids for the
 * sub-screens.
 */
package dev.obnofen.feature.membership

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldLegendBar
import dev.obnofen.core.designsystem.HandheldPageEntrance
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.handheldBackKey
import dev.obnofen.core.designsystem.handheldEastButtonConfirms
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.input.controller.FocusId

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fixed ids for controls that appear at most once; initialFocusId chooses among these and the
 * per-item ids built below.
 */
val membershipBackFocus = FocusId("membership/back")
val membershipRefreshFocus = FocusId("membership/refresh")
val membershipOrdersFocus = FocusId("membership/orders-btn")
val membershipLoginFocus = FocusId("membership/login")
val membershipRetryFocus = FocusId("membership/retry")
val membershipOrderRefreshFocus = FocusId("membership/order/refresh")

/**
 * Plan ids may contain any characters, so they pass through focusToken to get a readable prefix
 * plus a hash.
 */
fun membershipPlanFocus(id: String): FocusId = FocusId("membership/plan/${id.focusToken()}")

/**
 * Order ids become only the hex of their hash; toUInt turns a negative hash into an unsigned
 * value, so the token never has a minus sign.
 */
fun membershipOrderFocus(id: String): FocusId =
    FocusId("membership/order/${id.hashCode().toUInt().toString(16)}")

@Composable
fun MembershipScreen(
    state: MembershipUiState,
    onAction: (MembershipUiAction) -> Unit,
) {
    val selectedOrderId = state.selectedOrder?.id
    val scrollKey = selectedOrderId ?: "membership-overview"
    // Keyed by the selected order id, so opening an order, switching orders or going back to the
    // overview starts a fresh state at offset 0.
    val scrollState = remember(scrollKey) { ScrollState(0) }
    val focusCoordinator = rememberHandheldFocusCoordinator()
    val focusKey = state.initialFocusKey()
    // Only the fields joined in initialFocusKey cause a new pick; for example, a change to the
    // orders list alone keeps the earlier target.
    val initialFocus = remember(focusKey) { state.initialFocusId() }
    RequestInitialHandheldFocus(initialFocus, focusCoordinator)
    // Swaps which face button is labelled back and which is labelled choose in the legend below.
    val eastConfirms = handheldEastButtonConfirms()
    // Plain remember, so the flag lives only in this composition and is not kept in
    // MembershipUiState.
    var ordersDialog by remember { mutableStateOf(false) }
    HandheldPageEntrance(scrollKey) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .testTag("membership-screen")
                .handheldBackKey { onAction(MembershipUiAction.Back) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MembershipTopBar(
                orderDetail = state.selectedOrder != null,
                refreshEnabled = state.selectedOrder == null && !state.busy && !state.loading,
                ordersCount = state.orders.size,
                hasPayableOrder = state.hasPayableOrder,
                coordinator = focusCoordinator,
                onOrdersClicked = { ordersDialog = true },
                onRefresh = { onAction(MembershipUiAction.Refresh) },
                onBack = { onAction(MembershipUiAction.Back) },
            )
            state.issue?.let { MembershipIssueBanner(it) }
            // weight(1f) gives this box all height left after the top bar, banner and legend, so
            // only the middle content scrolls.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Copied to a local so that the null check smart-casts it to a non-null order for
                // the details call.
                val selectedOrder = state.selectedOrder
                if (selectedOrder == null) {
                    MembershipCommercialOverview(state, focusCoordinator, onAction)
                } else {
                    MembershipCommercialOrderDetails(
                        order = selectedOrder,
                        serverTime = state.entitlement.serverTime,
                        busy = state.busy,
                        coordinator = focusCoordinator,
                        onAction = onAction,
                    )
                }
            }
            HandheldLegendBar(
                listOf(
                    HandheldActionHint("D-PAD", stringResource(R.string.membership_hint_browse)),
                    HandheldActionHint(
                        if (eastConfirms) "A" else "B",
                        stringResource(R.string.membership_hint_back),
                    ),
                    HandheldActionHint(
                        if (eastConfirms) "B" else "A",
                        stringResource(R.string.membership_hint_choose),
                    ),
                ),
                modifier = Modifier.testTag("membership-legend"),
            )
        }
    }
    // Composed after the page column and shares the same focus coordinator; dismissing clears the
    // local flag.
    if (ordersDialog) {
        MembershipOrdersDialog(
            state = state,
            coordinator = focusCoordinator,
            onDismiss = { ordersDialog = false },
            onAction = onAction,
        )
    }
}

/**
 * Branches are tried in order, so an open order wins over sign-in state; when busy with a payable
 * order, the first payable order still gets focus, and refresh is the fallback when no item
 * matches.
 */
private fun MembershipUiState.initialFocusId(): FocusId = when {
    selectedOrder != null && !busy -> membershipOrderRefreshFocus
    selectedOrder != null -> membershipBackFocus
    entitlement.state == MembershipState.SIGNED_OUT -> membershipLoginFocus
    pendingAttempt && !busy -> membershipRetryFocus
    hasPayableOrder -> orders.firstOrNull { it.isPayable(entitlement.serverTime) }
        ?.let { membershipOrderFocus(it.id) }
        ?: membershipRefreshFocus
    !isLifetime && !busy -> catalog?.plans?.firstOrNull()?.let { membershipPlanFocus(it.id) }
        ?: membershipRefreshFocus
    // Falls back to back whenever loading or busy, since refresh is disabled then.
    !loading && !busy -> membershipRefreshFocus
    else -> membershipBackFocus
}

// Changes whenever the initial focus target may need to be recomputed.
private fun MembershipUiState.initialFocusKey(): String = buildString {
    append(selectedOrder?.id ?: "overview")
    append('|')
    append(loading)
    append('|')
    append(busy)
    append('|')
    append(entitlement.state)
    append('|')
    // append with a null value writes "null", so with no catalog and the overview shown while
    // loading the key reads "overview|true|false|<state>|null|false|false".
    append(catalog?.version)
    append('|')
    append(hasPayableOrder)
    append('|')
    append(pendingAttempt)
}

/**
 * A when expression with no else branch, so it must list every MembershipIssue value to compile.
 */
internal fun MembershipIssue.messageResource(): Int = when (this) {
    MembershipIssue.UNAVAILABLE -> R.string.membership_error_unavailable
    MembershipIssue.SIGN_IN_REQUIRED -> R.string.membership_signed_out
    MembershipIssue.ORDER_UNCERTAIN -> R.string.membership_retry_explanation
    MembershipIssue.ORDER_UNAVAILABLE -> R.string.membership_order_error
    MembershipIssue.PRICE_CHANGED -> R.string.membership_price_changed
    MembershipIssue.TERMS_CHANGED -> R.string.membership_terms_changed
    MembershipIssue.SALES_UNAVAILABLE -> R.string.membership_sales_unavailable
    MembershipIssue.CHECKOUT_UNAVAILABLE -> R.string.membership_checkout_failed
}

/**
 * Exact, case-sensitive match; any other id, including a lowercase one, gets the unknown-plan
 * label.
 */
@Composable
internal fun membershipPlanLabel(id: String): String = stringResource(
    when (id) {
        "WEEK" -> R.string.membership_week
        "MONTH" -> R.string.membership_month
        "YEAR" -> R.string.membership_year
        "LIFETIME" -> R.string.membership_lifetime
        else -> R.string.membership_plan_unknown
    },
)

/**
 * Several spellings share one label; for example "P1M" and "CALENDAR_MONTH" both give the month
 * period.
 */
@Composable
internal fun membershipPeriodLabel(id: String): String = stringResource(
    when (id) {
        "7_DAYS", "WEEK", "P7D" -> R.string.membership_period_week
        "MONTH", "CALENDAR_MONTH", "P1M" -> R.string.membership_period_month
        "YEAR", "CALENDAR_YEAR", "P1Y" -> R.string.membership_period_year
        "FOREVER", "LIFETIME" -> R.string.membership_period_lifetime
        else -> R.string.membership_period_unknown
    },
)

/**
 * Status strings from the server collapse into seven labels, and unknown ones get a generic label.
 */
@Composable
internal fun membershipOrderStatus(id: String): String = stringResource(
    when (id) {
        "CREATED", "PENDING_PAYMENT", "AWAITING_PAYMENT", "PENDING" -> R.string.membership_order_pending
        "PAYMENT_CONFIRMING", "PROCESSING" -> R.string.membership_order_processing
        "PAID", "FULFILLED" -> R.string.membership_order_paid
        "CANCELLED", "CANCELED" -> R.string.membership_order_cancelled
        "REFUND_PENDING", "REFUNDING" -> R.string.membership_order_refunding
        "REFUNDED" -> R.string.membership_order_refunded
        "EXPIRED", "CLOSED" -> R.string.membership_order_closed
        else -> R.string.membership_order_unknown
    },
)

internal fun membershipMoney(minor: Long, currency: String): String {
    // CNY gets a symbol with no space; any other currency shows its code followed by a space.
    val prefix = if (currency == "CNY") "\u00A5" else "$currency "
    // Treats minor as hundredths: 1990 becomes 19.90, then 19.9; 2000 becomes 2E+1 after
    // stripping, and toPlainString turns that into "20".
    return prefix + BigDecimal.valueOf(minor, 2).stripTrailingZeros().toPlainString()
}

/**
 * Always formats in the fixed Asia/Shanghai zone regardless of the device zone, and builds a new
 * formatter on each call.
 */
internal fun membershipFormatDate(value: Instant): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z")
        .withZone(ZoneId.of("Asia/Shanghai"))
        .format(value)

// Readable focus-safe prefix plus a hash so distinct ids never collide.
private fun String.focusToken(): String {
    // Uppercasing first keeps lowercase letters; for "pro_month" the kept part is "PRO_MONTH".
    val safe = uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }
    val hash = hashCode().toUInt().toString(16)
    // The prefix is capped at 32 characters; when filtering leaves nothing, for example for an id
    // of only spaces, the hex hash alone is returned.
    return (safe.take(32).takeIf { it.isNotBlank() }?.let { "$it-$hash" }) ?: hash
}
