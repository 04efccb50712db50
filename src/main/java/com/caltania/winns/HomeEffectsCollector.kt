/*
 * Turns the home screen's one-off UI effects into navigation and activity actions. Invoking it
 * collects the home view model's effect flow. Each effect either writes the shared destination
 * state, setting the matching return destination first where a screen needs one, or acts on the
 * activity directly: it shows a toast, opens the account dialog, launches MainActivity, posts a
 * runtime notice or moves the task to the back.
 */
package com.caltania.winns

import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caltania.MainActivity
import com.caltania.winns.home.WinNsHomeUiEffect
import com.caltania.winns.runtime.session.RuntimeSessionNotice
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupEntryRequest
import java.util.Locale
import java.util.UUID

internal class HomeEffectsCollector(
    private val activity: WinNsActivity,
    private val gameDetailReturnDestinationDelegate: MutableState<WinNsDestination>,
    private val destinationDelegate: MutableState<WinNsDestination>,
    private val backupEntryDelegate: MutableState<BackupEntryRequest?>,
    private val backupReturnDestinationDelegate: MutableState<WinNsDestination>,
    private val capturesReturnDestinationDelegate: MutableState<WinNsDestination>,
    private val accountDialogVisibleDelegate: MutableState<Boolean>,
    private val containersReturnDestinationDelegate: MutableState<WinNsDestination>,
) {
    /**
     * Suspends until the effect flow completes and handles each effect fully before the next, so a
     * slow library refresh in the detail branch holds back later effects.
     */
    suspend operator fun invoke() {
        activity.homeViewModel.effects.collect { effect ->
            when (effect) {
                is WinNsHomeUiEffect.OpenGameDetail -> {
                    // Resolve by target, then by the effect's own id; otherwise refresh the library and
                    // retry, finally deriving a local id from the target's file name.
                    val gameId = activity.gameLibrary.gameIdForTarget(effect.targetId) ?: effect.gameId?.takeIf { it.isNotBlank() }?.let(::GameId) ?: run {
                        // The refresh runs only after both quick lookups miss, which gives a stale
                        // library a second chance before the name-based fallback.
                        activity.gameLibrary.refresh()
                        // The last fallback keeps only the text after the final ':', drops
                        // ".desktop", then lowercases and keeps [a-z0-9] as the importer does. For
                        // example, "x:Game.desktop" gives "winns.game.local.game". A blank result
                        // yields null.
                        activity.gameLibrary.gameIdForTarget(effect.targetId) ?: effect.targetId.substringAfterLast(':').removeSuffix(".desktop").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "").takeIf { it.isNotBlank() }?.let { GameId("winns.game.local.$it") }
                    }
                    // A null id, for example from a target like "x:.desktop" that strips to
                    // nothing, produces a toast instead of navigation.
                    if (gameId != null) {
                        // Home is recorded as the return target before the destination changes, so
                        // leaving the detail screen comes back here.
                        gameDetailReturnDestinationDelegate.value = WinNsDestination.Home
                        destinationDelegate.value = WinNsDestination.GameDetail(gameId)
                    } else {
                        Toast.makeText(activity, "所选游戏已变化，请刷新游戏库后重试", Toast.LENGTH_SHORT).show()
                    }
                }
                WinNsHomeUiEffect.OpenLibrary -> destinationDelegate.value = WinNsDestination.Library
                WinNsHomeUiEffect.OpenGameCenter -> destinationDelegate.value = WinNsDestination.GameCenter
                WinNsHomeUiEffect.OpenCloudLibrary -> {
                    // Clearing the request opens Backup without a preselected game, unlike
                    // BackupStarter, which always supplies a new request.
                    backupEntryDelegate.value = null
                    backupReturnDestinationDelegate.value = WinNsDestination.Home
                    destinationDelegate.value = WinNsDestination.Backup
                    // This is called after the destination switch, so navigation does not wait on
                    // the permission request.
                    activity.requestArchiveStoragePermissionsIfNeeded()
                }
                WinNsHomeUiEffect.OpenImport -> destinationDelegate.value = WinNsDestination.ImportGame
                WinNsHomeUiEffect.OpenControllers -> destinationDelegate.value = WinNsDestination.Controllers
                WinNsHomeUiEffect.OpenCaptures -> {
                    capturesReturnDestinationDelegate.value = WinNsDestination.Home
                    destinationDelegate.value = WinNsDestination.Captures
                }
                WinNsHomeUiEffect.OpenSettings -> destinationDelegate.value = WinNsDestination.Settings
                // Only the dialog's visibility changes; the current destination stays as it is.
                WinNsHomeUiEffect.OpenAccount -> accountDialogVisibleDelegate.value = true
                WinNsHomeUiEffect.OpenMyPc -> {
                    containersReturnDestinationDelegate.value = WinNsDestination.Home
                    destinationDelegate.value = WinNsDestination.Containers
                }
                // Starts a separate activity instead of changing the destination state.
                WinNsHomeUiEffect.OpenAdvancedManagement -> activity.startActivity(Intent(activity, MainActivity::class.java))
                is WinNsHomeUiEffect.LaunchFailed -> {
                    // The notice carries a fresh UUID, the failing target id, a fixed title, the
                    // effect's reason and ERROR severity; navigation is left untouched.
                    val notice = RuntimeSessionNotice(
                        UUID.randomUUID().toString(),
                        effect.targetId,
                        "无法启动游戏",
                        effect.reason,
                        RuntimeSessionNotice.Severity.ERROR,
                    )
                    activity.runtimeSessionNotice = notice
                }
                // Moves the whole task to the background instead of finishing the activity.
                WinNsHomeUiEffect.Exit -> activity.moveTaskToBack(true)
            }
        }
    }
}
