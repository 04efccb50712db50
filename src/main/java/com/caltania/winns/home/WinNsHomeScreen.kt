/*
 * Turns the runtime's list of targets into the home screen's game list and turns home-screen
 * actions back into WinNsHomeUiAction events for the caller. WinNsHomeScreen filters out
 * uninstaller entries and picks one target per game id. toAlignedHomeState then sorts those games,
 * places the synthetic "我的电脑" entry and resolves which entry has focus. The resulting HomeUiState
 * goes to HomeScreen. Each action HomeScreen sends back is mapped to a target id, falling back
 * from the chosen target to a preferred id and then to a synthesized shortcut id. Exit is routed
 * through a local confirmation dialog.
 */
package com.caltania.winns.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.domain.AppearancePreference
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.home.HomeGameUi
import dev.obnofen.feature.home.HomeScreen
import dev.obnofen.feature.home.HomeUiAction
import dev.obnofen.feature.home.HomeUiState

/**
 * WinNS 首页：把运行时检测到的目标排序后交给 feature:home 的 HomeScreen 渲染，
 * 并把首页操作转成 WinNsHomeUiAction。
 */
@Composable
fun WinNsHomeScreen(
    state: WinNsHomeUiState,
    preferences: ProductPreferences,
    controllerCount: Int,
    librarySnapshot: GameLibrarySnapshot = GameLibrarySnapshot.Loading,
    preferredTargetId: (GameId) -> String? = { null },
    gameIdForTarget: (String) -> GameId? = { null },
    coverUrlForGame: (GameId) -> String? = { null },
    lastPlayedForGame: (GameId) -> Long? = { null },
    onAction: (WinNsHomeUiAction) -> Unit,
) {
    // 只保留游戏目标，过滤掉卸载类快捷方式。
    val gameTargets = remember(state.targets) {
        // Keywords are checked against the lowercased title and file id, so matching ignores case;
        // for example, "Uninstall Game" is dropped.
        val blockedKeywords = listOf("uninstall", "unins", "卸载")
        state.targets.filter { it.kind == RuntimeTargetKind.GAME }.filter { target ->
            val lowerTitle = target.title.lowercase()
            // Only the part after the last ':' is checked: "shortcut:unins000.desktop" yields
            // "unins000.desktop", which matches "unins". An id without a colon is checked whole.
            val lowerFileId = target.id.substringAfterLast(':').lowercase()
            blockedKeywords.none { keyword ->
                lowerTitle.contains(keyword) || lowerFileId.contains(keyword)
            }
        }
    }

    // 按 gameId 分组，每组选一个目标：先取偏好目标，再取启动器优先的目标，最后取第一个。
    val targetsByGameId = remember(state.targets, librarySnapshot) {
        // Targets whose mapped or derived game id is equal collapse into one entry. The map is
        // rebuilt only when the target list or the library snapshot changes.
        gameTargets.groupBy { target ->
            GameId(gameIdForTarget(target.id)?.value ?: target.toGameId())
        }.mapValues { (gameId, targets) ->
            val preferredTargetId = preferredTargetId(gameId)
            // groupBy never produces an empty group. For titles "Game", "SKSE Loader" and "Game
            // Config", the scores are 0, 100 and -50, so "SKSE Loader" wins; on a tie, maxByOrNull
            // keeps the earliest target.
            targets.firstOrNull { it.id == preferredTargetId }
                // SKSE/F4SE/NVSE 启动器优先，配置/安装程序靠后。
                ?: targets.maxByOrNull { target ->
                    val lower = target.title.lowercase()
                    when {
                        lower.contains("skse") || lower.contains("f4se") || lower.contains("nvse") -> 100
                        lower.contains("配置") || lower.contains("config") || lower.contains("setup") -> -50
                        else -> 0
                    }
                }
                ?: targets.first()
        }
    }

    // Counts DESKTOP targets in the unfiltered list, since gameTargets keeps only GAME targets.
    val desktopContainerCount = remember(state.targets) {
        state.targets.count { it.kind == RuntimeTargetKind.DESKTOP }
    }
    // The lambdas are part of the key, so passing a new lambda instance also rebuilds the aligned
    // state.
    val aligned = remember(
        state.targets, state.focusedTargetId, state.loading, state.error, state.runtimeReady, controllerCount,
        targetsByGameId, desktopContainerCount, coverUrlForGame, lastPlayedForGame,
    ) {
        state.toAlignedHomeState(controllerCount, targetsByGameId, desktopContainerCount, coverUrlForGame, lastPlayedForGame)
    }
    var showLeaveConfirmation by remember { mutableStateOf(false) }
    // A background luminance below 0.4 is treated as a dark theme and selects the dark home
    // background.
    val isHome = MaterialTheme.colorScheme.background.luminance() < 0.4f
    val homeBackground = if (isHome) preferences.darkHomeBackground else preferences.lightHomeBackground
    val highContrast = preferences.appearance == AppearancePreference.HIGH_CONTRAST
    // System back is consumed and does nothing, so back never leaves this screen; leaving happens
    // only through the confirmation dialog.
    BackHandler(enabled = true) { }
    if (showLeaveConfirmation) {
        // The requester is remembered only while the dialog is shown, so a fresh one is created
        // each time the dialog opens.
        val cancelFocusRequester = remember { FocusRequester() }
        HandheldDialogFrame(
            title = "返回 Android 桌面？",
            onDismissRequest = { showLeaveConfirmation = false },
            actions = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel holds the requester that is passed to RequestHandheldDialogFocus,
                    // which aims initial focus at the choice that does not leave.
                    HandheldButton(
                        text = "取消",
                        onClick = { showLeaveConfirmation = false },
                        modifier = Modifier.focusRequester(cancelFocusRequester),
                        primary = false,
                    )
                    // This is the only path that sends ExitRequested upward; HomeScreen's own exit
                    // action merely opens this dialog.
                    HandheldButton(
                        text = "返回桌面",
                        onClick = {
                            showLeaveConfirmation = false
                            onAction(WinNsHomeUiAction.ExitRequested)
                        },
                    )
                }
                RequestHandheldDialogFocus(cancelFocusRequester)
            },
            content = ComposableSingletonsWinNsHomeScreen.backgroundNotice,
        )
    }
    HomeScreen(
        state = aligned,
        showActionHints = preferences.showActionHints,
        confirmButton = preferences.confirmButton,
        backgroundImage = homeBackground,
        highContrast = highContrast,
        onAction = { action ->
            when (action) {
                is HomeUiAction.GameFocused -> {
                    // My PC is not in targetsByGameId, so its focus is reported with the literal
                    // id "system.my_pc", which toAlignedHomeState maps back to MyPcId.
                    if (action.id == MyPcId) {
                        onAction(WinNsHomeUiAction.TargetFocused("system.my_pc"))
                        return@HomeScreen
                    }
                    val target = targetsByGameId[action.id]
                    if (target != null) {
                        onAction(WinNsHomeUiAction.TargetFocused(target.id))
                    }
                }
                is HomeUiAction.GameSelected -> {
                    // The create-default branch requires a ready runtime and no targets of any
                    // kind, desktop ones included.
                    if (action.id == MyPcId) {
                        // With no PC yet, My PC creates the first one.
                        onAction(
                            if (state.runtimeReady && state.targets.isEmpty()) WinNsHomeUiAction.CreateDefaultTargetRequested
                            else WinNsHomeUiAction.MyPcRequested,
                        )
                        return@HomeScreen
                    }
                    // The secondary lookup matches on the derived game id or on any target id that
                    // contains the game id, covering entries keyed by a mapped id.
                    val target = targetsByGameId[action.id]
                        ?: gameTargets.firstOrNull { it.toGameId() == action.id.value || it.id.contains(action.id.value) }
                    if (target != null) {
                        onAction(WinNsHomeUiAction.TargetSelected(target.id))
                    } else {
                        // 找不到目标时退回偏好目标，或按 gameId 拼出快捷方式目标。
                        val fallbackTargetId = preferredTargetId(action.id)
                            ?: "shortcut:${action.id.value}.desktop"
                        // With no target and no preferred id, game id "abc" becomes
                        // "shortcut:abc.desktop".
                        onAction(WinNsHomeUiAction.TargetSelected(fallbackTargetId))
                    }
                }
                is HomeUiAction.GameOptionsRequested -> {
                    if (action.id == MyPcId) {
                        onAction(WinNsHomeUiAction.MyPcRequested)
                        return@HomeScreen
                    }
                    val target = targetsByGameId[action.id]
                        ?: gameTargets.firstOrNull { it.toGameId() == action.id.value || it.id.contains(action.id.value) }
                    // Same lookup chain as selection. The reported gameId prefers the found
                    // target's mapped or derived id and otherwise uses the action's id.
                    val targetId = target?.id
                        ?: preferredTargetId(action.id)
                        ?: "shortcut:${action.id.value}.desktop"
                    onAction(
                        WinNsHomeUiAction.TargetOptionsRequested(
                            id = targetId,
                            gameId = target?.let { gameIdForTarget(it.id)?.value ?: it.toGameId() } ?: action.id.value,
                        ),
                    )
                }
                HomeUiAction.ExitRequested -> { showLeaveConfirmation = true }
                HomeUiAction.AllGamesRequested -> onAction(WinNsHomeUiAction.LibraryRequested)
                HomeUiAction.SettingsRequested -> onAction(WinNsHomeUiAction.SettingsRequested)
                HomeUiAction.AccountRequested -> onAction(WinNsHomeUiAction.AccountRequested)
                HomeUiAction.GameCenterRequested -> onAction(WinNsHomeUiAction.GameCenterRequested)
                HomeUiAction.CloudLibraryRequested -> onAction(WinNsHomeUiAction.CloudLibraryRequested)
                HomeUiAction.ImportRequested -> onAction(WinNsHomeUiAction.ImportRequested)
                HomeUiAction.ControllersRequested -> onAction(WinNsHomeUiAction.ControllersRequested)
                HomeUiAction.CapturesRequested -> onAction(WinNsHomeUiAction.CapturesRequested)
            }
        },
    )
}

