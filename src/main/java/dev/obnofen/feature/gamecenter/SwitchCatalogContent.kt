/*
 * Renders the catalog side of the game center: a section header, an optional search field, and
 * then a loading message, an empty message or a grid of game tiles. All displayed data comes from
 * GameCenterUiState. User input goes back up as GameCenterUiAction values through onAction, and
 * focus changes go through onGameFocused and onSearchFocused. Every focusable element registers
 * with the same HandheldFocusCoordinator through handheldFocusTarget. Each tile is wrapped in
 * SwitchStoreTileFrame, which enlarges the focused tile, and known category names are mapped to
 * localized labels by catalogNavigationLabel.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.HandheldTextField
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId

/**
 * Stateless pane: the caller owns gridState and focusedGameIndex and must feed focus callbacks
 * back into them. focusedGameIndex is compared with each tile's position in state.items, so null
 * or an index outside the list leaves every tile unfocused.
 */
@Composable
fun SwitchStoreContentPane(
    state: GameCenterUiState,
    focusCoordinator: HandheldFocusCoordinator,
    gridState: LazyGridState,
    columns: Int = 4,
    focusedGameIndex: Int? = null,
    onGameFocused: (Int) -> Unit,
    onSearchFocused: () -> Unit,
    onAction: (GameCenterUiAction) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .background(SwitchStoreColors.contentBackground)
            .padding(start = 14.dp, top = 8.dp, end = 14.dp)
    ) {
        // In search mode the header always reads as search; otherwise it shows the localized label
        // for the selected category, or the raw category name.
        StoreSectionHeader(
            title = if (state.isSearchActive) {
                stringResource(R.string.game_center_search)
            } else {
                catalogNavigationLabel(state.selectedCategory)
            },
            offline = state.isOffline
        )
        // The field is controlled: it shows state.searchQuery, and each edit is only dispatched as
        // SearchQueryChanged. The typed text appears only once the state echoes it back.
        if (state.isSearchActive) {
            HandheldTextField(
                value = state.searchQuery,
                onValueChange = { onAction(GameCenterUiAction.SearchQueryChanged(it)) },
                label = stringResource(R.string.game_center_search_placeholder),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .testTag("catalog-search-field")
                    .handheldFocusTarget(GameCenterFocusIds.searchField, focusCoordinator) {
                        onSearchFocused()
                    },
                singleLine = true,
                containerColor = SwitchStoreColors.cardBackground,
                contentColor = SwitchStoreColors.primaryText,
                placeholderColor = SwitchStoreColors.secondaryText,
                outlineColor = SwitchStoreColors.divider,
                focusColor = SwitchStoreColors.focus
            )
            // Keeps the gap between the search field and the content below; only added when the
            // field is present.
            Spacer(Modifier.height(8.dp))
        }
        when {
            // Loading is checked first, so the loading message replaces the grid even if items
            // from an earlier load are still in state.
            state.isLoading -> StoreEmptyMessage(stringResource(R.string.game_center_loading))
            // An empty list reads as a prompt only while searching with a blank query. For
            // example, a query of spaces shows the search prompt, while a query with no matches
            // shows the no-items message.
            state.items.isEmpty() -> StoreEmptyMessage(
                if (state.isSearchActive && state.searchQuery.isBlank()) {
                    stringResource(R.string.game_center_search_prompt)
                } else {
                    stringResource(R.string.game_center_no_items)
                }
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("catalog-game-grid"),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys come from item.id, so ids must be unique; Compose lazy grids reject
                // duplicate keys. Focus, however, is matched and reported by position (index), not
                // by id.
                itemsIndexed(state.items, key = { _, item -> item.id }) { index, item ->
                    SwitchStoreGameTile(
                        item = item,
                        isFocused = focusedGameIndex == index,
                        focusCoordinator = focusCoordinator,
                        onFocused = { onGameFocused(index) },
                        onClick = {
                            onAction(GameCenterUiAction.ItemClicked(item.id))
                        }
                    )
                }
            }
        }
    }
}

/**
 * Fills all remaining space so the message sits centered in the pane rather than under the header.
 */
