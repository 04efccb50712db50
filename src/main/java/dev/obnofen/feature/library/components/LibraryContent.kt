/*
 * Renders the library screen's body by choosing one of five views from LibraryUiState: a loading
 * spinner, a recovery message with a back button, an import-only grid when the library holds no
 * games, a notice when filters hide every game, or the game grid. LibraryContent picks the view,
 * and user input flows back up as LibraryUiAction values through one onAction callback. The caller
 * owns the import and recovery focus requesters, so it can move focus to those controls. Both
 * grids share the same padding, gap and column count, so the import tile keeps the same size and
 * spacing in either grid.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.RegisterHandheldRecoveryFocus
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.feature.library.GameItemUi
import dev.obnofen.feature.library.LibraryUiAction
import dev.obnofen.feature.library.LibraryUiState
import dev.obnofen.feature.library.R

/**
 * Shared by the empty canvas and the game grid, so the import tile keeps the same inset in both.
 */
private val GridPadding = PaddingValues(
    horizontal = LibraryLayoutMetrics.gridHorizontalInset,
    vertical = LibraryLayoutMetrics.gridVerticalInset,
)

/**
 * The order of the when branches decides which view wins. Loading is checked before error, so an
 * error appears only once loading is false. An empty list with totalCount 0 means nothing is
 * imported, so it shows the import tile. An empty list with totalCount 3 means filters hide all
 * games, so it shows a notice instead.
 */
@Composable
fun LibraryContent(
    state: LibraryUiState,
    columns: Int,
    onAction: (LibraryUiAction) -> Unit,
    importFocusRequester: FocusRequester,
    recoveryBackFocusRequester: FocusRequester,
    onOpenGameOptions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Built inside BoxWithConstraints because align needs its BoxScope. The canvas fills the
        // available width up to canvasWidth, is centered at the top, and fills the height.
        val canvasWidth = libraryCanvasWidth(columns)
        val gridCanvas = Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = canvasWidth)
            .fillMaxWidth()
            .fillMaxSize()
            .testTag("obnofen-library-safe-canvas")
        when {
            state.loading -> LibraryLoadingCanvas()
            // Here error is known to be non-null, so it serves directly as the detail text. The
            // preserved-file line appears only when recoveryFileName is set.
            state.error != null -> LibraryMessageCanvas(
                title = stringResource(R.string.library_recovery_title),
                detail = state.error,
                supporting = state.recoveryFileName?.let { stringResource(R.string.library_preserved_as, it) },
                error = true,
                actionLabel = stringResource(R.string.library_back),
                actionFocusRequester = recoveryBackFocusRequester,
                onAction = { onAction(LibraryUiAction.Back) },
            )
            state.games.isEmpty() && state.totalCount == 0 -> LibraryEmptyCanvas(
                columns = columns,
                importFocusRequester = importFocusRequester,
                onImport = { onAction(LibraryUiAction.ImportRequested) },
                modifier = gridCanvas,
            )
            // This notice gets no action, so it shows no button and no focus target.
            state.games.isEmpty() -> LibraryMessageCanvas(
                title = stringResource(R.string.library_empty_filtered_title),
                detail = stringResource(R.string.library_empty_filtered_description),
            )
            else -> LibraryGrid(state, onAction, onOpenGameOptions, columns, gridCanvas, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun LibraryLoadingCanvas() {
    Box(Modifier.fillMaxSize().testTag("obnofen-library-loading")) {
        HandheldLoadingIndicator(Modifier.align(Alignment.Center))
    }
}

/**
 * The panel takes 64% of the width, and its background is 93% opaque, so the content behind shows
 * through faintly.
 */
@Composable
private fun LibraryMessageCanvas(
    title: String,
    detail: String,
    supporting: String? = null,
    error: Boolean = false,
    actionLabel: String? = null,
    actionFocusRequester: FocusRequester? = null,
    onAction: (() -> Unit)? = null,
) {
    Box(
        Modifier
            .fillMaxSize()
            .testTag("obnofen-library-message"),
    ) {
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.64f)
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.93f))
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // The detail is capped at two lines and ellipsized, so a long error message cannot
            // push the button out of the panel.
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            supporting?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The button is drawn only when its label, focus requester and callback are all
            // present. If any is missing, the panel is a plain message.
            if (actionLabel != null && actionFocusRequester != null && onAction != null) {
                HandheldButton(
                    text = actionLabel,
                    modifier = Modifier
                        .padding(top = 9.dp)
                        .focusRequester(actionFocusRequester)
                        .testTag("obnofen-action-library-recovery-back"),
                    onClick = onAction,
                    primary = false,
                )
            }
        }
    }
}

