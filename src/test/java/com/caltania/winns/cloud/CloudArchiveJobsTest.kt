/*
 * Exercises game archive uploads, restores and deletions, and Baidu netdisk file downloads. Tests
 * drive them through WinNsActivity's Backup screen, by touch or by gamepad, or through the
 * WinNsBackupServices from standIns.services(). The screen and the services only ask the system to
 * start GameArchiveTransferService. Robolectric records that request, and awaitStart,
 * awaitTransfer or runTransfers pick it up; runTransfer is the one place the transfer actually
 * runs. Each test starts from two fresh containers and a signed-in, Baidu-linked paid account.
 * Files reach the netdisk through putOnNetdisk and are read back through standIns.netdisk.
 */
package com.caltania.winns.cloud

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.Container
import com.caltania.winns.WinNsActivity
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.save.STAR_VOYAGE_BINDING
import com.caltania.winns.backup.save.awaitBackupOverview
import com.caltania.winns.backup.save.backupOverviewsDone
import com.caltania.winns.backup.save.click
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.press
import com.caltania.winns.backup.save.waitFor
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.newShortcut
import com.caltania.winns.runtime.shortcutTargetId
import com.caltania.winns.runtime.toGameId
import com.caltania.winns.storage.ManagedCacheStore
import com.sun.net.httpserver.HttpServer
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.model.GameId
import dev.obnofen.data.baidu.BaiduAccessToken
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduApplicationPolicy
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.BaiduUploadPlan
import dev.obnofen.data.baidu.HttpUrlConnectionBaiduTransport
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupTaskAction
import dev.obnofen.feature.backup.BackupTaskControlResult
import dev.obnofen.feature.backup.formatBackupBytes
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Game archives, Baidu user files and transfer tasks as the app joins them: from WinNsActivity's
 * Backup screen or WinNsBackupServices built as the activity builds it, GameArchiveTransferService
 * run from the start requests the app made, against the netdisk and broker stand-ins, for a member
 * (paid by the test's front).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudArchiveJobsTest {
    /**
     * Empty, because openBackup or the test itself builds the activity after the games and netdisk
     * files exist.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * paid = true makes the account a member; a test can lapse it later by setting standIns.paid
     * to false.
     */
    @get:Rule
    val standIns = CloudStandIns(paid = true)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * source holds the demo games, and other serves as the restore destination whose drive D the
     * restore tests pick.
     */
    private lateinit var source: Container
    private lateinit var other: Container
    /**
     * Set only by gatedNetdisk, and stopped in stop with no delay.
     */
    private var netdiskFront: HttpServer? = null
    /**
     * Set by openBackup or by a test; stop ends it through the shared end helper.
     */
    private var activity: ActivityController<WinNsActivity>? = null

    @Before
    fun signInAndLink() {
        installRuntime(app)
        source = newContainer(app, "winNS-1")
        other = newContainer(app, "winNS-2")
        standIns.signIn()
        standIns.linkBaidu()
    }

    @After
    fun stop() {
        activity?.let {
            compose.end(it)
        }
        netdiskFront?.stop(0)
    }

    /** A game of two files in C:\Games\<name> of the first container, with its shortcut as an import leaves it. */
    private fun demoGame(
        name: String = "Demo",
        extras: Map<String, String> = mapOf("winnsCanonicalGameId" to "winns.game.local.demo"),
    ): Pair<GameId, Map<String, ByteArray>> {
        // Random(3) is seeded, so demo.exe's 70 000 bytes are the same in every run and every
        // call; the second file sits in a subfolder.
        val files = mapOf("demo.exe" to Random(3).nextBytes(70_000), "data/level.dat" to "level one".toByteArray())
        files.forEach { (path, bytes) -> File(source.rootDir, ".wine/drive_c/Games/$name/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        newShortcut(source, "$name.desktop", "$name\\demo.exe", extras, createExe = false)
        // The game id comes from the runtime snapshot's target for this shortcut; single fails the
        // test unless exactly one target has that id.
        val target = CaltaniaRuntimeEngine(app).snapshot().targets.single { it.id == shortcutTargetId(source, "$name.desktop") }
        return target.toGameId() to files
    }

    /** Home, then Backup (by touch, or by the pad's A on its entry) once its overview has ended. */
    private fun openBackup(byPad: Boolean = false) {
        // Storage and notification permissions are granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        if (byPad) {
            compose.waitFor(hasTestTag("obnofen-action-home-cloud-library"))
            // The Home entry is focused directly, then the pad's A goes through the activity as a
            // real key press and release.
            compose.onNodeWithTag("obnofen-action-home-cloud-library").requestFocus()
            compose.press(activity!!.get(), KeyEvent.KEYCODE_BUTTON_A)
        } else {
            compose.click(hasTestTag("obnofen-action-home-cloud-library"), scroll = false)
        }
        // Waits for the first overview to end (done = 0), so every caller continues on a Backup
        // screen that accepts clicks.
        compose.awaitBackupOverview()
    }

    /** Backup, the upload picker and the game's cover, then the dialog's keep or move button; runs the upload. */
    private fun uploadFromBackupScreen(gameId: GameId, button: String) {
        openBackup()
        compose.click(hasTestTag("backup-open-upload-picker") and isEnabled(), scroll = false)
        compose.click(hasTestTag("backup-local-upload-${gameId.value}"), scroll = false)
        compose.click(hasTestTag(button) and isEnabled(), scroll = false)
        // Runs the requested transfer on the test thread, so the assertions after this call see
        // its end state.
        awaitTransfer()
    }

    /** Backup's 网盘自存游戏 tab, the folder Games, [file] in it and 下载安装, then the container picker's [option]. */
    private fun downloadFromBaiduFiles(file: String, option: String) {
        openBackup()
        compose.click(hasTestTag("backup-cloud-tab-BAIDU_FILES"), scroll = false)
        compose.click(hasText("Games") and hasClickAction(), scroll = false)
        compose.click(hasText(file) and hasClickAction(), scroll = false)
        compose.click(hasText("下载安装") and isEnabled(), scroll = false)
        // option is either a container id, as in the Baidu-file test, or the literal later used by
        // the progress test.
        compose.click(hasTestTag("backup-container-opt-$option"))
        compose.click(hasTestTag("backup-container-picker-confirm") and isEnabled(), scroll = false)
    }

    /** Waits for the transfer the screen asked the system to start. */
    private fun awaitStart(): Intent {
        // nextStartedService pops one recorded intent per call and returns null once none are
        // left. Intents for other services are consumed and dropped while searching.
        var started: Intent? = null
        compose.waitUntil(10_000) {
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == GameArchiveTransferService::class.java.name }
            started != null
        }
        return started!!
    }

    /** Waits for the transfer the screen asked the system to start, and runs it to its end. */
    private fun awaitTransfer(): TransferTaskId = awaitStart().let { runTransfer(it); TransferTaskId(it.getStringExtra("taskId")!!) }

    /** Runs each transfer the app asked the system to start, to its end, as the service does. */
    private fun runTransfers() {
        // Drains every recorded start request at once, keeps only the transfer-service ones and
        // runs them one after another in request order.
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == GameArchiveTransferService::class.java.name }
            .toList()
            .forEach(::runTransfer)
    }

    private fun runTransfer(intent: Intent, beforeJoin: () -> Unit = {}) {
        // create, then startCommand with flags 0 and start id 1, as the system would deliver the
        // intent.
        val service = Robolectric.buildService(GameArchiveTransferService::class.java, intent).create().startCommand(0, 1)
        // Runs while the service's work may still be going, which the progress test uses to pause
        // a download mid-way.
        beforeJoin()
        // Called with an empty first set and only this task's id; runTransfer returns only after
        // this call has returned and the service is destroyed.
        runBlocking { GameArchiveTransferService.stopAndAwaitForAccountBoundary(emptySet(), setOf(TransferTaskId(intent.getStringExtra("taskId")!!))) }
        service.destroy()
    }

    /**
     * The cast to Found makes a missing task fail the test with a ClassCastException.
     */
    private fun task(services: WinNsBackupServices, id: TransferTaskId) =
        runBlocking { (services.tasks.read(id) as RepositoryRead.Found<TransferTask>).value }

    /** Puts a file into the app folder on the netdisk stand-in, as the Baidu client uploads one. */
    private fun putOnNetdisk(path: String, bytes: ByteArray) {
        // The client targets the app folder /apps/WinNS at standIns.netdisk's origin, with a
        // provider that returns null; the credential is pinned below from the broker's first
        // issued token.
        val client = BaiduDriveClient(
            BaiduApplicationPolicy("/apps/WinNS", true, true, true),
            HttpUrlConnectionBaiduTransport(serviceOrigin = URI(standIns.netdisk.origin)),
            { null },
        )
        val credential = client.pinCredential(BaiduAccessTokenLease(BaiduAccessToken(standIns.broker.baiduAccessTokens.first(), Long.MAX_VALUE / 2), "netdisk-seed"))
        // Splits the bytes into 4 MiB blocks (4 shl 20 = 4 194 304): 5 MiB gives one full block
        // and one of 1 MiB, and an empty array gives none.
        val blocks = (bytes.indices step (4 shl 20)).map { bytes.copyOfRange(it, minOf(it + (4 shl 20), bytes.size)) }
        // Each block's MD5 in lowercase hex, two digits per byte, in block order.
        val md5s = blocks.map { block -> MessageDigest.getInstance("MD5").digest(block).joinToString("") { "%02x".format(it) } }
        val session = client.precreate(BaiduUploadPlan(path, bytes.size.toLong(), md5s), credential)
        // Only the parts the precreate session lists are uploaded, each taken from blocks by its
        // index.
        session.requiredParts.forEach { client.uploadOwnedSlice(session, it, blocks[it], credential) }
        client.commit(session, credential)
    }

    /**
     * Entries are written in map order; use closes the zip, writing its end records, before
     * toByteArray reads the buffer.
     */
    private fun zip(files: Map<String, ByteArray>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> files.forEach { (path, content) -> zip.putNextEntry(ZipEntry(path)); zip.write(content) } }
    }.toByteArray()

    @Test
    fun everyArchiveJobStopsAtTheMembershipGateOnceMembershipLapses() = runBlocking {
        val (gameId, _) = demoGame()
        // The same services object serves the whole test, and flipping standIns.paid changes the
        // account underneath it.
        val services = standIns.services()
        // Prepared while a member, run after the membership lapsed.
        assertEquals(BackupArchiveActionResult.Acknowledged, services.requestGameArchiveUploadKeep(gameId))
        // The request only recorded a start intent; its task id is kept so the task can run after
        // the lapse.
        val prepared = TransferTaskId(shadowOf(app).nextStartedService.getStringExtra("taskId")!!)
        standIns.paid = false

        val required = BackupArchiveActionResult.Rejected(BackupIssue.MEMBERSHIP_REQUIRED)
        // Each kind of new request is now refused with MEMBERSHIP_REQUIRED before any task is
        // made.
        assertEquals(required, services.requestGameArchiveUploadKeep(gameId))
        assertEquals(required, services.requestGameArchiveUpload(gameId))
        assertEquals(required, services.requestGameArchiveDownloadTo(gameId, BackupId("backup-00000001"), "container:${other.id}:drive:D"))
        val folder = BaiduUserFileItem(1L, "Games", "Games", 0L, true, 0L)
        // enqueueBaiduUserFileTask throws instead of returning a rejection, so the exception's
        // message is compared.
        assertEquals("云盘与备份需要有效会员，请前往会员中心", runCatching { services.enqueueBaiduUserFileTask(folder, null, null, null) }.exceptionOrNull()?.message)

        // The prepared upload stops at the service's own check: nothing reaches the netdisk, and
        // resuming it asks for membership again.
        runTransfer(Intent(app, GameArchiveTransferService::class.java).putExtra("taskId", prepared.value))
        val stopped = task(services, prepared)
        // Only the state's class is compared; the details inside FailedActionRequired are not.
        assertEquals(TransferTaskState.FailedActionRequired::class, stopped.state::class)
        assertNull(standIns.netdisk.fileBytes("/apps/WinNS/winNS/v1/games/${gameId.value}/index.json"))
        // RETRY is sent with the stopped task's revision and is refused for the same reason.
        assertEquals(BackupTaskControlResult.Rejected(BackupIssue.MEMBERSHIP_REQUIRED), services.controlTask(prepared, stopped.revision, BackupTaskAction.RETRY))
    }

    @Test
    fun aGameUploadedFromTheBackupScreenKeepingItsFilesIsRestoredIntoAnotherContainerFileByFile() {
        val (gameId, files) = demoGame()
        uploadFromBackupScreen(gameId, "backup-upload-keep")
        // A keep upload leaves each source file byte for byte as written.
        files.forEach { (path, bytes) -> assertArrayEquals(bytes, File(source.rootDir, ".wine/drive_c/Games/Demo/$path").readBytes()) }

        // The refreshed cloud list offers it for a restore to the second container's drive D.
        val done = backupOverviewsDone()
        compose.click(hasTestTag("backup-refresh"), scroll = false)
        compose.awaitBackupOverview(done)
        compose.click(hasTestTag("backup-archive-${gameId.value}") and hasText("Demo"), scroll = false)
        compose.click(hasTestTag("backup-archive-download") and isEnabled(), scroll = false)
        // Destination ids have the form container:<id>:drive:<letter>; here it is the second
        // container's drive D.
        compose.click(hasTestTag("backup-restore-destination-container:${other.id}:drive:D") and isEnabled(), scroll = false)
        awaitTransfer()

        // The restore adds a shortcut in the other container, and it must be the only GAME target
        // there.
        val restored = CaltaniaRuntimeEngine(app).snapshot().targets.single { it.kind == RuntimeTargetKind.GAME && it.id.startsWith("shortcut:${other.id}:") }
        assertEquals(gameId, restored.toGameId())
        // The shortcut's file name is the last colon-separated part of its target id.
        val shortcut = File(other.userDir, "Desktop/${restored.id.substringAfterLast(':')}").readText()
        // The shortcut's winnsArchiveRoot line names where the archive was unpacked. The tree must
        // hold exactly the game's files plus .__winns_archive__/runtime-v1.json.
        val root = File(shortcut.lines().single { it.startsWith("winnsArchiveRoot=") }.substringAfter('='))
        assertEquals(files.keys + ".__winns_archive__/runtime-v1.json", root.walk().filter { it.isFile }.map { it.relativeTo(root).path }.toSet())
        files.forEach { (path, bytes) -> assertArrayEquals(path, bytes, File(root, path).readBytes()) }
    }

    @Test
    fun aGameMovedToTheCloudFromTheBackupScreenIsReleasedLocallyKeepingItsSaves() {
        // Bound to 星海远航, whose catalog save rule places its saves outside the game's folder: a verified save profile.
        val (gameId, files) = demoGame("Voyager", STAR_VOYAGE_BINDING)
        val save = File(source.rootDir, ".wine/drive_c/users/xuser/Documents/My Games/StarVoyage/Saves/slot1.sav")
            .apply { parentFile!!.mkdirs(); writeText("level 7") }
        uploadFromBackupScreen(gameId, "backup-upload-move")

        // After a move upload each game file is gone from the source folder, while the save
        // outside that folder keeps its content.
        files.keys.forEach { assertFalse(it, File(source.rootDir, ".wine/drive_c/Games/Voyager/$it").exists()) }
        assertEquals("level 7", save.readText())
        // The cloud copy stays restorable.
        val done = backupOverviewsDone()
        compose.click(hasTestTag("backup-refresh"), scroll = false)
        compose.awaitBackupOverview(done)
        compose.click(hasTestTag("backup-archive-${gameId.value}"), scroll = false)
        // An enabled download button on the archive's page is what shows the cloud copy can still
        // be restored.
        compose.waitFor(hasTestTag("backup-archive-download") and isEnabled())
    }

    @Test
    fun anUploadedGameIsDeletedFromTheCloud() = runBlocking {
        val (gameId, _) = demoGame()
        val services = standIns.services()
        services.requestGameArchiveUploadKeep(gameId)
        runTransfers()
        // readGameArchives must load with exactly one card, and its latest observed backup id is
        // what the delete names.
        val card = (services.readGameArchives() as ArchiveLibraryReadResult.Loaded).games!!.single()

        assertEquals(BackupArchiveActionResult.Acknowledged, services.requestGameArchiveDelete(gameId, card.latestObservedBackupId))
        // The archive's index.json is gone from the netdisk, and the library then lists no games.
        assertNull(standIns.netdisk.fileBytes("/apps/WinNS/winNS/v1/games/${gameId.value}/index.json"))
        assertEquals(emptyList<Any>(), (services.readGameArchives() as ArchiveLibraryReadResult.Loaded).games)
        // The game's local files stay.
        assertTrue(File(source.rootDir, ".wine/drive_c/Games/Demo/demo.exe").isFile)
    }

    @Test
    fun byPadFromBackupsOpenDownFromTheTabsReachesTheNetdiskFilesAndTheUploadedGamesWhoseDetailsAOpens() {
        val (gameId, _) = demoGame()
        runBlocking { standIns.services().requestGameArchiveUploadKeep(gameId) }
        runTransfers()
        // A zip placed on the netdisk by hand, so the netdisk files tab has an entry next to the
        // uploaded game.
        putOnNetdisk("Games/Demo2.zip", zip(mapOf("demo2.exe" to ByteArray(10))))
        openBackup(byPad = true)
        val window = activity!!.get()
        // Pad navigation starts with the focus on the GAME_ARCHIVES rail entry.
        compose.waitFor(hasTestTag("backup-section-GAME_ARCHIVES") and isFocused())

        // Right to 已上传游戏, Right to 网盘自存游戏, whose Down lands on its first entry.
        repeat(2) { compose.press(window, KeyEvent.KEYCODE_DPAD_RIGHT) }
        compose.waitFor(hasText("Games"))
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        // The focused node must lie inside the netdisk files grid, not merely somewhere on the
        // screen.
        compose.onNode(isFocused() and hasAnyAncestor(hasTestTag("backup-baidu-files-grid"))).assertExists()
        // Left to the rail, Right to the tab, Left to 已上传游戏, Down to its game, and A opens its details.
        compose.press(window, KeyEvent.KEYCODE_DPAD_LEFT)
        compose.press(window, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.press(window, KeyEvent.KEYCODE_DPAD_LEFT)
        compose.waitFor(hasTestTag("backup-archive-${gameId.value}"))
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        compose.onNodeWithTag("backup-archive-${gameId.value}").assertIsFocused()
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("backup-archive-details"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun byPadAnUploadedGamesPageStartsARestoreAndClosesAndAnUploadFromThePickerLeavesTheFocusOnTheGame() {
        val (gameId, _) = demoGame()
        // A second local game, not uploaded, so the upload picker has a cover to choose later.
        val (otherId, _) = demoGame("Other", mapOf("winnsCanonicalGameId" to "winns.game.local.other"))
        runBlocking { standIns.services().requestGameArchiveUploadKeep(gameId) }
        runTransfers()
        openBackup(byPad = true)
        val window = activity!!.get()
        val tile = hasTestTag("backup-archive-${gameId.value}")
        val download = hasTestTag("backup-archive-download") and isFocused()
        compose.waitFor(hasTestTag("backup-section-GAME_ARCHIVES") and isFocused())

        // Right to 已上传游戏, Down to the game, and A opens its page with the focus on 下载到本机.
        compose.press(window, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.waitFor(tile)
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(download)
        // Left to the rail, Right to the tab, and Down reaches it again while the page is open.
        listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN).forEach { compose.press(window, it) }
        // The download button keeps its focus after the rail round trip.
        compose.onNode(download).assertExists()
        // A, then A on the first destination: the restore starts, and the game's page comes back with the focus.
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("backup-restore-destination-container:${other.id}:drive:D") and isEnabled())
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        // awaitStart only checks that the restore was requested; the transfer itself is not run
        // here.
        awaitStart()
        compose.waitFor(download)
        // Down to 关闭, whose A leaves the focus on the game.
        repeat(2) { compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN) }
        // Two Downs from 下载到本机 reach 关闭.
        compose.onNodeWithTag("backup-archive-close").assertIsFocused()
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(tile and isFocused())

        // Down to 上传本机游戏, the other game's cover, and the dialog's 保留本机文件: the upload starts and the focus is back on the game.
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("backup-local-upload-${otherId.value}") and isEnabled())
        // The picker entry is focused directly rather than reached by the pad.
        compose.onNodeWithTag("backup-local-upload-${otherId.value}").requestFocus()
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(hasTestTag("backup-upload-keep") and isEnabled())
        // DirectionCenter goes to the focused keep button through Compose key input, not the
        // activity's dispatch.
        compose.onNodeWithTag("backup-upload-keep").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        awaitStart()
        compose.waitFor(tile and isFocused())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun byPadOnePressOfASelectsANetdiskFileForDownloadAndAfterADeletionTheFocusStaysOnTheFiles() {
        listOf("Demo2", "Demo3").forEach { putOnNetdisk("Games/$it.zip", zip(mapOf("$it.exe" to ByteArray(10)))) }
        openBackup(byPad = true)
        val window = activity!!.get()
        compose.waitFor(hasTestTag("backup-section-GAME_ARCHIVES") and isFocused())
        // Matches a file name only inside the netdisk grid, so nodes elsewhere with the same text
        // are ignored.
        val card = { name: String -> hasText(name) and hasAnyAncestor(hasTestTag("backup-baidu-files-grid")) }

        // Right twice to 网盘自存游戏, Down to Games, and A opens it with the focus on its first file (the newest).
        repeat(2) { compose.press(window, KeyEvent.KEYCODE_DPAD_RIGHT) }
        compose.waitFor(hasText("Games"))
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitFor(card("Demo3.zip") and isFocused())
        // A selects it (press and release), and Up reaches 下载安装.
        compose.press(window, KeyEvent.KEYCODE_BUTTON_A)
        // A single A press and release toggles the file to selected.
        compose.onNode(card("Demo3.zip") and hasText("✓ 选中")).assertExists()
        compose.press(window, KeyEvent.KEYCODE_DPAD_UP)
        compose.onNode(hasText("下载安装") and isFocused()).assertExists()

        // Down to the file, the keyboard's Delete and the dialog's 删除: the focus is on the file left.
        compose.press(window, KeyEvent.KEYCODE_DPAD_DOWN)
        // FORWARD_DEL comes from a keyboard source, since press defaults to the gamepad.
        compose.press(window, KeyEvent.KEYCODE_FORWARD_DEL, InputDevice.SOURCE_KEYBOARD)
        compose.waitFor(hasTestTag("backup-baidu-delete-confirm") and isEnabled())
        compose.onNodeWithTag("backup-baidu-delete-confirm").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitFor(card("Demo2.zip") and isFocused())
        // The deleted zip is gone from the netdisk app folder.
        assertNull(standIns.netdisk.fileBytes("/apps/WinNS/Games/Demo3.zip"))
    }

    @Test
    fun aBaiduUserFileIsBrowsedDownloadedIntoAContainerInstalledAndDeletedFromTheBackupScreen() {
        val game = mapOf("demo2.exe" to Random(5).nextBytes(40_000), "data/pak.bin" to "pak".toByteArray())
        putOnNetdisk("Games/Demo2.zip", zip(game))
        // The container option is the first container's id, so the zip is installed there.
        downloadFromBaiduFiles("Demo2.zip", "${source.id}")
        val taskId = awaitTransfer()

        assertEquals(TransferTaskState.Succeeded, task(standIns.services(), taskId).state)
        val installed = CaltaniaRuntimeEngine(app).snapshot().targets.single { it.kind == RuntimeTargetKind.GAME }
        assertEquals("Demo2", installed.title)
        game.forEach { (path, bytes) -> assertArrayEquals(path, bytes, File(source.rootDir, ".wine/drive_c/Games/Demo2/$path").readBytes()) }
        // The download stays as installer residue in the managed cache until the user cleans it.
        val staging = File(app.cacheDir, "baidu_user_downloads/tasks").listFiles()!!.single()
        assertTrue(File(staging, "payload/Demo2.zip").isFile)
        runBlocking { ManagedCacheStore(app).cleanCompletedInstallers() }
        // Cleaning completed installers removes the whole staging folder.
        assertFalse(staging.exists())

        compose.click(hasContentDescription("删除Demo2.zip") and isEnabled(), scroll = false)
        compose.click(hasTestTag("backup-baidu-delete-confirm") and isEnabled(), scroll = false)
        compose.waitFor(hasText("当前文件夹为空", substring = true))
        assertNull(standIns.netdisk.fileBytes("/apps/WinNS/Games/Demo2.zip"))
    }

    @Test
    fun aDownloadShowsItsProgressInTheTasksListAndIsPausedAndResumedFromItsRow() {
        val gate = CountDownLatch(1)
        // Points the app's Baidu origin at the gated front before the activity is built and before
        // any transfer runs.
        setNetdiskOrigin(gatedNetdisk(gate))
        // Two 4 MiB chunks: the netdisk holds back the second.
        val bytes = Random(7).nextBytes(5 shl 20)
        putOnNetdisk("Games/Big.bin", bytes)
        // With later, the finished download waits for user confirmation instead of installing, as
        // checked below.
        downloadFromBaiduFiles("Big.bin", "later")
        val intent = awaitStart()
        val id = TransferTaskId(intent.getStringExtra("taskId")!!)
        // The tasks section is open before the service runs, so the task's row exists while the
        // download is in progress.
        compose.click(hasTestTag("backup-section-TASKS"), scroll = false)

        runTransfer(intent) {
            // The list polls the tasks every 1.2 s of the main looper's clock.
            compose.waitUntil(10_000) {
                // Each check advances the main looper 100 ms so the list's poll fires. The text
                // waited for is the first chunk over the total, for example 4 MiB out of 5 MiB, as
                // formatBackupBytes renders them.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.onAllNodes(hasText("${formatBackupBytes(4L shl 20)} / ${formatBackupBytes(bytes.size.toLong())}", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // Pausing happens while the second chunk is held; the gate opens only after RESUME
            // shows, so the held request can finish and the service can stop.
            compose.click(hasTestTag("backup-task-$id-PAUSE") and isEnabled())
            compose.waitFor(hasTestTag("backup-task-$id-RESUME"))
            gate.countDown()
        }
        val services = standIns.services()
        assertEquals(TransferTaskState.Paused::class, task(services, id).state::class)

        compose.click(hasTestTag("backup-task-$id-RESUME") and isEnabled())
        // RESUME asks for a new start, and awaitTransfer runs it to the end.
        awaitTransfer()
        val downloaded = task(services, id)
        assertEquals(TransferWaitReason.USER_CONFIRMATION, (downloaded.state as TransferTaskState.Waiting).reason)
        // All 5 MiB are confirmed, and the staged payload equals the uploaded bytes.
        assertEquals(bytes.size.toLong(), downloaded.checkpoint.confirmedBytes)
        val staging = File(app.cacheDir, "baidu_user_downloads/tasks").listFiles()!!.single()
        assertArrayEquals(bytes, File(staging, "payload/Big.bin").readBytes())

        // Deleted from its row, the task takes its staged download with it.
        compose.click(hasTestTag("backup-task-$id-DELETE") and isEnabled())
        // The delete is asynchronous, so the repository is polled until the task reads as Missing.
        compose.waitUntil(10_000) { runBlocking { services.tasks.read(id) } == RepositoryRead.Missing }
        assertFalse(staging.exists())
    }

    @Test
    fun anInterruptedTransferIsResumedWhenTheAppStarts() = runBlocking {
        putOnNetdisk("Games/Small.bin", ByteArray(1_000) { 1 })
        val services = standIns.services()
        // Enqueues a task for the one file in Games; enqueueing also records a start request.
        val id = services.enqueueBaiduUserFileTask(services.readBaiduUserFiles("Games").single(), null, null, null)
        // The process ended before the service ran it.
        shadowOf(app).clearStartedServices()
        // POST_NOTIFICATIONS is not granted here, unlike openBackup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        activity = Robolectric.buildActivity(WinNsActivity::class.java).setup()
        var resumed: Intent? = null
        // Uses the class's own polling wait, and each pass idles the main looper so the activity's
        // start work can run.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idle()
            resumed = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == GameArchiveTransferService::class.java.name }
            resumed != null
        }
        assertEquals(id.value, resumed!!.getStringExtra("taskId"))
    }

    /**
     * Polls every 20 ms and throws an IllegalStateException once 10 s of wall time have passed
     * without the condition holding.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            Thread.sleep(20)
        }
    }

    private fun setNetdiskOrigin(origin: String) {
        // Edits the installed package's application meta-data in place under the
        // BAIDU_SERVICE_ORIGIN key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("com.aijiku.winns.BAIDU_SERVICE_ORIGIN", origin)
    }

    /** A front before the netdisk stand-in that holds file downloads (the CDN's ranged GETs) past the first chunk until [gate] opens. */
    private fun gatedNetdisk(gate: CountDownLatch): String {
        // Port 0 picks a free loopback port; the server is kept in netdiskFront so stop shuts it
        // down.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { netdiskFront = it }
        // A cached pool lets other requests proceed while one thread waits on the gate.
        server.executor = Executors.newCachedThreadPool()
        // HTTP/1.1 and no redirect following, so redirect responses reach the app as they are.
        val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build()
        // Hop-by-hop and computed headers are not copied in either direction; the HTTP client and
        // sendResponseHeaders set their own length and framing.
        val hop = setOf("connection", "content-length", "host", "expect", "upgrade", "transfer-encoding", ":status", "date")
        server.createContext("/") { exchange ->
            exchange.use {
                val uri = it.requestURI
                // Only the chunks past the first wait.
                if (uri.rawPath.startsWith("/cdn/") && it.requestHeaders.getFirst("Range")?.startsWith("bytes=0-") == false) gate.await()
                val body = it.requestBody.readBytes()
                // Forwards to standIns.netdisk's origin, keeping the raw path and the query.
                val request = HttpRequest.newBuilder(URI(standIns.netdisk.origin + uri.rawPath + (uri.rawQuery?.let { q -> "?$q" } ?: "")))
                    .method(it.requestMethod, if (body.isEmpty()) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
                it.requestHeaders.forEach { (name, values) -> if (name.lowercase() !in hop) values.forEach { value -> request.header(name, value) } }
                val response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
                response.headers().map().forEach { (name, values) -> if (name.lowercase() !in hop) values.forEach { value -> it.responseHeaders.add(name, value) } }
                // A length of -1 tells HttpServer there is no body; otherwise the exact length is
                // sent.
                it.sendResponseHeaders(response.statusCode(), if (response.body().isEmpty()) -1 else response.body().size.toLong())
                it.responseBody.write(response.body())
            }
        }
        server.start()
        // The front's origin, which setNetdiskOrigin installs for the app.
        return "http://127.0.0.1:${server.address.port}"
    }
}