@Composable
private fun StoreEmptyMessage(message: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            color = SwitchStoreColors.secondaryText,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * Focus id and test tag are both derived from item.id, so each tile's focus target and test lookup
 * follow the item rather than its grid position.
 */
@Composable
internal fun SwitchStoreGameTile(
    item: GameCenterItemUi,
    isFocused: Boolean = false,
    focusCoordinator: HandheldFocusCoordinator,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    SwitchStoreTileFrame(
        isFocused = isFocused,
        focusCoordinator = focusCoordinator,
        focusId = GameCenterFocusIds.item(item.id),
        testTag = "catalog-item-${item.id}",
        onFocused = onFocused,
        onClick = onClick
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Fixed 16:9 banner whose background is the item's banner color, with overlay badges
            // aligned to its corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color(item.bannerColorHex)),
                contentAlignment = Alignment.Center
            ) {
                AsyncGameImage(
                    model = renderableCatalogMediaUrl(item.coverUrl),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                ) {
                    // Trailing content passed to AsyncGameImage draws a text card in the banner
                    // color: the title's first two characters plus the uppercased category. For
                    // example, "Celeste" shows "Ce"; a one-character title shows just that
                    // character.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(item.bannerColorHex)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = item.title.take(2),
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = item.category.uppercase(),
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(8.dp),
                            color = Color.White.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // The coming-soon badge sits top-left and the ready badge top-right. Both can
                // appear at once without overlapping.
                if (item.isComingSoon) {
                    Text(
                        text = stringResource(R.string.game_center_coming_soon),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .background(SwitchStoreColors.accent)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A non-null localGameId is the only condition for showing the ready badge.
                if (item.localGameId != null) {
                    Text(
                        text = stringResource(R.string.game_center_ready),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .background(SwitchStoreColors.accent)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 5.dp)
            ) {
                Text(
                    text = item.title,
                    color = SwitchStoreColors.primaryText,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                // Shows at most two genres joined by a middle dot. For example, ["Action", "RPG",
                // "Indie"] gives "Action · RPG". An empty genre list joins to an empty string, so
                // ifBlank falls back to the publisher.
                val genreText = item.genres.take(2).joinToString(" · ").ifBlank { item.publisher }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f, fill = false) lets long genre text shrink and ellipsize so the
                    // rating keeps its room. It does not force the text to fill the row, so
                    // SpaceBetween still pushes the rating to the right edge.
                    Text(
                        text = genreText,
                        modifier = Modifier.weight(1f, fill = false),
                        color = SwitchStoreColors.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(4.dp))
                    // A positive numeric rating wins over the review description, and if neither
                    // is present nothing is shown. For example, 4.5 renders "★ 4.5". String.format
                    // uses the default locale, so the decimal separator can be a comma.
                    if (item.rating > 0.0) {
                        Text(
                            text = String.format("★ %.1f", item.rating),
                            color = SwitchStoreColors.accent,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                    } else if (item.reviewScoreDesc.isNotBlank()) {
                        Text(
                            text = item.reviewScoreDesc,
                            color = SwitchStoreColors.accent,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * The title takes all width left over by the offline label, so a long title ellipsizes instead of
 * pushing the label off the row. A 1dp divider and an 8dp gap follow.
 */
@Composable
fun StoreSectionHeader(title: String, offline: Boolean) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = SwitchStoreColors.primaryText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (offline) {
                Text(
                    text = stringResource(R.string.game_center_offline),
                    color = SwitchStoreColors.accent,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SwitchStoreColors.divider)
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shared focusable frame for catalog tiles. onFocused is passed both to handheldFocusTarget and to
 * FocusedSurface, so it can be reached from either focus path and should tolerate repeated calls.
 */
@Composable
fun SwitchStoreTileFrame(
    isFocused: Boolean,
    focusCoordinator: HandheldFocusCoordinator,
    focusId: FocusId,
    testTag: String,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Animates between 1 and 1.03 whenever isFocused flips. The scale modifier only changes
    // drawing, not measured size, so the enlarged tile overlaps its neighbors instead of reflowing
    // the grid.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.03f else 1f,
        label = "game-tile-scale"
    )
    FocusedSurface(
        onClick = onClick,
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = modifier
            .fillMaxWidth()
            .scale(scale)
            .testTag(testTag)
            .handheldFocusTarget(focusId, focusCoordinator) {
                onFocused()
            },
        onFocused = onFocused,
        shape = RoundedCornerShape(2.dp),
        containerColor = SwitchStoreColors.cardBackground,
        content = content
    )
}

@Composable
fun catalogNavigationLabel(category: String): String = when {
    category.equals("All", ignoreCase = true) -> stringResource(R.string.game_center_category_all)
    category.equals("Top Sellers", ignoreCase = true) ->
        stringResource(R.string.game_center_feed_top_sellers)
    category.equals("Specials", ignoreCase = true) ->
        stringResource(R.string.game_center_feed_specials)
    category.equals("Upcoming", ignoreCase = true) ->
        stringResource(R.string.game_center_feed_upcoming)
    else -> category
}
