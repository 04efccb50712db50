/*
 * Renders a grid of local game covers, four per row, under a header with a back button, and routes
 * arrow keys itself rather than leaving them to default focus search. Each arrow press becomes a
 * FocusDirection, which moveLocalArchivePickerFocus turns into a target. That target goes either
 * to the back button's FocusId or to requestCandidateFocus, which scrolls the grid and then
 * focuses the cover by its game-derived FocusId. A remembered focusedIndex, set both when a cover
 * reports focus and when a move is requested, is the state each next move starts from. Choices
 * leave only through onAction, and the caller's requestingGameId disables every cover while it is
 * set.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusDirection
import dev.obnofen.input.controller.FocusId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Used by the back button's focus target, by the grid's UP and LEFT escape and by
 * localArchivePickerInitialFocus, so all three must keep using this one ID.
 */
val LOCAL_ARCHIVE_PICKER_BACK_FOCUS = FocusId("backup-local-upload-back")

/**
 * Candidates are shown in list order, and their game IDs must be unique because they serve as lazy
 * grid item keys, which Compose requires to be distinct. A non-null issue is shown as an error
 * line above the grid.
 */
@Composable
fun LocalGameArchivePicker(
    candidates: List<LocalGameArchiveCandidateUi>,
    requestingGameId: GameId?,
    issue: BackupIssue?,
    focus: HandheldFocusCoordinator,
    onAction: (BackupUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val gameIds = candidates.map { it.gameId }
    // Keying on the ID list resets the remembered index to 0 whenever the set or order of
    // candidates changes, so an index from an older list is not reused; an unchanged list keeps it
    // across recompositions because List equality compares contents.
    val focusedIndex = remember(gameIds) { mutableIntStateOf(0) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .testTag("backup-local-upload-picker"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("选择本机游戏", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "选择封面后确认保留本机，或在安全检查通过时移到云盘。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            HandheldButton(
                text = "返回资料库",
                onClick = {
                    onAction(BackupUiAction.CloseGameArchiveUploadPicker)
                },
                modifier = Modifier
                    .testTag("backup-local-upload-back")
                    .handheldFocusTarget(
                        focusId = LOCAL_ARCHIVE_PICKER_BACK_FOCUS,
                        coordinator = focus,
                    )
                    .onPreviewKeyEvent { event ->
                        // Moving down from the back button enters the grid.
                        val direction = localPickerDirection(event) ?: return@onPreviewKeyEvent false
                        // Other arrows are left unconsumed for the focus coordinator, and with no
                        // covers there is nothing below to enter.
                        if (direction != FocusDirection.DOWN || candidates.isEmpty()) {
                            return@onPreviewKeyEvent false
                        }
                        // Both KeyDown and KeyUp for DOWN are consumed, but only KeyDown moves, so
                        // one press moves once. The cover whose request is in flight wins over the
                        // last focused one; indexOfFirst gives -1 when requestingGameId is null or
                        // absent, which falls back to focusedIndex.
                        if (event.type == KeyEventType.KeyDown) {
                            val requestedIndex = candidates.indexOfFirst { it.gameId == requestingGameId }
                            requestCandidateFocus(
                                candidates = candidates,
                                scope = scope,
                                focusedIndex = focusedIndex,
                                gridState = gridState,
                                focus = focus,
                                index = if (requestedIndex >= 0) requestedIndex else focusedIndex.intValue,
                            )
                        }
                        true
                    },
                primary = false,
            )
        }
        issue?.let {
            Text(
                text = it.label(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("backup-local-upload-error"),
            )
        }
        // With no candidates the grid and its key handler are not composed, leaving the back
        // button as the picker's only target.
        if (candidates.isEmpty()) {
            FocusableBackupPanel {
                Text("本机没有可创建云同步任务的游戏。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                state = gridState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("backup-local-upload-grid")
                    .onPreviewKeyEvent { event ->
                        val direction = localPickerDirection(event)
                            ?: return@onPreviewKeyEvent false
                        // Every arrow event is consumed, so the grid's built-in focus search never
                        // runs and movement comes only from moveLocalArchivePickerFocus. A move to
                        // Back leaves focusedIndex unchanged, so pressing down from the back
                        // button returns to the same cover unless a request is in flight.
                        if (event.type == KeyEventType.KeyDown) {
                            when (
                                val target = moveLocalArchivePickerFocus(
                                    currentIndex = focusedIndex.value,
                                    direction = direction,
                                    gameCount = candidates.size,
                                )
                            ) {
                                LocalArchivePickerFocusTarget.Back -> focus.requestFocus(LOCAL_ARCHIVE_PICKER_BACK_FOCUS)
                                is LocalArchivePickerFocusTarget.Game -> requestCandidateFocus(
                                    candidates = candidates,
                                    scope = scope,
                                    focusedIndex = focusedIndex,
                                    gridState = gridState,
                                    focus = focus,
                                    index = target.index,
                                )
                            }
                        }
                        true
                    },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // busy disables all covers while any request is pending, while only the cover
                // matching requestingGameId shows the badge. onFocused keeps focusedIndex in step
                // when a cover gains focus by any path other than requestCandidateFocus.
                itemsIndexed(candidates, key = { _, game -> game.gameId.value }) { index, game ->
                    LocalArchiveCandidateCover(
                        game = game,
                        busy = requestingGameId != null,
                        selected = requestingGameId == game.gameId,
                        focus = focus,
                        onFocused = { focusedIndex.intValue = index },
                        onClick = {
                            onAction(BackupUiAction.SelectLocalGameForUpload(game.gameId))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one tile: a gradient backdrop from cloudCoverBrush, the cover image or its fallback of the
 * title's first two characters, an optional in-progress badge in the top-end corner, and a
 * one-line title. It registers under the FocusId from localArchiveCandidateFocus, which is the ID
 * requestCandidateFocus asks for.
 */
@Composable
private fun LocalArchiveCandidateCover(
    game: LocalGameArchiveCandidateUi,
    busy: Boolean,
    selected: Boolean,
    focus: HandheldFocusCoordinator,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    FocusedSurface(
        onClick = onClick,
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("backup-local-upload-${game.gameId.value}")
            .handheldFocusTarget(
                focusId = localArchiveCandidateFocus(game.gameId.value),
                coordinator = focus,
            ) { onFocused() },
        enabled = !busy,
        onFocused = onFocused,
        shape = RoundedCornerShape(2.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .background(cloudCoverBrush(game.gameId.value)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncGameImage(
                    model = game.coverUrl,
                    contentDescription = game.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    fallback = {
                        Text(game.title.take(2), color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                    },
                )
                if (selected) {
                    Text(
                        "正在创建任务",
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            Text(
                game.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * Grid navigation over indices laid out row by row, with no Compose state involved. It returns
 * Back when a move leaves the top row or the left edge. Otherwise it returns a Game index, which
 * stays put when the move would pass the right edge or the last item. With 10 games and 4 columns:
 * from 5, RIGHT gives 6, UP gives 1 and DOWN gives 9. From 9, RIGHT stays 9 because 10 is past the
 * end. From 7, DOWN stays 7, and from 4, LEFT gives Back.
 */
internal fun moveLocalArchivePickerFocus(
    currentIndex: Int,
    direction: FocusDirection,
    gameCount: Int,
    columns: Int = 4,
): LocalArchivePickerFocusTarget {
    // With no covers the back button is the only target, whatever the direction.
    if (gameCount <= 0) return LocalArchivePickerFocusTarget.Back
    // Clamping covers a zero or negative column count and an index left over from a longer list;
    // index 15 with 10 games is treated as 9.
    val safeColumns = columns.coerceAtLeast(1)
    val current = currentIndex.coerceIn(0, gameCount - 1)
    return when (direction) {
        FocusDirection.LEFT -> {
            if (current % safeColumns == 0) LocalArchivePickerFocusTarget.Back
            else LocalArchivePickerFocusTarget.Game(current - 1)
        }

        FocusDirection.RIGHT -> LocalArchivePickerFocusTarget.Game(
            (current + 1).takeIf { current % safeColumns < safeColumns - 1 && it < gameCount }
                ?: current,
        )

        FocusDirection.UP -> {
            if (current < safeColumns) LocalArchivePickerFocusTarget.Back
            else LocalArchivePickerFocusTarget.Game(current - safeColumns)
        }

        FocusDirection.DOWN -> LocalArchivePickerFocusTarget.Game(
            (current + safeColumns).takeIf { it < gameCount } ?: current,
        )
    }
}

/**
 * Only the four D-pad keys map; any other key gives null, so callers leave that event unconsumed.
 * Event type is not checked, so KeyUp maps as well and callers filter for KeyDown.
 */
private fun localPickerDirection(event: KeyEvent): FocusDirection? = when (event.key) {
    Key.DirectionUp -> FocusDirection.UP
    Key.DirectionDown -> FocusDirection.DOWN
    Key.DirectionLeft -> FocusDirection.LEFT
    Key.DirectionRight -> FocusDirection.RIGHT
    else -> null
}

/**
 * The cover registers under this ID and requestCandidateFocus requests the same one, so both sides
 * must build it from the same game ID value.
 */
fun localArchiveCandidateFocus(gameId: String): FocusId = FocusId("backup-local-upload-$gameId")

/**
 * Chooses where focus lands when the picker opens: the back button when busy or when there are no
 * candidates, otherwise the first candidate's cover.
 */
internal fun localArchivePickerInitialFocus(
    candidates: List<LocalGameArchiveCandidateUi>,
    busy: Boolean,
): FocusId = if (busy || candidates.isEmpty()) LOCAL_ARCHIVE_PICKER_BACK_FOCUS else localArchiveCandidateFocus(candidates.first().gameId.value)

/**
 * Indices out of range, including -1, are ignored. focusedIndex is set at once, before the scroll
 * completes, so a second press arriving before focus moves already starts from the new cover.
 */
private fun requestCandidateFocus(
    candidates: List<LocalGameArchiveCandidateUi>,
    scope: CoroutineScope,
    focusedIndex: MutableIntState,
    gridState: LazyGridState,
    focus: HandheldFocusCoordinator,
    index: Int,
) {
    val target = candidates.getOrNull(index) ?: return
    focusedIndex.intValue = index
    // The scope comes from rememberCoroutineScope, so the scroll and focus request are cancelled
    // if the picker leaves composition.
    scope.launch {
        gridState.scrollToItem(index)
        // Wait a frame so the scrolled item is composed before focusing it.
        withFrameNanos { }
        focus.requestFocus(localArchiveCandidateFocus(target.gameId.value))
    }
}

/** Where an arrow press in the upload picker sends focus: the back button or a cover by index. */
internal sealed interface LocalArchivePickerFocusTarget {
    data object Back : LocalArchivePickerFocusTarget
    /**
     * index is a position in candidates; requestCandidateFocus drops it if the list no longer has
     * that position.
     */
    data class Game(val index: Int) : LocalArchivePickerFocusTarget
}

/** A stable two-colour backdrop per game, shown behind a cover that is missing or still loading. */
internal fun cloudCoverBrush(gameId: String): Brush {
    // hashCode can be negative, so the remainder is shifted back into 0 to 359: a hash of -725
    // gives -5, then 355. The second colour sits 40 degrees further round with wrap-around, here
    // 35, and is darker.
    val hue = ((gameId.hashCode() % 360) + 360) % 360
    return Brush.linearGradient(
        listOf(Color.hsv(hue.toFloat(), 0.55f, 0.35f), Color.hsv(((hue + 40) % 360).toFloat(), 0.6f, 0.2f)),
    )
}
