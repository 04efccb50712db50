/*
 * Draws the membership order screens in Compose: a dialog that lists the user's orders and a
 * detail view for one order. Data comes in from MembershipUiState or a single MembershipOrder.
 * User choices go back out only through the onDismiss and onAction callbacks, as
 * MembershipUiAction values. The detail view first picks a side-by-side or stacked layout from the
 * available width and the font scale. It then shows the order summary card next to an action
 * panel, where isPayable and isCancellable, checked against the server time passed in, decide
 * which buttons appear. Each action button is registered with the handheld focus coordinator under
 * a fixed FocusId, so focus can be moved to it by id.
 */
package dev.obnofen.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldCompactButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.domain.MembershipOrder
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.input.controller.FocusId
import java.time.Instant

/**
 * Fixed ids passed to handheldFocusTarget, so the coordinator can find the pay and cancel buttons
 * by the same key on every recomposition.
 */
private val membershipOrderPayFocus = FocusId("membership/order/pay")
private val membershipOrderCancelFocus = FocusId("membership/order/cancel")

/**
 * The modal list of all orders in state. Tapping a row calls onDismiss before emitting OpenOrder
 * with that row's id, so the dialog closes first and the order view opens after. The header badge
 * always shows orders.size, even when the body shows a notice instead of the list; for example, it
 * shows 0 when the user is signed out with no orders.
 */
