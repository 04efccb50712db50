package com.caltania.winns.backup.save

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.lifecycleScope
import com.caltania.winns.WinNsActivity
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.newShortcut
import com.caltania.winns.runtime.runtimeTargetGameId
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The game of the cloud-save tests: "Voyager" in container 1, its saves where 星海远航's catalog rule puts them. */
internal fun voyagerWithSaves(context: Context, extras: Map<String, String> = emptyMap()): File {
    installRuntime(context)
    val container = newContainer(context, "电脑-1")
    newShortcut(container, "Voyager.desktop", extras = extras)
    return File(container.rootDir, ".wine/drive_c/users/xuser/Documents/My Games/StarVoyage/Saves").apply { mkdirs() }
}

/** The shortcut extras a binding to 星海远航 writes. */
internal val STAR_VOYAGE_BINDING = mapOf(
    "winnsCanonicalGameId" to "winns.game.steam.2310410",
    "winnsSaveCompatibilityGroup" to "winns.game.steam.2310410",
    "winnsGameIdentityProvider" to "STEAM",
    "winnsGameIdentityExternalId" to "2310410",
)

internal val VOYAGER_SAVE_ID = runtimeTargetGameId("shortcut:1:Voyager.desktop").value

internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.click(matcher: SemanticsMatcher, scroll: Boolean = true) {
    waitFor(matcher)
    onNode(matcher).apply { if (scroll) performScrollTo() }.performClick()
}

/**
 * A controller key's press and release through the activity, as the pad sends them (source: the gamepad unless given).
 * The snapshot writes it made are applied at once, as a device's frame would: after Robolectric's looper reset between
 * test classes, a lone write (the activity's last-input label) would otherwise leave the next waitForIdle never idle.
 */
internal fun ComposeTestRule.press(activity: Activity, keyCode: Int, source: Int = InputDevice.SOURCE_GAMEPAD) {
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, keyCode, 0, 0, -1, 0, 0, source))
    }
    runOnUiThread { Snapshot.sendApplyNotifications() }
    waitForIdle()
}

/**
 * Empties the activity's content before the test ends it. Snapshot writes still waiting for an apply are applied first, as
 * in [press]: one whose dispatch Robolectric's looper reset dropped would leave this waitForIdle never idle.
 */
internal fun ComposeTestRule.clearContent(activity: ComponentActivity) {
    activity.setContent {}
    runOnUiThread { Snapshot.sendApplyNotifications() }
    waitForIdle()
}

/**
 * Empties the activity's content and ends it, then waits for the work its start launched on its lifecycle scope: a job
 * already past its first delay runs on after the activity ends, and would run into the next test's Robolectric state.
 */
internal fun ComposeTestRule.end(controller: ActivityController<out ComponentActivity>) {
    clearContent(controller.get())
    val started = controller.get().lifecycleScope.coroutineContext.job
    controller.pause().stop().destroy()
    runBlocking { withTimeoutOrNull(10_000) { started.children.toList().joinAll() } }
}

internal fun backupOverviewsDone() = ShadowLog.getLogsForTag("WinNsBackupLoad").count { "overview_complete" in it.msg }

/** Waits for the Backup overview's end (the app logs it): its first stages enable the buttons, and a click before the end is refused as busy. */
internal fun ComposeTestRule.awaitBackupOverview(done: Int = 0) = waitUntil(10_000) { runOnIdle { backupOverviewsDone() > done } }

/** Waits for the catalog the app fetches at its start, with the games' save rules. */
internal fun ComposeTestRule.awaitCatalog(activity: WinNsActivity) {
    val catalog = activity.catalogServices.repository
    waitUntil(10_000) { runBlocking { catalog.observeCatalogEntries().first() }.isNotEmpty() }
}

/** From Home to Backup's cloud-save section, then the upload or restore picker and the game in it. */
internal fun ComposeTestRule.requestFromBackup(upload: Boolean) {
    if (onAllNodes(hasTestTag("backup-section-OSS_SAVES")).fetchSemanticsNodes().isEmpty()) {
        click(hasTestTag("obnofen-action-home-cloud-library"), scroll = false)
        click(hasTestTag("backup-section-OSS_SAVES"), scroll = false)
        awaitBackupOverview()
    }
    click(hasTestTag(if (upload) "backup-upload-save" else "backup-restore-save") and isEnabled())
    click(hasTestTag("backup-oss-${if (upload) "upload" else "restore"}-$VOYAGER_SAVE_ID") and isEnabled())
}

/** The text of the cloud-save transfer's result notification, once there is one. */
internal fun ComposeTestRule.awaitSaveTransferResult(context: Context): String {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    val notifications = shadowOf(manager)
    var text: String? = null
    waitUntil(20_000) {
        text = notifications.allNotifications.firstOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        text != null
    }
    manager.cancelAll()
    return text!!
}
