/*
 * Draws the membership screen's top bar, its hero card and the layout that places the hero beside
 * or above the purchase panel, plus shared card, notice and issue-banner surfaces.
 * MembershipCommercialOverview measures width and font scale, then places MembershipHero,
 * MembershipPurchasePanel and the service footnote; the hero lists three benefit rows and a status
 * card built from the same MembershipUiState. High contrast is not passed in but read from the
 * theme's focus-ring width, and heroSecondary turns it into opaque or translucent white. Focusable
 * buttons register with the HandheldFocusCoordinator that the caller passes to both the top bar
 * and the overview.
 */
package dev.obnofen.feature.membership

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.core.designsystem.HandheldCompactButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTokens
import dev.obnofen.core.designsystem.LocalHandheldSemanticColors
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.domain.MembershipState

/**
 * Held as a composable lambda value, so it can be passed as slot content or called as
 * membershipHomeBrandWatermark() from a composable scope; its text takes the ambient content
 * color.
 */
internal val membershipHomeBrandWatermark: @Composable () -> Unit = {
  Text(
    "W+",
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
    fontWeight = FontWeight.Black,
    style = MaterialTheme.typography.labelLarge,
  )
}

/**
 * The title switches to the order-detail string when orderDetail is true, and in that mode only
 * the back button remains. The orders button appends the count only when it is positive, so
 * ordersCount = 3 adds " (3)" and 0 adds nothing, and it is drawn as primary when hasPayableOrder
 * is set. Back has no enabled flag, so it stays usable while refresh is off.
 */
@Composable
fun MembershipTopBar(
    orderDetail: Boolean,
    refreshEnabled: Boolean,
    ordersCount: Int = 0,
    hasPayableOrder: Boolean = false,
    coordinator: HandheldFocusCoordinator,
    onOrdersClicked: () -> Unit = {},
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val surface = MaterialTheme.colorScheme.surface
    // The surface is 96% opaque, so what lies behind the bar shows faintly; the zero-width
    // transparent border draws no edge.
    Surface(color = surface.copy(alpha = 0.96f), border = BorderStroke(0.dp, Color.Transparent)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(9.dp),
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                    Text("PC", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                }
            }
            // weight(1f) gives the titles whatever width the badge and buttons leave, which pushes
            // the buttons to the row's end; one line with ellipsis keeps a long title from growing
            // the bar.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(if (orderDetail) R.string.membership_order_detail else R.string.membership_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = stringResource(R.string.membership_brand),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    letterSpacing = 1.1.sp,
                )
            }
            if (!orderDetail) {
                HandheldCompactButton("我的订单" + if (ordersCount > 0) " ($ordersCount)" else "", onOrdersClicked,
                    modifier = Modifier.testTag("membership-orders-btn").handheldFocusTarget(membershipOrdersFocus, coordinator),
                    primary = hasPayableOrder)
                HandheldCompactButton(stringResource(R.string.membership_refresh), onRefresh,
                    modifier = Modifier.testTag("membership-refresh").handheldFocusTarget(membershipRefreshFocus, coordinator),
                    enabled = refreshEnabled, primary = false)
            }
            HandheldCompactButton(stringResource(R.string.membership_back), onBack,
                modifier = Modifier.testTag("membership-back").handheldFocusTarget(membershipBackFocus, coordinator),
                primary = false)
        }
    }
}

/**
 * The palette depends on the background's luminance: below 0.45 the first three-stop list is used,
 * otherwise the second, so a pure black background (luminance 0) takes the first and a white one
 * (1) the second. High contrast, read once here and passed down, thickens borders, makes them
 * solid white and raises the decorative rings' alpha.
 */