@Composable
fun MembershipOrdersDialog(
    state: MembershipUiState,
    coordinator: HandheldFocusCoordinator,
    onDismiss: () -> Unit,
    onAction: (MembershipUiAction) -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .fillMaxHeight(0.85f)
                .padding(16.dp)
                .testTag("membership-orders-dialog"),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.membership_orders),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(R.string.membership_orders_subtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // The number is always the raw list size, not a count of payable or
                        // visible orders.
                        Text(
                            state.orders.size.toString(),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    HandheldCompactButton("关闭", onDismiss, primary = false)
                }
                // weight(1f) gives the scrolling box only the height left over after the header
                // row. This bounds the verticalScroll, so long lists scroll inside the card
                // instead of pushing it past its 85% height.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The first matching branch wins. Unavailable orders outrank the
                        // signed-out state, which outranks "loading with nothing yet", which
                        // outranks an empty list. While loading, orders that are already present
                        // fall through to the list. For example, loading = true with two cached
                        // orders shows both rows, not the loading text. Each row's click handler
                        // dismisses and then sends OpenOrder(order.id).
                        when {
                            !state.ordersAvailable -> MembershipNotice(
                                stringResource(R.string.membership_orders_unavailable),
                                attention = true,
                            )
                            state.entitlement.state == MembershipState.SIGNED_OUT -> Text(
                                stringResource(R.string.membership_orders_login),
                            )
                            state.loading && state.orders.isEmpty() -> Text(
                                stringResource(R.string.membership_loading),
                            )
                            state.orders.isEmpty() -> Text(
                                stringResource(R.string.membership_orders_empty),
                            )
                            else -> state.orders.forEach { order ->
                                FocusedSurface(
                                    onClick = {
                                        onDismiss()
                                        onAction(MembershipUiAction.OpenOrder(order.id))
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("membership-order-${order.id}"),
                                    shape = RoundedCornerShape(13.dp),
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
                                    treatment = HandheldFocusTreatment.ARTWORK,
                                ) {
                                    // Layout of one row: the plan label and creation date take the
                                    // weighted space on the left, and the status, amount and a
                                    // chevron stay at their natural widths on the right.
                                    Row(
                                        modifier = Modifier.padding(14.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(2.dp),
                                        ) {
                                            Text(
                                                membershipPlanLabel(order.planId),
                                                fontWeight = FontWeight.Bold,
                                            )
                                            Text(
                                                membershipFormatDate(order.createdAt),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                        // Payability is judged against the entitlement's
                                        // serverTime, not the device clock. In this list it only
                                        // changes the colour of the status text (primary when
                                        // payable) and adds no pay button.
                                        val payable = order.isPayable(state.entitlement.serverTime)
                                        Text(
                                            membershipOrderStatus(order.status),
                                            color = if (payable) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                            },
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                        // The amount is stored in minor units with its currency
                                        // code, and membershipMoney turns the pair into display
                                        // text.
                                        Text(
                                            membershipMoney(order.amountMinor, order.currency),
                                            fontWeight = FontWeight.Black,
                                        )
                                        Text("›", style = MaterialTheme.typography.titleLarge)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The detail body for a single order, reusing one summary card and one action panel in either
 * layout. serverTime, busy and onAction pass straight through to the action panel, which is the
 * only part that reacts to them.
 */
@Composable
fun MembershipCommercialOrderDetails(
    order: MembershipOrder,
    serverTime: Instant?,
    busy: Boolean,
    coordinator: HandheldFocusCoordinator,
    onAction: (MembershipUiAction) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Side by side only on wide layouts without large font scaling.
        val wide = maxWidth >= 840.dp && LocalDensity.current.fontScale <= 1.4f

        if (wide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 0.42 and 0.58 weights split whatever width is left after the 18dp spacing,
                // so the action panel stays a bit wider than the summary.
                MembershipOrderSummary(order, Modifier.weight(0.42f))
                MembershipOrderActions(order, serverTime, busy, coordinator, onAction, Modifier.weight(0.58f))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // In the stacked layout both parts fill the width, with the summary first so the
                // amount is read before the buttons.
                MembershipOrderSummary(order, Modifier.fillMaxWidth())
                MembershipOrderActions(order, serverTime, busy, coordinator, onAction, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * A read-only card showing the plan, amount, status, id and dates. It takes no callbacks and no
 * server time, so it looks the same whether or not the order can still be paid.
 */
@Composable
private fun MembershipOrderSummary(order: MembershipOrder, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = Color.Transparent,
    ) {
        // The gradient is drawn before the padding, so it fills the whole card including the 24dp
        // inset. The transparent Surface around it supplies the 22dp rounded clip.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF11263E),
                            Color(0xFF31427A),
                        ),
                    ),
                )
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.membership_order_summary),
                color = Color(0xFF79F7D2),
                fontWeight = FontWeight.Bold,
            )
            Text(
                membershipPlanLabel(order.planId),
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                membershipMoney(order.amountMinor, order.currency),
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.displaySmall,
            )
            Surface(
                shape = CircleShape,
                color = Color.White.copy(alpha = 0.12f),
            ) {
                // The status pill carries its own test tag, so tests can read the status text
                // apart from the other white labels.
                Text(
                    membershipOrderStatus(order.status),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("membership-order-status"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                stringResource(R.string.membership_order_id, order.id),
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.membership_order_created, membershipFormatDate(order.createdAt)),
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The expiry line appears only when expiresAt is non-null; orders without one show
            // just the id and creation lines.
            order.expiresAt?.let { expiresAt ->
                Text(
                    stringResource(R.string.membership_order_expires, membershipFormatDate(expiresAt)),
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The panel of next steps for one order. Every button is disabled while busy, to block repeat
 * requests. Which buttons exist at all depends on the order's state at serverTime, which may be
 * null here and is passed as-is to isPayable and isCancellable.
 */
@Composable
private fun MembershipOrderActions(
    order: MembershipOrder,
    serverTime: Instant?,
    busy: Boolean,
    coordinator: HandheldFocusCoordinator,
    onAction: (MembershipUiAction) -> Unit,
    modifier: Modifier,
) {
    MembershipCommercialPanel(modifier) {
        Text(
            stringResource(R.string.membership_order_next_step),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            stringResource(R.string.membership_payment_verification),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The refresh button is shown for every order, whatever its state, so the user can always
        // re-check an order after paying elsewhere.
        HandheldCompactButton(
            stringResource(R.string.membership_check_order),
            { onAction(MembershipUiAction.RefreshOrder) },
            Modifier
                .fillMaxWidth()
                .testTag("membership-order-refresh")
                .handheldFocusTarget(membershipOrderRefreshFocus, coordinator),
            enabled = !busy,
            primary = false,
        )
        // A non-payable order gets neither a pay button nor the sales notice. A payable order
        // shows the pay button only when checkoutUrl is non-null and passes safeCheckoutUrl;
        // otherwise it shows the attention notice in its place. The OpenCheckout action carries no
        // URL or order id.
        if (order.isPayable(serverTime)) {
            // The property is copied into a local val so the null check below can smart-cast it
            // before it is passed to safeCheckoutUrl.
            val checkoutUrl = order.checkoutUrl
            if (checkoutUrl != null && safeCheckoutUrl(checkoutUrl)) {
                HandheldCompactButton(
                    stringResource(R.string.membership_open_checkout),
                    { onAction(MembershipUiAction.OpenCheckout) },
                    Modifier
                        .fillMaxWidth()
                        .testTag("membership-order-pay")
                        .handheldFocusTarget(membershipOrderPayFocus, coordinator),
                    enabled = !busy,
                    primary = true,
                )
            } else {
                MembershipNotice(stringResource(R.string.membership_sales_unavailable), attention = true)
            }
        }
        // Cancellation is checked on its own, apart from payability, so a single order can show
        // both the pay and cancel buttons, or only one of them.
        if (order.isCancellable(serverTime)) {
            HandheldCompactButton(
                stringResource(R.string.membership_cancel_order),
                { onAction(MembershipUiAction.CancelOrder) },
                Modifier
                    .fillMaxWidth()
                    .testTag("membership-order-cancel")
                    .handheldFocusTarget(membershipOrderCancelFocus, coordinator),
                enabled = !busy,
                primary = false,
            )
        }
    }
}