@Composable
private fun LibraryGrid(
    state: LibraryUiState,
    onAction: (LibraryUiAction) -> Unit,
    onOpenGameOptions: () -> Unit,
    columns: Int,
    gridModifier: Modifier,
    modifier: Modifier = Modifier,
) {
    // This requester is attached only to the card whose id equals focusedGameId. Focus requests
    // then land on the game the state reports as focused.
    val focusRequester = remember { FocusRequester() }
    // Start scrolled to the focused game, or the top when none is focused.
    val focusedIndex = state.games.indexOfFirst { it.id == state.focusedGameId }
        .coerceAtLeast(0)
    // The initial index is read only when the state is first remembered. A later change to
    // focusedGameId does not re-scroll the grid through this value.
    val gridState = rememberLazyGridState(focusedIndex)
    RegisterHandheldRecoveryFocus(focusRequester)
    // The focus request is gated on a non-empty list. Callers reach this grid only when games is
    // non-empty.
    RequestHandheldDialogFocus(focusRequester, state.games.isNotEmpty())
    Box(modifier) {
        Box(gridModifier) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("obnofen-library-grid"),
                state = gridState,
                contentPadding = GridPadding,
                verticalArrangement = Arrangement.spacedBy(LibraryLayoutMetrics.gridGap),
                horizontalArrangement = Arrangement.spacedBy(LibraryLayoutMetrics.gridGap),
            ) {
                // Each card is keyed by its id value, so a card keeps its identity when the list
                // reorders. This lets animateItem animate moves instead of redrawing. onOptions
                // reports focus before opening options, so the options act on this game, not a
                // previously focused one.
                itemsIndexed(state.games, key = { _, game: GameItemUi -> game.id.value }) { _, game ->
                    LibraryGameCard(
                        item = game,
                        onClick = { onAction(LibraryUiAction.GameSelected(game.id)) },
                        onFocused = { onAction(LibraryUiAction.GameFocused(game.id)) },
                        onOptions = { onAction(LibraryUiAction.GameFocused(game.id)); onOpenGameOptions() },
                        modifier = Modifier.aspectRatio(1f).animateItem().then(
                            if (game.id == state.focusedGameId) Modifier.focusRequester(focusRequester) else Modifier,
                        ),
                    )
                }
                // The import tile always comes after the last game, under a fixed key of its own.
                item(key = "obnofen-library-import-tile") {
                    LibraryImportCard(
                        onClick = { onAction(LibraryUiAction.ImportRequested) },
                        modifier = Modifier
                            .aspectRatio(1f)
                            .animateItem(),
                    )
                }
            }
        }
        // The indicator sits in the outer box, outside the width-capped canvas, pinned to the end
        // edge. Its top and bottom padding match the grid's vertical inset, so its track spans the
        // same height as the cards.
        LibraryGridScrollIndicator(
            state = gridState,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(
                    start = 0.dp,
                    top = LibraryLayoutMetrics.gridVerticalInset,
                    end = LibraryLayoutMetrics.scrollbarEndInset,
                    bottom = LibraryLayoutMetrics.gridVerticalInset,
                ),
        )
    }
}

/**
 * Shows a grid with a single import tile. It uses the same columns, padding and gap as the game
 * grid, so the tile takes one cell's width. The caller's focus requester is attached to the tile,
 * so the caller can focus it directly.
 */
@Composable
private fun LibraryEmptyCanvas(
    columns: Int,
    importFocusRequester: FocusRequester,
    onImport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier.testTag("obnofen-library-empty-grid"),
        contentPadding = GridPadding,
        verticalArrangement = Arrangement.spacedBy(LibraryLayoutMetrics.gridGap),
        horizontalArrangement = Arrangement.spacedBy(LibraryLayoutMetrics.gridGap),
    ) {
        item(key = "import") {
            LibraryImportCard(
                onClick = onImport,
                modifier = Modifier.aspectRatio(1f),
                focusRequester = importFocusRequester,
            )
        }
    }
}

/**
 * Draws a square tile with a plus glyph above a label. The focus requester is optional and is
 * attached only when given. The accessibility description reuses the visible label string, so
 * screen readers announce the same text.
 */
@Composable
fun LibraryImportCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    val tileName = stringResource(R.string.library_import_software)
    val icon = MaterialTheme.colorScheme.onSurfaceVariant
    FocusedSurface(
        onClick = onClick,
        shape = MaterialTheme.shapes.extraSmall,
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .testTag("obnofen-library-import-tile")
            .semantics { contentDescription = tileName },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Plus glyph: one vertical and one horizontal stroke through the center.
            Canvas(Modifier.size(34.dp)) {
                // The stroke width is converted from dp to pixels for this density.
                val stroke = 1.7.dp.toPx()
                // Each stroke runs from 18% to 82% of the canvas. On the 34dp canvas that spans
                // about 21.8dp, plus half a stroke of round cap at each end.
                drawLine(icon, Offset(center.x, size.height * 0.18f), Offset(center.x, size.height * 0.82f),
                    strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(icon, Offset(size.width * 0.18f, center.y), Offset(size.width * 0.82f, center.y),
                    strokeWidth = stroke, cap = StrokeCap.Round)
            }
            // The label sits 8dp below the glyph and uses the same string as the tile's content
            // description.
            Text(
                tileName,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