@Composable
private fun MembershipHero(state: MembershipUiState, modifier: Modifier = Modifier) {
    val highContrast = membershipHighContrast()
    val canvasDark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    val gradient = if (canvasDark) {
        listOf(Color(0xFF071A31), Color(0xFF102C47), Color(0xFF26356F))
    } else {
        listOf(Color(0xFF123758), Color(0xFF19556D), Color(0xFF4D3E8D))
    }
    // The Surface is transparent, so the inner gradient Box supplies the fill, and the Surface's
    // rounded shape clips that gradient to 22dp corners.
    Surface(
        modifier = modifier.fillMaxWidth().testTag("membership-hero"),
        shape = RoundedCornerShape(22.dp),
        color = Color.Transparent,
        border = BorderStroke(
            width = if (highContrast) 2.dp else 1.dp,
            color = if (highContrast) Color.White else Color.White.copy(alpha = 0.18f),
        ),
    ) {
        // linearGradient with default offsets runs from the top-left to the bottom-right corner;
        // background comes before padding, so the gradient also fills the 24dp inset.
        Box(Modifier.background(Brush.linearGradient(gradient)).padding(24.dp)) {
            // alpha is applied before border, so the 128dp ring is drawn at 16% opacity, or 28% in
            // high contrast; because it is declared first, it is painted beneath the text column.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(128.dp)
                    .alpha(if (highContrast) 0.28f else 0.16f)
                    .border(if (highContrast) 2.dp else 1.dp, Color.White, CircleShape),
            )
            // padding comes before size, so this 62dp ring with its 8dp stroke sits a further 24dp
            // in from the top-end corner, inside the larger ring.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 24.dp, end = 24.dp)
                    .size(62.dp)
                    .alpha(if (highContrast) 0.24f else 0.12f)
                    .border(8.dp, Color(0xFF65FFD1), CircleShape),
            )
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text(
                    text = stringResource(R.string.membership_brand),
                    color = Color(0xFF79F7D2),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.6.sp,
                )
                Text(
                    text = stringResource(R.string.membership_hero_title),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.fillMaxWidth(0.86f),
                )
                Text(
                    text = stringResource(R.string.membership_hero_summary),
                    color = heroSecondary(highContrast, 0.78f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    MembershipBenefit("01", R.string.membership_benefit_archive_title, R.string.membership_benefit_archive_body, highContrast)
                    MembershipBenefit("02", R.string.membership_benefit_save_title, R.string.membership_benefit_save_body, highContrast)
                    MembershipBenefit("03", R.string.membership_benefit_transfer_title, R.string.membership_benefit_transfer_body, highContrast)
                }
                MembershipStatusCard(state, highContrast)
            }
        }
    }
}

/**
 * wide needs at least 900dp and a font scale of at most 1.35. At 960dp and scale 1.0 the hero and
 * purchase column sit side by side, while the same width at scale 1.5, or 600dp at any scale,
 * stacks hero, purchase panel and footnote. maxWidth comes from the parent's constraints, not the
 * screen size.
 */
@Composable
fun MembershipCommercialOverview(
    state: MembershipUiState,
    coordinator: HandheldFocusCoordinator,
    onAction: (MembershipUiAction) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val wide = maxWidth >= 900.dp && LocalDensity.current.fontScale <= 1.35f
        if (wide) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                // Weights split the width left after the 18dp gap: at 918dp the hero gets 0.36 ×
                // 900 = 324dp and the purchase column 576dp.
                MembershipHero(state, Modifier.weight(0.36f))
                Column(
                    modifier = Modifier.weight(0.64f),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    MembershipPurchasePanel(state, coordinator, onAction)
                    MembershipServiceFootnote()
                }
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                MembershipHero(state)
                MembershipPurchasePanel(state, coordinator, onAction)
                MembershipServiceFootnote()
            }
        }
    }
}

// A thick focus ring marks the high-contrast theme.
@Composable
private fun membershipHighContrast(): Boolean =
    LocalHandheldSemanticColors.current.focusRingWidth >= HandheldFocusTokens.ThickRingWidth

/**
 * In high contrast the alpha argument is ignored and secondary text is opaque white; otherwise it
 * is white at that alpha, for example 0.78 for the hero summary.
 */
private fun heroSecondary(highContrast: Boolean, alpha: Float): Color =
    if (highContrast) Color.White else Color.White.copy(alpha = alpha)

/**
 * titleResource and bodyResource are string resource IDs. In high contrast the circular index chip
 * gains a 1dp white border and a stronger fill, and the text column's weight(1f) makes long bodies
 * wrap instead of widening the row.
 */
