/*
 * Draws the uploaded-games page of the game center and drives its handheld focus and key
 * navigation. The page has a navigation rail and a content pane, and the pane shows one of three
 * things: a benefits carousel, a single empty-state tile or a grid of game tiles. The layout keeps
 * one remembered focus target: the rail, a game index or the empty tile. Rail and tile focus
 * callbacks, the preview key handler and a games-list effect all update it, and each move goes
 * through scroll, then one frame, then a focus request. The helper functions at the end turn the
 * discovery status, membership and destination into the primary action, its label, the status
 * message and a tile colour.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameCover
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import dev.obnofen.input.controller.FocusId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Focus id for the empty-state tile. The tile registers under this id, and targetId hands the same
 * id back for EmptyState, so focus requests can find the tile.
 */
private val UploadedEmptyFocusId = FocusId("game-center/cloud/empty-primary")

@Composable
internal fun UploadedGamesLayout(state: GameCenterUiState, onAction: (GameCenterUiAction) -> Unit) {
  // The rail items come from the current state. The initial key is whichever of
  // lastFocusedNavigationKey and the selection resolvedFocusKey picks. It is the fallback whenever
  // a rail key no longer matches any item.
  val navigation = gameCenterNavigationItems(state)
  val selection = state.selectedNavigationKey()
  val initialNavigationKey = navigation.resolvedFocusKey(state.lastFocusedNavigationKey, selection)
  // When a benefits gate exists, the content pane shows only the carousel, no initial focus is
  // requested, and the key handler switches to a short fixed mapping.
  val benefitsGate = state.cloudBenefitsGate() != null
  // Games are listed only for the UPLOADED_GAMES destination. On any other destination,
  // BAIDU_SELF_STORED included, the list is empty, so the pane shows the empty-state tile instead
  // of the grid.
  val games = if (state.selectedDestination == GameCenterDestination.UPLOADED_GAMES) {
    state.uploadedGames?.games ?: emptyList()
  } else {
    emptyList()
  }
  val focus = rememberHandheldFocusCoordinator()
  val grid = rememberLazyGridState()
  val scope = rememberCoroutineScope()
  val layout = rememberCatalogLayoutSpec()

  // State restoration: restore focus to the stored game id if available.
  val storedGameIndex = games.indexOfFirst { it.gameId == state.lastFocusedUploadedGameId }
  // remember has no keys, so this start value is computed once per composition lifetime. Later
  // changes to the stored id or to the list do not reset it. The LaunchedEffect below re-checks
  // game targets against the list.
  var targetIndex by remember {
    mutableStateOf<UploadedFocusTarget>(
      if (storedGameIndex >= 0) UploadedFocusTarget.Game(storedGameIndex)
      else UploadedFocusTarget.Rail(initialNavigationKey),
    )
  }

  // Turns a target into the FocusId its composable registers. A rail key that no longer exists
  // falls back to the initial key. Game targets read games[index], so the caller must pass an
  // index inside the current list.
  fun targetId(value: UploadedFocusTarget): FocusId = when (value) {
    is UploadedFocusTarget.Rail -> GameCenterFocusIds.navigation(navigation.firstOrNull { it.key == value.key }?.key ?: initialNavigationKey)
    is UploadedFocusTarget.Game -> GameCenterFocusIds.uploaded(games[value.index].gameId)
    UploadedFocusTarget.EmptyState -> UploadedEmptyFocusId
  }

  // Records the target first, so tiles and the rail redraw as focused. It then scrolls the grid so
  // a game tile is composed, waits one frame so the tile can be laid out, and only then asks the
  // coordinator for focus.
  fun request(value: UploadedFocusTarget) {
    targetIndex = value
    scope.launch {
      if (value is UploadedFocusTarget.Game) grid.scrollToItem(value.index)
      withFrameNanos {}
      focus.requestFocus(targetId(value))
    }
  }

  if (!benefitsGate) {
    // Uses the same start rule as targetIndex: the stored game if it is still listed, otherwise
    // the rail.
    RequestInitialHandheldFocus(
      focusId = targetId(
        if (storedGameIndex >= 0) UploadedFocusTarget.Game(storedGameIndex)
        else UploadedFocusTarget.Rail(initialNavigationKey),
      ),
      coordinator = focus,
    )
  }
  // Keyed on the list of game ids, so it runs on first composition and again whenever ids are
  // added, removed or reordered. For example, with focus on game 7 and the list shrinking to five
  // games, lastIndex is 4, so focus moves to Game(4). An emptied list sends focus to the empty
  // tile, and a list that fills again moves it from the empty tile to Game(0). A rail target is
  // left alone.
  LaunchedEffect(games.map { it.gameId }) {
    when (val current = targetIndex) {
      is UploadedFocusTarget.Game -> if (games.isEmpty()) request(UploadedFocusTarget.EmptyState)
      else request(UploadedFocusTarget.Game(current.index.coerceAtMost(games.lastIndex)))
      UploadedFocusTarget.EmptyState -> if (games.isNotEmpty()) request(UploadedFocusTarget.Game(0))
      is UploadedFocusTarget.Rail -> Unit
    }
  }

  // Confirms the current target. A rail item sends its own selection action. A game opens by id,
  // and getOrNull skips a stale index. The empty tile sends the primary action only while no load
  // is running, the same as the tile's click.
  fun activate() {
    when (val current = targetIndex) {
      is UploadedFocusTarget.Rail -> navigation.firstOrNull { it.key == current.key }?.let { onAction(it.selectionAction()) }
      is UploadedFocusTarget.Game -> games.getOrNull(current.index)?.let { onAction(GameCenterUiAction.OpenCloudGame(it.gameId)) }
      UploadedFocusTarget.EmptyState -> if (!state.uploadedGamesLoading) onAction(uploadedPrimaryAction(state))
    }
  }

  // The handler is rebuilt when any of these inputs change. It reads and writes targetIndex
  // through lambdas, so it always sees the live target rather than a value captured at build time.
  val handleKey = remember(benefitsGate, navigation, onAction, scope, grid, focus, initialNavigationKey, games, selection, layout.columns, state) {
    uploadedPreviewKeyHandler(benefitsGate, onAction, navigation, selection, games, layout.columns, { targetIndex }, { targetIndex = it }, ::activate, scope, grid, ::targetId, focus, initialNavigationKey, state)
  }

  // The key handler sits on the root as a preview handler, so it sees key events before the
  // focused rail item or tile does.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(SwitchStoreColors.contentBackground)
      .testTag("game-center-uploaded-page")
      .onPreviewKeyEvent(handleKey),
  ) {
    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
      SwitchStoreNavigationRail(
        items = navigation,
        selectedKey = selection,
        focusCoordinator = focus,
        focusedKey = (targetIndex as? UploadedFocusTarget.Rail)?.key,
        onFocused = { targetIndex = UploadedFocusTarget.Rail(it); onAction(GameCenterUiAction.NavigationFocused(it)) },
        onItemSelected = { onAction(it.selectionAction()) },
        modifier = Modifier
          .width(160.dp)
          .fillMaxHeight(),
      )
      // Tile focus records the index and reports the game id. The empty tile only records
      // EmptyState. A return to the rail goes to the selected key, not the last focused one.
      UploadedStoreContent(
        state = state,
        columns = layout.columns,
        games = games,
        grid = grid,
        focus = focus,
        focusedTarget = targetIndex,
        onGameFocused = { index ->
          targetIndex = UploadedFocusTarget.Game(index)
          onAction(GameCenterUiAction.UploadedGameFocused(games[index].gameId))
        },
        onPrimaryFocused = { targetIndex = UploadedFocusTarget.EmptyState },
        onFocusRail = { request(UploadedFocusTarget.Rail(selection)) },
        onAction = onAction,
        modifier = Modifier
          .weight(1f)
          .fillMaxHeight(),
      )
    }
    SwitchStoreActionBar(
      1,
      1,
      games.size,
      false,
      onBack = { onAction(GameCenterUiAction.BackClicked) },
    )
  }
}

