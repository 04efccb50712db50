/*
 * Renders the home screen's software shelf: a title row above one row of square tiles whose size
 * comes from the height the parent allows. HomeGameStrip reads HomeUiState and shows one of four
 * things: a loading tile, a library-error tile, the empty-library tiles, or the game shelf. The
 * title text follows the same order of checks, except that a focused action tile replaces the
 * focused game's title. Every focusable tile registers with the shared HandheldFocusCoordinator
 * through handheldFocusTarget and reports its action through onFocusedActionChanged. When the
 * caller passes that action back as focusedAction, it picks the title and, in GameShelf, the index
 * to scroll to.
 */
package dev.obnofen.feature.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldArtworkPlaceholder
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusId

/**
 * Lower bound on the tile size worked out from the height. It is applied before the result is
 * capped at HandheldShellMetrics.softwareTile.
 */
private val MINIMUM_SOFTWARE_TILE = 72.dp

/**
 * Entry point of the shelf. The caller owns focus state and receives taps and focus changes
 * through the two callbacks.
 */
@Composable
fun HomeGameStrip(
    state: HomeUiState,
    focusCoordinator: HandheldFocusCoordinator,
    showTitle: Boolean,
    modifier: Modifier = Modifier,
    focusedAction: HomeUiAction? = null,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    // Falls back to the first game when focusedGameId is null or names a game that is no longer in
    // the list. The result is null only when the list is empty, and the title then becomes an
    // empty string.
    val focusedGame = state.games.firstOrNull { it.id == state.focusedGameId }
        ?: state.games.firstOrNull()
    // Branch order matters. Loading only wins while there are no games, so a refresh with 3 games
    // already listed skips the first two branches and keeps showing the focused action or game
    // title. An empty library with no error and no focused action still shows the import label.
    val title = when {
        state.loading && state.games.isEmpty() -> stringResource(R.string.home_loading_software)
        state.games.isEmpty() && state.libraryError != null -> stringResource(R.string.home_library_attention)
        focusedAction == HomeUiAction.AllGamesRequested -> stringResource(R.string.home_all_games)
        focusedAction == HomeUiAction.GameCenterRequested -> stringResource(R.string.home_game_center)
        focusedAction == HomeUiAction.CloudLibraryRequested -> stringResource(R.string.home_cloud_library)
        focusedAction == HomeUiAction.ImportRequested -> stringResource(R.string.home_import_game)
        state.games.isEmpty() -> stringResource(R.string.home_import_game)
        else -> focusedGame?.title.orEmpty()
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .testTag("obnofen-home-software-strip")
    ) {
        // Height left for the tile row once the fixed label row is taken out.
        val availableTileHeight = maxHeight - HandheldShellMetrics.softwareLabelHeight
        // Example with softwareTile = 120dp: 115dp available gives 115 / 1.15 = 100dp, which stays
        // above 72 and below 120, so 100dp. With 46dp available, 40dp is raised to 72dp, and the
        // row then needs more height than it has. The 1.15 matches the LazyRow height in
        // GameShelf, so the row fits the space it was sized from.
        val tileSize = minOf(
            HandheldShellMetrics.softwareTile,
            (availableTileHeight / 1.15f)
                .coerceAtLeast(MINIMUM_SOFTWARE_TILE)
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty string still lays out the fixed-height label box, so hiding the title does
            // not move the tiles up. The crossfade fades the old text out.
            SoftwareShelfTitle(if (showTitle) title else "")
            // Uses the same checks in the same order as the title, so the heading and the tiles
            // always describe the same state.
            when {
                state.loading && state.games.isEmpty() -> LoadingSoftwareTile(tileSize)
                state.games.isEmpty() && state.libraryError != null -> LibraryAttentionTile(
                    detail = state.libraryError,
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
                state.games.isEmpty() -> EmptyLibraryTile(
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
                else -> GameShelf(
                    games = state.games,
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    focusedGameId = state.focusedGameId,
                    focusedAction = focusedAction,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
            }
        }
    }
}

/**
 * Single-line, bottom-aligned title in a box of fixed height. When focus moves, Crossfade blends
 * the old and new text over 180 ms, and long titles end in an ellipsis.
 */
@Composable
private fun SoftwareShelfTitle(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(HandheldShellMetrics.softwareLabelHeight),
        contentAlignment = Alignment.BottomStart
    ) {
        Crossfade(
            targetState = title,
            animationSpec = tween(durationMillis = 180),
            label = "shelf-title-crossfade",
            content = { shown ->
                Text(
                    text = shown,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        )
    }
}

/**
 * Shows at most 12 game tiles, then three action tiles: all games, game center and import. It
 * scrolls so the focused tile stays in view.
 */
@Composable
private fun GameShelf(
    games: List<HomeGameUi>,
    tileSize: Dp,
    focusCoordinator: HandheldFocusCoordinator,
    focusedGameId: GameId?,
    focusedAction: HomeUiAction?,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    // Games past the twelfth are never shown here. The list is recomputed only when a different
    // games list is passed in.
    val visibleShelfGames = remember(games) { games.take(12) }
    val listState = rememberLazyListState()
    // The action tiles follow the games: all games, game center, import.
    val focusedIndex = remember(visibleShelfGames, focusedGameId, focusedAction) {
        when (focusedAction) {
            HomeUiAction.AllGamesRequested -> visibleShelfGames.size
            HomeUiAction.GameCenterRequested -> visibleShelfGames.size + 1
            HomeUiAction.ImportRequested -> visibleShelfGames.size + 2
            else -> visibleShelfGames.indexOfFirst { it.id == focusedGameId }.coerceAtLeast(0)
        }
    }
    // Runs again each time focusedIndex changes and cancels a scroll still in progress. Focus on
    // index 0 or 1 both scroll to item 0.
    LaunchedEffect(focusedIndex) {
        if (focusedIndex in 0..visibleShelfGames.size + 2) {
            // Keep one tile visible before the focused one.
            listState.animateScrollToItem((focusedIndex - 1).coerceAtLeast(0))
        }
    }
    // The height is the same tileSize * 1.15 that HomeGameStrip divided by when it sized the
    // tiles.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(tileSize * 1.15f),
        state = listState,
        contentPadding = PaddingValues(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keys are game id values, so LazyRow keeps each tile's identity when the list changes.
        // Keys must be unique, because LazyRow rejects a duplicate key.
        items(
            items = visibleShelfGames,
            key = { game -> game.id.value }
        ) { game ->
            HomeGameTile(
                game = game,
                tileSize = tileSize,
                focusCoordinator = focusCoordinator,
                onAction = onAction,
                onFocusedActionChanged = onFocusedActionChanged
            )
        }
        // These fixed string keys share one key space with the game id strings, so no game id may
        // equal any of them. The 12dp end padding matches HomeGameTile's, which keeps spacing
        // even.
        item(key = "home-shelf-all-games") {
            Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
                SoftwareActionTile(
                    focusId = HomeFocusIds.shelfAllGames,
                    testTag = "obnofen-action-home-shelf-all-games",
                    description = stringResource(R.string.home_all_games),
                    glyph = HomeSystemIcon.ALL_GAMES,
                    action = HomeUiAction.AllGamesRequested,
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
            }
        }
        item(key = "home-shelf-game-center") {
            Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
                SoftwareActionTile(
                    focusId = HomeFocusIds.shelfGameCenter,
                    testTag = "obnofen-action-home-shelf-game-center",
                    description = stringResource(R.string.home_game_center),
                    glyph = HomeSystemIcon.GAME_CENTER,
                    action = HomeUiAction.GameCenterRequested,
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
            }
        }
        item(key = "home-shelf-import") {
            Box(modifier = Modifier.padding(end = 12.dp), contentAlignment = Alignment.TopStart) {
                SoftwareActionTile(
                    focusId = HomeFocusIds.shelfImport,
                    testTag = "obnofen-action-home-shelf-import",
                    description = stringResource(R.string.home_import_game),
                    glyph = HomeSystemIcon.IMPORT,
                    action = HomeUiAction.ImportRequested,
                    tileSize = tileSize,
                    focusCoordinator = focusCoordinator,
                    onAction = onAction,
                    onFocusedActionChanged = onFocusedActionChanged
                )
            }
        }
    }
}

/**
 * On focus it sends GameFocused through onAction and reports GameSelected as the focused action.
 * GameSelected is not one of the actions the title or focusedIndex check for, so both fall through
 * to the focused game. Click selects the game and the menu key asks for its options.
 */
@Composable
private fun HomeGameTile(
    game: HomeGameUi,
    tileSize: Dp,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    FocusedSurface(
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = Modifier
            .padding(end = 12.dp)
            .size(tileSize)
            .testTag("obnofen-action-home-game-${game.id.value}")
            .semantics { contentDescription = game.title }
            .handheldFocusTarget(HomeFocusIds.game(game.id), focusCoordinator),
        containerColor = MaterialTheme.colorScheme.surface,
        onClick = { onAction(HomeUiAction.GameSelected(game.id)) },
        onFocused = {
            onAction(HomeUiAction.GameFocused(game.id))
            onFocusedActionChanged(HomeUiAction.GameSelected(game.id))
        },
        onMenuKey = { onAction(HomeUiAction.GameOptionsRequested(game.id)) }
    ) {
        // Either the id or the cover URL marks the built-in "My PC" entry. It is drawn locally
        // instead of being loaded as an image.
        if (game.id.value == "system.my_pc" || game.coverUrl == "system://my_pc") {
            MyPcArtwork(tileSize)
        } else {
            GameArtwork(coverUrl = game.coverUrl, title = game.title)
        }
    }
}

/**
 * Fills the tile with the cover image. The fallback shows a placeholder with the title when the
 * image cannot be shown.
 */
@Composable
private fun GameArtwork(coverUrl: String, title: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AsyncGameImage(
            model = coverUrl,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            fallback = { HandheldArtworkPlaceholder(title) }
        )
    }
}

/**
 * Dark vertical gradient with the drawn PC icon centred at 52% of the tile's width.
 */
@Composable
private fun MyPcArtwork(tileSize: Dp) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF1E3A8A), Color(0xFF0F172A))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(modifier = Modifier.size(tileSize * 0.52f), contentAlignment = Alignment.Center) {
            MyPcIcon(tint = Color.White, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Draws a monitor from fractions of the canvas size, so it scales with any tile. For a 100px
 * square: stroke 7.5, screen at (10,12) sized 80x54, neck from y 66 to 79, base from y 79 to
 * 88.75, so the drawing stays inside the canvas.
 */
@Composable
private fun MyPcIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Based on the smaller side, so a non-square canvas does not make lines thicker than the
        // narrow side allows.
        val stroke = size.minDimension * 0.075f

        val screenLeft = w * 0.10f
        val screenTop = h * 0.12f
        val screenW = w * 0.80f
        val screenH = h * 0.54f
        drawRoundRect(
            color = tint,
            topLeft = Offset(screenLeft, screenTop),
            size = Size(screenW, screenH),
            cornerRadius = CornerRadius(w * 0.07f),
            style = Stroke(width = stroke)
        )

        // Half the stroke (3.75px at 100px) lies inside the outline. An inset of 1.4 strokes
        // (10.5px) leaves a gap between the outline and the translucent fill.
        val inset = stroke * 1.4f
        drawRoundRect(
            color = tint.copy(alpha = 0.18f),
            topLeft = Offset(screenLeft + inset, screenTop + inset),
            size = Size(screenW - inset * 2f, screenH - inset * 2f),
            cornerRadius = CornerRadius(w * 0.04f)
        )
        val accent = tint.copy(alpha = 0.45f)
        // The chart outline sits in the upper-left of the inner screen. At 100px it starts at
        // (26.5, 28.5) and is about 30.7x15.8.
        val chartLeft = screenLeft + inset + w * 0.06f
        val chartTop = screenTop + inset + h * 0.06f
        val chartW = (screenW - inset * 2f) * 0.52f
        val chartH = (screenH - inset * 2f) * 0.48f
        drawRoundRect(
            color = accent,
            topLeft = Offset(chartLeft, chartTop),
            size = Size(chartW, chartH),
            cornerRadius = CornerRadius(w * 0.02f),
            style = Stroke(width = stroke * 0.65f)
        )

        val neckW = w * 0.14f
        val neckH = h * 0.13f
        // The neck starts at the bottom edge of the screen outline and is centred horizontally.
        val neckTop = screenTop + screenH
        drawRect(
            color = tint,
            topLeft = Offset(w * 0.5f - neckW * 0.5f, neckTop),
            size = Size(neckW, neckH)
        )
        val baseW = w * 0.56f
        val baseTop = neckTop + neckH
        val baseH = stroke * 1.3f
        // A corner radius of half the height gives the base fully rounded ends.
        drawRoundRect(
            color = tint,
            topLeft = Offset(w * 0.5f - baseW * 0.5f, baseTop),
            size = Size(baseW, baseH),
            cornerRadius = CornerRadius(baseH * 0.5f)
        )
    }
}

/**
 * Not focusable. It appears only while loading with no games to show.
 */
@Composable
private fun LoadingSoftwareTile(tileSize: Dp) {
    Box(
        modifier = Modifier
            .size(tileSize)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .testTag("obnofen-home-loading-tile"),
        contentAlignment = Alignment.Center
    ) {
        HandheldLoadingIndicator()
    }
}

/**
 * Import comes first here, then game center. Their focus ids differ from the shelf tiles' ids, so
 * each focus target is registered under its own id in each state.
 */
@Composable
private fun EmptyLibraryTile(
    tileSize: Dp,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.padding(end = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            SoftwareActionTile(
                focusId = HomeFocusIds.emptyImport,
                testTag = "obnofen-action-home-empty-import",
                description = stringResource(R.string.home_import_game),
                glyph = HomeSystemIcon.IMPORT,
                action = HomeUiAction.ImportRequested,
                tileSize = tileSize,
                focusCoordinator = focusCoordinator,
                onAction = onAction,
                onFocusedActionChanged = onFocusedActionChanged
            )
        }
        Box(
            modifier = Modifier.padding(end = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            SoftwareActionTile(
                focusId = HomeFocusIds.emptyGameCenter,
                testTag = "obnofen-action-home-empty-game-center",
                description = stringResource(R.string.home_game_center),
                glyph = HomeSystemIcon.GAME_CENTER,
                action = HomeUiAction.GameCenterRequested,
                tileSize = tileSize,
                focusCoordinator = focusCoordinator,
                onAction = onAction,
                onFocusedActionChanged = onFocusedActionChanged
            )
        }
    }
}

/**
 * The accessibility description joins the label and the error detail. Activating the tile requests
 * all games.
 */
@Composable
private fun LibraryAttentionTile(
    detail: String,
    tileSize: Dp,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    SoftwareActionTile(
        focusId = HomeFocusIds.libraryAttention,
        testTag = "obnofen-action-home-library-attention",
        description = "${stringResource(R.string.home_library_attention)}. $detail",
        glyph = HomeSystemIcon.ALL_GAMES,
        action = HomeUiAction.AllGamesRequested,
        tileSize = tileSize,
        focusCoordinator = focusCoordinator,
        onAction = onAction,
        onFocusedActionChanged = onFocusedActionChanged
    )
}

/**
 * Shared action tile. Click sends the action through onAction, and focus reports the same action
 * through onFocusedActionChanged, which is what the focusedAction checks in the title and in
 * focusedIndex compare against. It has no menu-key handler.
 */
@Composable
private fun SoftwareActionTile(
    focusId: FocusId,
    testTag: String,
    description: String,
    glyph: HomeSystemIcon,
    action: HomeUiAction,
    tileSize: Dp,
    focusCoordinator: HandheldFocusCoordinator,
    onAction: (HomeUiAction) -> Unit,
    onFocusedActionChanged: (HomeUiAction) -> Unit
) {
    FocusedSurface(
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = Modifier
            .size(tileSize)
            .testTag(testTag)
            .semantics { contentDescription = description }
            .handheldFocusTarget(focusId, focusCoordinator),
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        onClick = { onAction(action) },
        onFocused = { onFocusedActionChanged(action) }
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The glyph takes 34% of the tile side, centred.
            HomeGlyphIcon(
                icon = glyph,
                modifier = Modifier.size(tileSize * 0.34f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