@Composable
private fun MembershipBenefit(
    index: String,
    titleResource: Int,
    bodyResource: Int,
    highContrast: Boolean,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(
            shape = CircleShape,
            color = Color.White.copy(alpha = if (highContrast) 0.24f else 0.12f),
            contentColor = Color(0xFF79F7D2),
            border = if (highContrast) BorderStroke(1.dp, Color.White) else null,
        ) {
            Text(
                index,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Black,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(titleResource), color = Color.White, fontWeight = FontWeight.Bold)
            Text(
                stringResource(bodyResource),
                color = heroSecondary(highContrast, 0.66f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * content runs in ColumnScope, so callers may use column modifiers such as weight or align;
 * children are spaced 14dp apart inside 20dp padding on a 92%-opaque surface.
 */
@Composable
fun MembershipCommercialPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

/**
 * Full-width, square-cornered strip in the theme's error color; the message comes from the string
 * resource that issue.messageResource() gives for the issue.
 */
@Composable
fun MembershipIssueBanner(issue: MembershipIssue) {
    val tint = MaterialTheme.colorScheme.error
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("membership-issue"),
        shape = RoundedCornerShape(0.dp),
        color = tint.copy(alpha = 0.10f),
        contentColor = tint,
        border = BorderStroke(1.dp, tint.copy(alpha = 0.42f)),
    ) {
        Row(
            Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("!", fontWeight = FontWeight.Black)
            Text(stringResource(issue.messageResource()), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * attention switches the tint from primary to tertiary, used at 9% for the fill and 28% for the
 * outline; the caller's modifier comes first in the chain, ahead of fillMaxWidth.
 */
@Composable
fun MembershipNotice(text: String, attention: Boolean = false, modifier: Modifier = Modifier) {
    val tint = if (attention) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = tint.copy(alpha = 0.09f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.28f)),
    ) {
        Text(text, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun MembershipServiceFootnote() {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.membership_service_notes), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        Text(
            stringResource(R.string.membership_service_limits),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            stringResource(R.string.membership_free_features),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Each line after the title appears only when its data exists: the account when userId is
 * non-null, the expiry when expiresAt is set and the membership is not lifetime, the check time
 * when serverTime is set, and an explanation only in the UNAVAILABLE state. An active lifetime
 * member with a user ID and server time therefore shows title, account and check time but no
 * expiry.
 */
@Composable
private fun MembershipStatusCard(state: MembershipUiState, highContrast: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = Color.White.copy(alpha = if (highContrast) 0.18f else 0.09f),
        contentColor = Color.White,
        border = BorderStroke(
            width = if (highContrast) 2.dp else 1.dp,
            color = if (highContrast) Color.White else Color.White.copy(alpha = 0.13f),
        ),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.membership_current),
                color = heroSecondary(highContrast, 0.62f),
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                membershipStatusTitle(state),
                modifier = Modifier.testTag("membership-status"),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            state.entitlement.userId?.let {
                Text(stringResource(R.string.membership_account, it), style = MaterialTheme.typography.bodySmall)
            }
            if (!state.isLifetime) state.entitlement.expiresAt?.let {
                Text(stringResource(R.string.membership_expires, membershipFormatDate(it)), style = MaterialTheme.typography.bodySmall)
            }
            state.entitlement.serverTime?.let {
                Text(
                    stringResource(R.string.membership_checked, membershipFormatDate(it)),
                    color = heroSecondary(highContrast, 0.58f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (state.entitlement.state == MembershipState.UNAVAILABLE) {
                Text(
                    stringResource(R.string.membership_unknown_explanation),
                    color = heroSecondary(highContrast, 0.70f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Priority runs loading, then lifetime, then the entitlement state, so loading = true shows the
 * loading string even for an active lifetime member. The inner when has no else branch, so it must
 * name every MembershipState value, and a new value will not compile until it gets a string here.
 */
@Composable
private fun membershipStatusTitle(state: MembershipUiState): String = stringResource(
    when {
        state.loading -> R.string.membership_loading
        state.isLifetime -> R.string.membership_lifetime
        else -> when (state.entitlement.state) {
            MembershipState.SIGNED_OUT -> R.string.membership_signed_out
            MembershipState.INACTIVE -> R.string.membership_inactive
            MembershipState.ACTIVE -> R.string.membership_active
            MembershipState.EXPIRED -> R.string.membership_expired
            MembershipState.UNAVAILABLE -> R.string.membership_unknown
        }
    }
)