// ---- mapping ----

private val MyPcId = GameId("system.my_pc")

/**
 * 把运行时 targets 转成 feature:home 的 HomeUiState：每个 gameId 一条游戏，
 * 「我的电脑」排在已玩游戏之后；没有游玩记录时排在第 12 位。
 */
fun WinNsHomeUiState.toAlignedHomeState(
    controllerCount: Int,
    targetsByGameId: Map<GameId, RuntimeTarget>,
    desktopContainerCount: Int,
    coverUrlForGame: (GameId) -> String?,
    lastPlayedForGame: (GameId) -> Long?,
): HomeUiState {
    // The profile text reflects the desktop count: 2 desktop targets give "共 2 台电脑", and 0 gives
    // the generic label.
    val myPc = HomeGameUi(
        id = MyPcId, title = "我的电脑", compatibility = "Windows 电脑环境",
        profile = if (desktopContainerCount > 0) "共 $desktopContainerCount 台电脑" else "电脑与桌面管理",
        lastPlayedLabel = "管理与运行", coverUrl = "system://my_pc",
    )
    // Used only for sorting. A recorded play time wins; otherwise a positive target modification
    // time is used; otherwise 0, which sorts last.
    fun lastPlayedOf(game: HomeGameUi): Long = lastPlayedForGame(game.id)
        ?: targetsByGameId[game.id]?.modifiedAtEpochMillis?.takeIf { it > 0L }
        ?: 0L
    // 按最近游玩时间倒序（无记录时用目标修改时间），再按标题排序。
    val actualGames = targetsByGameId.map { (gameId, target) ->
        val liveCover = coverUrlForGame(gameId)?.takeIf { it.isNotBlank() }
        // A blank live cover is treated as missing, so toHomeGame falls back to the target's own
        // coverUrl.
        target.toHomeGame(gameId, coverUrl = liveCover)
    }.sortedWith(
        compareByDescending<HomeGameUi> { lastPlayedOf(it) }.thenBy { it.title },
    )
    // History counts only recorded play times, not modification times, so games sorted by
    // modification time alone still take the no-history branch.
    val hasPlayHistory = actualGames.any { game -> (lastPlayedForGame(game.id) ?: 0L) > 0L }
    val mergedGames = when {
        hasPlayHistory -> {
            // The filters keep the sorted order, so recently played games stay first and My PC
            // sits right after the last played one.
            val playedGames = actualGames.filter { game -> (lastPlayedForGame(game.id) ?: 0L) > 0L }
            val unplayedGames = actualGames.filter { game -> (lastPlayedForGame(game.id) ?: 0L) <= 0L }
            playedGames + myPc + unplayedGames
        }
        // Without history, My PC is the 12th entry: 15 games give 11 games, My PC, then 4 games.
        // With 5 games, My PC comes last.
        actualGames.isNotEmpty() -> actualGames.take(11) + myPc + actualGames.drop(11)
        else -> listOf(myPc)
    }
    // 把 focusedTargetId 映射回 gameId
    val focusedGameId: GameId? = when (focusedTargetId) {
        "system.my_pc" -> MyPcId
        else -> focusedTargetId?.let { tid ->
            targetsByGameId.entries.firstOrNull { it.value.id == tid }?.key?.let { gid ->
                if (mergedGames.any { it.id == gid }) gid else null
            }
        } ?: mergedGames.firstOrNull()?.id
    }
    // mergedGames always holds at least My PC, and an unknown, missing or filtered-out focused
    // target falls back to its first entry, so focusedGameId is always set here.
    return HomeUiState(
        games = mergedGames,
        // 运行时未就绪时也视为加载中。
        loading = loading || !runtimeReady,
        libraryError = error, focusedGameId = focusedGameId, controllerCount = controllerCount,
    )
}

/**
 * The subtitle depends only on the target kind; the profile and label lines are built from the
 * runtime configuration fields.
 */
private fun RuntimeTarget.toHomeGame(gameId: GameId, coverUrl: String?): HomeGameUi {
    val sourceSummary = when (kind) {
        RuntimeTargetKind.GAME -> "Caltania 游戏"
        RuntimeTargetKind.DESKTOP -> "Caltania 桌面"
    }
    // With graphicsDriver "drv", version "1", dxWrapper "wrap" and version "2", this yields "drv 1
    // · WRAP 2"; only the wrapper name is uppercased.
    val tags = "$graphicsDriver ${versions.graphicsDriver} · ${dxWrapper.uppercase()} ${versions.dxWrapper}"
    val artworkLabel = "$screenSize · Wine ${versions.wine} · Box64 ${versions.box64}"
    return HomeGameUi(
        id = gameId,
        title = title,
        compatibility = sourceSummary,
        profile = tags,
        lastPlayedLabel = artworkLabel,
        coverUrl = coverUrl ?: this.coverUrl,
    )
}

/** 运行时目标对应的 gameId。 */
fun RuntimeTarget.toGameId(): String = com.caltania.winns.runtime.runtimeTargetGameId(id).value