@Composable
private fun UploadedStoreContent(
  state: GameCenterUiState,
  columns: Int,
  games: List<UploadedGameCover>,
  grid: LazyGridState,
  focus: HandheldFocusCoordinator,
  focusedTarget: UploadedFocusTarget,
  onGameFocused: (Int) -> Unit,
  onPrimaryFocused: () -> Unit,
  onFocusRail: () -> Unit,
  onAction: (GameCenterUiAction) -> Unit,
  modifier: Modifier = Modifier,
) {
  // A non-null benefits action means the carousel replaces the whole pane. return@Column skips the
  // header, message and grid below.
  val benefitsAction = state.cloudBenefitsAction()
  Column(
    modifier = modifier
      .background(SwitchStoreColors.contentBackground)
      .padding(start = 14.dp, top = 8.dp, end = 14.dp)
      .testTag("game-center-uploaded-content-pane"),
  ) {
    if (benefitsAction != null) {
      CloudBenefitsCarousel(
        copy = localizedCloudBenefitsCopy(
          ctaLabel = when (benefitsAction) {
            GameCenterUiAction.OpenCloudLogin -> stringResource(R.string.game_center_cloud_login)
            GameCenterUiAction.OpenMembership -> stringResource(R.string.game_center_cloud_learn_membership)
            else -> stringResource(R.string.game_center_cloud_refresh)
          },
          destination = state.selectedDestination,
          membershipStatusPending = benefitsAction == GameCenterUiAction.RefreshUploadedGames,
        ),
        onCta = { onAction(benefitsAction) },
        onBack = { onAction(GameCenterUiAction.BackClicked) },
        onReturnToRail = onFocusRail,
        modifier = Modifier.fillMaxSize(),
      )
      return@Column
    }
    // The header says offline for LOCAL_CACHE_ONLY, OFFLINE_CLOUD_CACHE and UNAVAILABLE. A null
    // uploadedGames matches none of them.
    StoreSectionHeader(
      title = if (state.selectedDestination == GameCenterDestination.BAIDU_SELF_STORED) {
        stringResource(R.string.game_center_navigation_baidu_files)
      } else {
        stringResource(R.string.game_center_cloud_title)
      },
      offline = state.uploadedGames?.status == UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY ||
        state.uploadedGames?.status == UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE ||
        state.uploadedGames?.status == UploadedGameDiscoveryStatus.UNAVAILABLE,
    )
    Text(
      text = stringResource(uploadedMessage(state)),
      color = SwitchStoreColors.secondaryText,
      style = MaterialTheme.typography.bodySmall,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier
        .padding(top = 6.dp, bottom = 8.dp)
        .testTag("game-center-uploaded-status"),
    )
    // The expired notice shows only when cached games are still on screen. With no games, the
    // empty tile's message covers the state.
    if (state.uploadedGames?.membershipState == MembershipState.EXPIRED && games.isNotEmpty()) {
      Text(
        text = stringResource(R.string.game_center_cloud_expired),
        color = SwitchStoreColors.accent,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 8.dp),
      )
    }
    if (games.isEmpty()) {
      Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The empty tile's click and the activate path both do nothing while a load is running, so
        // a loading state cannot start the primary action twice.
        SwitchStoreTileFrame(
          isFocused = focusedTarget == UploadedFocusTarget.EmptyState,
          focusCoordinator = focus,
          focusId = UploadedEmptyFocusId,
          testTag = "game-center-uploaded-empty-primary",
          onFocused = onPrimaryFocused,
          onClick = { if (!state.uploadedGamesLoading) onAction(uploadedPrimaryAction(state)) },
          modifier = Modifier
            .fillMaxWidth(0.55f)
            .widthIn(max = 440.dp),
        ) {
          Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
            Text(
              text = stringResource(R.string.game_center_cloud_explanation),
              color = SwitchStoreColors.primaryText,
              style = MaterialTheme.typography.bodyMedium,
            )
            Text(
              text = stringResource(uploadedPrimaryLabel(state)),
              color = SwitchStoreColors.accent,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.labelLarge,
              modifier = Modifier.padding(top = 10.dp),
            )
          }
        }
      }
    } else {
      // Fixed columns from the catalog layout spec. The key handler uses the same columns value,
      // so its row and column arithmetic matches what is drawn.
      LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = grid,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.weight(1f).testTag("game-center-uploaded-grid"),
      ) {
        // Items are keyed by the game id value. Grid state stays with the same game when the list
        // reorders. Focus is still matched by index through focusedTarget.
        itemsIndexed(games, key = { _, game -> game.gameId.value }) { index, game ->
          val identity = game.title.ifBlank { game.gameId.value }
          SwitchStoreTileFrame(
            isFocused = focusedTarget == UploadedFocusTarget.Game(index),
            focusCoordinator = focus,
            focusId = GameCenterFocusIds.uploaded(game.gameId),
            testTag = "game-center-uploaded-${game.gameId}",
            onFocused = { onGameFocused(index) },
            onClick = { onAction(GameCenterUiAction.OpenCloudGame(game.gameId)) },
          ) {
            // The cover is a flat colour picked from the identity string. The monogram is its
            // first two characters after trimming, upper-cased, and a shorter identity gives fewer
            // letters.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 10f).background(uploadedFallbackColor(identity))) {
              Text(
                text = identity.trim().take(2).uppercase(),
                color = SwitchStoreColors.primaryText,
                fontWeight = FontWeight.Black,
                modifier = Modifier.align(Alignment.Center),
              )
              Text(
                text = stringResource(R.string.game_center_cloud_badge),
                color = Color.Black,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                  .align(Alignment.TopEnd)
                  .padding(5.dp)
                  .background(Color(0xFFFFC44D), RoundedCornerShape(99.dp))
                  .padding(horizontal = 6.dp, vertical = 2.dp)
                  .testTag("game-center-uploaded-badge"),
              )
            }
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SwitchStoreDimens.tileInfoHPadding, vertical = SwitchStoreDimens.tileInfoVPadding)
                .testTag("game-center-uploaded-info"),
              verticalArrangement = Arrangement.spacedBy(SwitchStoreDimens.tileInfoVPadding),
            ) {
              Text(
                text = identity,
                color = SwitchStoreColors.primaryText,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.testTag("game-center-uploaded-name-${game.gameId}"),
                overflow = TextOverflow.Ellipsis,
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Chooses the action for the empty tile and for activating EmptyState. The Baidu self-stored
 * shortcut wins only with ACTIVE membership and a non-null account scope. After that the rules run
 * in order: signed out goes to login; membership required with no games goes to membership; any
 * other non-null status except UNAVAILABLE and LOCAL_CACHE_ONLY opens the cloud game screen with
 * no id; everything else, including null uploadedGames, refreshes.
 */
fun uploadedPrimaryAction(state: GameCenterUiState): GameCenterUiAction {
  if (state.selectedDestination == GameCenterDestination.BAIDU_SELF_STORED &&
    state.uploadedGames?.membershipState == MembershipState.ACTIVE &&
    state.uploadedGames.accountScope != null
  ) {
    return GameCenterUiAction.BaiduSelfStoredSelected
  }
  return when {
    state.uploadedGames?.status == UploadedGameDiscoveryStatus.SIGNED_OUT -> GameCenterUiAction.OpenCloudLogin
    // MEMBERSHIP_REQUIRED with games still listed falls through to the next rule and opens the
    // cloud screen rather than the membership offer.
    state.uploadedGames?.status == UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED && state.uploadedGames.games.isEmpty() ->
      GameCenterUiAction.OpenMembership
    state.uploadedGames?.status != UploadedGameDiscoveryStatus.UNAVAILABLE &&
      state.uploadedGames?.status != UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY &&
      state.uploadedGames != null -> GameCenterUiAction.OpenCloudGame()
    else -> GameCenterUiAction.RefreshUploadedGames
  }
}

/**
 * Labels follow uploadedPrimaryAction, so the text and the click stay in step. The else branch
 * covers OpenCloudGame and the Baidu shortcut. A confirmed cloud list with no games asks for a
 * first upload, and anything else reads as open.
 */
fun uploadedPrimaryLabel(state: GameCenterUiState): Int = when (uploadedPrimaryAction(state)) {
  GameCenterUiAction.OpenCloudLogin -> R.string.game_center_cloud_login
  GameCenterUiAction.OpenMembership -> R.string.game_center_cloud_learn_membership
  GameCenterUiAction.RefreshUploadedGames -> R.string.game_center_cloud_refresh
  else -> if (state.uploadedGames?.status == UploadedGameDiscoveryStatus.CLOUD_CONFIRMED && state.uploadedGames.games.isEmpty()) {
    R.string.game_center_cloud_upload_first
  } else {
    R.string.game_center_cloud_open
  }
}
/**
 * Loading wins only while no games are listed. A reload with cached games shows the status message
 * instead. The inner when covers null and each status, and CLOUD_CONFIRMED and LOCAL_CACHE_ONLY
 * also depend on whether the list is empty.
 */
fun uploadedMessage(state: GameCenterUiState): Int = when {
  state.uploadedGamesLoading && state.uploadedGames?.games.isNullOrEmpty() -> R.string.game_center_cloud_loading
  else -> when (state.uploadedGames?.status) {
    null, UploadedGameDiscoveryStatus.UNAVAILABLE -> R.string.game_center_cloud_unavailable
    UploadedGameDiscoveryStatus.SIGNED_OUT -> R.string.game_center_cloud_signed_out
    UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED -> R.string.game_center_cloud_membership_required
    UploadedGameDiscoveryStatus.CONNECT_BAIDU -> R.string.game_center_cloud_connect
    UploadedGameDiscoveryStatus.CLOUD_CONFIRMED -> if (state.uploadedGames.games.isEmpty()) R.string.game_center_cloud_empty else R.string.game_center_cloud_synced
    UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY -> if (state.uploadedGames.games.isEmpty()) R.string.game_center_cloud_unknown else R.string.game_center_cloud_cached
    UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE -> R.string.game_center_cloud_offline
  }
}
/**
 * Picks a stable colour per identity. Masking with 0x7fffffff clears the sign bit, so the
 * remainder is never negative. For example, a hash of -3 becomes 2147483645, and 2147483645 % 5 is
 * 0, the first palette entry.
 */
private fun uploadedFallbackColor(input: String): Color {
  val palette = listOf(0xFF354A65, 0xFF31545D, 0xFF514064, 0xFF5B4738, 0xFF3D5260)
  return Color(palette[(input.hashCode() and 0x7fffffff) % palette.size])
}
/**
 * Returns the root's preview handler. A true result consumes the event, so neither the focused
 * tile nor the rail sees it.
 */
private fun uploadedPreviewKeyHandler(benefitsGate: Boolean, onAction: (GameCenterUiAction) -> Unit, navigation: List<StoreNavigationItem>, selection: String, games: List<UploadedGameCover>, columns: Int, current: () -> UploadedFocusTarget, setCurrent: (UploadedFocusTarget) -> Unit, activate: () -> Unit, scope: CoroutineScope, grid: LazyGridState, targetId: (UploadedFocusTarget) -> FocusId, focus: HandheldFocusCoordinator, initialNavigationKey: String, state: GameCenterUiState): (KeyEvent) -> Boolean = preview@{ event: KeyEvent ->
  if (benefitsGate) {
    val action = when (event.type) {
      KeyEventType.KeyUp -> null
      else -> when (event.key) {
        Key.Back, Key.Escape, Key.Home, Key.MoveHome -> GameCenterUiAction.BackClicked
        Key.Menu -> GameCenterUiAction.OpenSettings
        Key.Enter, Key.NumPadEnter, Key.ButtonA, Key.ButtonStart -> state.cloudBenefitsAction()
        else -> null
      }
    }
    return@preview action?.let { onAction(it); true } == true
  }
  // Handheld activation events go to consumeImmediateHandheldActivation, with commit mapped to
  // back, activate to the current target and menu to settings. Its result becomes the handler's
  // result, and the direction logic is skipped.
  val activation = handheldActivationFromKey(event)
  if (activation != null) {
    consumeImmediateHandheldActivation(
      event = activation,
      onCommit = { onAction(GameCenterUiAction.BackClicked) },
      onActivate = activate,
      onMenu = { onAction(GameCenterUiAction.OpenSettings) },
    )
  } else {
    // Ceiling division gives the number of grid rows. With 7 games in 3 columns, (7 + 2) / 3 = 3
    // rows, and the last row holds only game 6.
    val rows = (games.size + columns - 1) / columns
    var target = current()
    // Repeats the request sequence: set the target, scroll to a game tile, wait a frame, then
    // request focus.
    fun move(next: UploadedFocusTarget) {
      target = next
      setCurrent(next)
      scope.launch {
        if (next is UploadedFocusTarget.Game) grid.scrollToItem(next.index)
        withFrameNanos {}
        focus.requestFocus(targetId(next))
      }
    }
    val gameTarget = target as? UploadedFocusTarget.Game
    val idx = gameTarget?.index
    // Key-ups are never consumed. On key-down every key returns true, unmapped ones included, so
    // this handler consumes all key-down events in this branch.
    when (event.type) {
      KeyEventType.KeyUp -> false
      else -> when (event.key) {
        Key.Back, Key.Escape, Key.Home, Key.MoveHome -> { onAction(GameCenterUiAction.BackClicked); true }
        Key.Enter, Key.NumPadEnter, Key.ButtonA -> { activate(); true }
        Key.Menu, Key.ButtonStart -> { onAction(GameCenterUiAction.OpenSettings); true }
        Key.ButtonB -> { onAction(GameCenterUiAction.BackClicked); true }
        Key.ButtonL2 -> { onAction(GameCenterUiAction.FocusPrevious); true }
        Key.ButtonR2 -> { onAction(GameCenterUiAction.FocusNext); true }
        // A tile in the leftmost column jumps to the rail's selected item, not the last focused
        // rail item. The empty tile does the same. Left from the rail is consumed without moving.
        Key.DirectionLeft -> when {
          // idx % columns is the column. With 3 columns, index 4 is column 1 and moves to 3. Index
          // 3 is column 0, so the next case sends focus to the rail.
          idx != null && idx % columns > 0 -> {
            move(UploadedFocusTarget.Game(idx - 1))
            true
          }
          idx != null -> {
            val key = navigation.firstOrNull { it.key == selection }?.key ?: initialNavigationKey
            move(UploadedFocusTarget.Rail(key))
            true
          }
          target is UploadedFocusTarget.Rail -> true
          target == UploadedFocusTarget.EmptyState -> {
            move(UploadedFocusTarget.Rail(navigation.firstOrNull { it.key == selection }?.key ?: initialNavigationKey))
            true
          }
          else -> true
        }
        // Tab behaves exactly like right: from the rail it enters the first game or the empty
        // tile, and in the grid it moves one column right.
        Key.Tab -> when {
          target is UploadedFocusTarget.Rail -> {
            move(if (games.isEmpty()) UploadedFocusTarget.EmptyState else UploadedFocusTarget.Game(0))
            true
          }
          // Stops at the last column and at the last game. With 3 columns and 7 games, index 2
          // ends its row, and index 6 is the lastIndex and does not move.
          idx != null && idx % columns < columns - 1 && idx < games.lastIndex -> {
            move(UploadedFocusTarget.Game(idx + 1))
            true
          }
          else -> true
        }
        Key.DirectionRight -> when {
          target is UploadedFocusTarget.Rail -> {
            move(if (games.isEmpty()) UploadedFocusTarget.EmptyState else UploadedFocusTarget.Game(0))
            true
          }
          idx != null && idx % columns < columns - 1 && idx < games.lastIndex -> {
            move(UploadedFocusTarget.Game(idx + 1))
            true
          }
          else -> true
        }
        // On the rail, up and down report a neighbour of the selected item through
        // NavigationFocused and do not call move. For example, index 0 of 4 items wraps to (0 - 1
        // + 4) % 4 = 3.
        Key.DirectionUp -> when {
          target is UploadedFocusTarget.Rail -> {
            val index = navigation.indexOfFirst { it.key == selection }.coerceAtLeast(0)
            onAction(GameCenterUiAction.NavigationFocused(navigation[(index - 1 + navigation.size) % navigation.size].key))
            true
          }
          // idx / columns is the row, so the top row stays put and any other row moves up one full
          // row.
          idx != null && idx / columns > 0 -> {
            move(UploadedFocusTarget.Game(idx - columns))
            true
          }
          else -> true
        }
        // Down wraps the other way. With 4 items, index 3 goes to (3 + 1) % 4 = 0.
        Key.DirectionDown -> when {
          target is UploadedFocusTarget.Rail -> {
            val index = navigation.indexOfFirst { it.key == selection }.coerceAtLeast(0)
            onAction(GameCenterUiAction.NavigationFocused(navigation[(index + 1) % navigation.size].key))
            true
          }
          // Moves down only when a lower row exists and holds a tile directly below. With 3
          // columns and 7 games, index 3 goes to 6, but index 4 stays because 4 + 3 = 7 is not
          // below 7.
          gameTarget != null && idx != null && idx / columns < rows - 1 && idx + columns < games.size -> {
            move(UploadedFocusTarget.Game(idx + columns))
            true
          }
          else -> true
        }
        else -> true
      }
    }
  }
}
