/*
 * Draws the left navigation rail and the bottom action bar of a game catalog screen with Compose.
 * The rail shows a fixed header, then a scrolling column of rows built from the given items. A
 * row's key is compared with selectedKey to highlight it and with focusedKey to outline it. Each
 * row registers as a handheld focus target on the shared HandheldFocusCoordinator and scrolls
 * itself into view when it gains focus. The caller owns selection and focus state, and the rail
 * only reports them back through onFocused and onItemSelected.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget

/**
 * Rows are matched by key equality, so items with duplicate keys would all highlight together.
 * Passing a null focusedKey outlines no row, because every item key is a non-null String.
 */
@Composable
fun SwitchStoreNavigationRail(
    items: List<StoreNavigationItem>,
    selectedKey: String,
    focusCoordinator: HandheldFocusCoordinator,
    focusedKey: String? = null,
    onFocused: (String) -> Unit,
    onItemSelected: (StoreNavigationItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.background(SwitchStoreColors.railBackground),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape).background(SwitchStoreColors.accent)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("W", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(8.dp))
            // The weight lets the title column take only the width left after the badge and
            // spacer, so long text ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.game_center_title),
                    color = SwitchStoreColors.primaryText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    stringResource(R.string.game_center_account_caption),
                    color = SwitchStoreColors.secondaryText,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SwitchStoreColors.divider))
        // The row list scrolls inside this column, which is the scroll container that each row's
        // bringIntoView request moves.
        val scrollState = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(top = 6.dp)) {
            items.forEachIndexed { index, item ->
                if (index > 0 && (item.key == "search" || item.key == "group:categories" || item.key == "group:my-games")) {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp).height(1.dp).background(SwitchStoreColors.divider))
                }
                // Each lambda captures its own item, so a callback always reports the key or item
                // of the row that fired it.
                StoreNavigationRow(
                    item = item, selected = item.key == selectedKey,
                    isFocused = item.key == focusedKey, focusCoordinator = focusCoordinator,
                    onFocused = { onFocused(item.key) },
                    onClick = { onItemSelected(item) },
                )
            }
        }
    }
}

/**
 * Draws a single rail row whose selection and focus flags are computed by the rail. Its own work
 * is layout, indentation and scrolling itself into view.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StoreNavigationRow(
    item: StoreNavigationItem,
    selected: Boolean,
    isFocused: Boolean,
    focusCoordinator: HandheldFocusCoordinator,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    val borderColor = if (isFocused) SwitchStoreColors.focus else Color.Transparent
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // The effect is keyed on isFocused, so it restarts whenever focus changes. It only scrolls
    // when the row has just become focused, and losing focus does nothing.
    LaunchedEffect(isFocused) {
        if (isFocused) bringIntoViewRequester.bringIntoView()
    }

    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth().height(46.dp).padding(horizontal = 4.dp, vertical = 2.dp)
            .testTag("catalog-navigation-${item.key}")
            .bringIntoViewRequester(bringIntoViewRequester)
            .handheldFocusTarget(GameCenterFocusIds.navigation(item.key), focusCoordinator, onFocused = { onFocused() }),
        shape = RoundedCornerShape(6.dp), color = Color.Transparent,
        border = if (isFocused) BorderStroke(1.dp, borderColor) else null,
    ) {
        // Indent grows 16dp per depth level: depth 0 starts at 10dp, and depth 2 starts at 10 + 2
        // × 16 = 42dp.
        Row(Modifier.fillMaxHeight().fillMaxWidth().padding(start = (10 + item.depth * 16).dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Group rows show an expand or collapse arrow that follows item.expanded. Other rows
            // show a dot (5dp plus 13dp) when nested, or an 18dp blank when at the top level.
            // Every branch takes 18dp, so labels line up across all kinds of rows.
            if (item.target is StoreNavigationTarget.Group) {
                Text(
                    text = if (item.expanded) "▾" else "▸",
                    modifier = Modifier.width(18.dp),
                    color = if (selected || isFocused) SwitchStoreColors.focus else SwitchStoreColors.secondaryText,
                    style = MaterialTheme.typography.labelLarge,
                )
            } else {
                if (item.depth > 0) {
                    Box(Modifier.size(5.dp).clip(CircleShape).background(if (selected) SwitchStoreColors.focus else SwitchStoreColors.divider))
                    Spacer(Modifier.width(13.dp))
                } else {
                    Spacer(Modifier.width(18.dp))
                }
            }
            // The label turns accent-coloured and bold when the row is either selected or focused,
            // matching the arrow colour above.
            Text(
                item.label,
                color = if (selected || isFocused) SwitchStoreColors.focus else SwitchStoreColors.primaryText,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Bottom bar with the item count, optional paging controls and button hints. All three callbacks
 * default to no-ops, so a caller can omit any action it does not handle.
 */
@Composable
fun SwitchStoreActionBar(
    currentPage: Int, totalPages: Int, totalItems: Int, searchActive: Boolean,
    onPreviousPage: () -> Unit = {}, onNextPage: () -> Unit = {}, onBack: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(34.dp).background(SwitchStoreColors.bottomBarBackground)
            .border(0.dp, SwitchStoreColors.divider).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted count text takes all free space, pushing the hints to the right edge.
        Text(stringResource(R.string.game_center_total_count, totalItems), modifier = Modifier.weight(1f), color = SwitchStoreColors.secondaryText, style = MaterialTheme.typography.labelMedium)
        // Paging controls are hidden entirely when there are zero or one pages.
        if (totalPages > 1) {
            // Paging treats currentPage as 1-based. Previous is disabled on page 1 and Next on the
            // last page, so with currentPage 3 of 3 only Previous is enabled.
            Surface(onClick = onPreviousPage, enabled = currentPage > 1, color = Color.Transparent) {
                StoreButtonHint("L", stringResource(R.string.game_center_previous))
            }
            Spacer(Modifier.width(14.dp))
            Text("$currentPage / $totalPages", color = SwitchStoreColors.secondaryText, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(14.dp))
            Surface(onClick = onNextPage, enabled = currentPage < totalPages, color = Color.Transparent) {
                StoreButtonHint("R", stringResource(R.string.game_center_next))
            }
            Spacer(Modifier.width(24.dp))
        }
        Surface(onClick = onBack, color = Color.Transparent) {
            // The same onBack callback serves both cases; only the label switches to "close
            // search" while searchActive is true.
            StoreButtonHint("B", stringResource(if (searchActive) R.string.game_center_close_search else R.string.game_center_back))
        }
        Spacer(Modifier.width(18.dp))
        // The A hint is only a label with no click handler.
        StoreButtonHint("A", stringResource(R.string.game_center_confirm))
    }
}

/**
 * Draws a round badge holding the button letter, followed by its action label.
 */
@Composable
fun StoreButtonHint(button: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(19.dp).clip(CircleShape).background(SwitchStoreColors.primaryText), contentAlignment = Alignment.Center) {
            Text(button, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(5.dp))
        Text(label, color = SwitchStoreColors.primaryText, style = MaterialTheme.typography.labelMedium)
    }
}
