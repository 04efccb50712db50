/*
 * Exercises CaltaniaRuntimeEngine against real containers and shortcuts. It covers the target
 * snapshot, launch checks and dispatch to XServerDisplayActivity, and the exclusion between
 * archive uploads and launches. It also covers default container creation, catalog profile
 * provisioning, fallback to a Box64 container and the session-result notice. Launches are observed
 * through Robolectric's record of started activities. Sessions are ended by building the display
 * activity from the recorded intent and destroying it. catalogProfile builds a verified baseline
 * catalog profile whose few varying fields serve profile selection and provisioning tests.
 */
package com.caltania.winns.runtime

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.XServerDisplayActivity
import com.caltania.container.ContainerManager
import com.caltania.core.WineInfo
import com.caltania.xenvironment.RootFS
import com.caltania.winns.config.CaltaniaConfigDocumentEditor
import com.caltania.winns.runtime.session.RuntimeSessionResult
import com.caltania.winns.runtime.session.restoreRuntimeSessionNotice
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.GuestMachine
import dev.obnofen.core.domain.catalog.HostAbi
import dev.obnofen.core.domain.catalog.RunProfileConfiguration
import dev.obnofen.core.domain.catalog.RunProfileMatch
import dev.obnofen.core.domain.catalog.RunProfileMatchMethod
import dev.obnofen.core.domain.catalog.RunProfileResolution
import dev.obnofen.core.domain.catalog.RunProfileTarget
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RunProfileVulkanVersion
import dev.obnofen.core.domain.catalog.RuntimeFamily
import dev.obnofen.core.domain.catalog.WineAbi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Every profile built here uses Box64 with Wine, the main Wine version, wined3d, alsa and esync,
 * at a resolution of width by 720. Only id, revision, tier, GPU family, minimum Vulkan and width
 * vary; for example, width 1600 gives 1600x720, which provisioning writes as screenSize.
 */
internal fun catalogProfile(
    canonicalGameId: String,
    profileId: String = "profile-a",
    revision: Int = 1,
    tier: RunProfileTier = RunProfileTier.BASELINE,
    gpuFamily: String? = null,
    minimumVulkan: RunProfileVulkanVersion = RunProfileVulkanVersion(0, 0),
    width: Int = 1600,
) = CatalogRunProfile(
    profileId = profileId,
    canonicalGameId = canonicalGameId,
    revision = revision,
    profileName = "通用",
    sourceType = "CATALOG",
    sourceExternalId = null,
    tier = tier,
    match = RunProfileMatch(RunProfileMatchMethod.CATALOG_BASELINE, 10_000, null),
    target = RunProfileTarget(gpuFamily, null, minimumVulkan, 0L),
    configuration = RunProfileConfiguration(
        runtimeFamily = RuntimeFamily.BOX64_WINE,
        hostAbi = HostAbi.AARCH64_GLIBC,
        wineAbi = WineAbi.X86_64_WOW64,
        guestMachine = GuestMachine.AMD64,
        containerVariant = null,
        emulator = null,
        box64Version = "0.4.0",
        box64Preset = "PERFORMANCE",
        fexVersion = null,
        fexPreset = null,
        tsoEnabled = null,
        x87ReducedPrecision = null,
        wineVersion = WineInfo.MAIN_WINE_INFO.identifier(),
        graphicsDriver = null,
        graphicsDriverVersion = null,
        dxWrapper = "wined3d",
        dxvkVersion = null,
        vkd3dVersion = null,
        audioDriver = "alsa",
        syncMode = "esync",
        cpuAffinityMask = 0L,
        resolution = RunProfileResolution(width, 720),
        videoMemoryMb = null,
        dllOverrides = emptyMap(),
        environmentVariables = emptyMap(),
    ),
    isVerified = true,
    isWithdrawn = false,
    rankScore = 0,
)

@RunWith(AndroidJUnit4::class)
class CaltaniaRuntimeEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val engine = CaltaniaRuntimeEngine(context)

    @Before
    fun install() = installRuntime(context)

    // Pops the next intent the application started, so each call sees a launch only once; it is
    // null when nothing was started.
    private fun startedDisplay() = shadowOf(context as Application).nextStartedActivity

    @Test
    fun snapshotListsADesktopPerEmptyContainerAndAGamePerShortcut() {
        val empty = newContainer(context, "winNS-1")
        val withGame = newContainer(context, "winNS-2")
        newShortcut(withGame)

        val snapshot = engine.snapshot()

        assertTrue(snapshot.ready)
        // The empty container is listed as a desktop target with id desktop:<container id>, and
        // the container with a shortcut as a game target under the shortcut's id; the game's title
        // comes from the shortcut.
        assertEquals(
            listOf("desktop:${empty.id}" to RuntimeTargetKind.DESKTOP, shortcutTargetId(withGame) to RuntimeTargetKind.GAME),
            snapshot.targets.map { it.id to it.kind },
        )
        assertEquals("Game", snapshot.targets[1].title)
    }

    @Test
    fun launchAnswersWhyNotUntilTheExecutableExistsThenStartsTheDisplay() {
        val container = newContainer(context, "winNS-1")
        newShortcut(container, createExe = false)
        val targetId = shortcutTargetId(container)

        // Launch is rejected while the shortcut's executable is missing, and an id for a container
        // that does not exist is rejected as a stale selection.
        assertEquals(RuntimeLaunchResult.Rejected("游戏可执行文件不存在或路径无效，无法运行"), engine.launch(targetId))
        assertEquals(RuntimeLaunchResult.Rejected("所选项目已变化，请刷新后重试"), engine.launch("desktop:99"))
        File(container.rootDir, ".wine/drive_c/Games").mkdirs()
        // Creating the executable at the shortcut's path under drive C turns the same launch into
        // a dispatch.
        File(container.rootDir, ".wine/drive_c/Games/game.exe").writeText("MZ")

        assertEquals(RuntimeLaunchResult.Dispatched, engine.launch(targetId))
        val intent = startedDisplay()
        assertEquals(XServerDisplayActivity::class.java.name, intent.component?.className)
        assertEquals(container.id, intent.getIntExtra("container_id", 0))
        assertEquals(targetId, intent.getStringExtra("winns_runtime_target_id"))
        // Deleting the .installed marker from the root filesystem makes the engine treat the
        // runtime as uninitialized, so the next launch is rejected again.
        File(RootFS.find(context).rootDir, ".installed").delete()
        assertEquals(RuntimeLaunchResult.Rejected("Caltania 运行时尚未初始化"), engine.launch(targetId))
    }

    @Test
    fun archiveUploadAndLaunchOfTheSameGameExcludeEachOther() {
        // A file name of its own: other tests' dispatched launches keep their reservations.
        val container = newContainer(context, "winNS-1")
        newShortcut(container, fileName = "Uploaded.desktop")
        val targetId = shortcutTargetId(container, "Uploaded.desktop")
        // The gate is a single shared instance; checkNotNull fails the test at once if this game's
        // upload slot is already held.
        val upload = checkNotNull(GameArchiveSourceRunGate.shared.tryAcquireUpload(runtimeTargetGameId(targetId)))

        assertEquals(
            RuntimeLaunchResult.Rejected("该游戏正在上传云端归档，请等待上传完成后再运行"),
            engine.launch(targetId),
        )
        upload.close()
        assertEquals(RuntimeLaunchResult.Dispatched, engine.launch(targetId))
        // The dispatched launch now holds the game, so a new upload reservation is refused with
        // null.
        assertNull(GameArchiveSourceRunGate.shared.tryAcquireUpload(runtimeTargetGameId(targetId)))
        // The display closing ends the session and frees the game for uploads again.
        Robolectric.buildActivity(XServerDisplayActivity::class.java, startedDisplay()).setup().apply {
            get().finish()
            pause().stop().destroy()
        }
        // !! fails the test if closing the display did not release the game; the reservation is
        // closed right away so it does not leak into other tests.
        GameArchiveSourceRunGate.shared.tryAcquireUpload(runtimeTargetGameId(targetId))!!.close()
    }

    @Test
    fun createDefaultTargetMakesANumberedDesktopContainer() {
        var result: RuntimeCreateResult? = null
        // Unconfined runs the coroutine on this thread until it first suspends; the loop then
        // idles the main looper until result is set or five seconds pass.
        CoroutineScope(Dispatchers.Unconfined).launch { result = engine.createDefaultTarget() }
        val deadline = System.currentTimeMillis() + 5_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        val created = result as RuntimeCreateResult.Created
        // With no containers yet, the new one gets id 1, the title winNS-1 and the wined3d DX
        // wrapper.
        assertEquals("desktop:1", created.target.id)
        assertEquals("winNS-1", created.target.title)
        assertEquals("wined3d", ContainerManager(context).getContainerById(1)?.dxWrapper)
    }

    @Test
    fun provisioningAppliesTheDevicesCatalogProfileToTheShortcutAndLaunches() {
        val container = newContainer(context, "winNS-1")
        val shortcut = newShortcut(container)
        val canonical = "winns.game.steam.220"

        val result = runBlocking {
            // The single catalog profile's default width of 1600 ends up as screenSize 1600x720 in
            // the shortcut, alongside its profile id and source.
            engine.provisionAndLaunchGame(shortcutTargetId(container), canonical, listOf(catalogProfile(canonical)))
        }

        assertEquals(RuntimeLaunchResult.Dispatched, result)
        val extras = CaltaniaConfigDocumentEditor.readDesktopExtraData(shortcut.readText())
        assertEquals("profile-a", extras["winnsRunProfileId"])
        assertEquals(canonical, extras["winnsCanonicalGameId"])
        assertEquals("1600x720", extras["screenSize"])
        assertEquals("CATALOG", extras["winnsRunProfileSource"])
        assertEquals(shortcutTargetId(container), startedDisplay().getStringExtra("winns_runtime_target_id"))
    }

    @Test
    fun fallbackToBox64CopiesTheShortcutIntoABox64ContainerAndLaunchesIt() {
        // The FEX container differs only by winnsRuntimeFamily in its extras; the Box64 container
        // already holds a shortcut with another file name, so the copied Game.desktop sits beside
        // it.
        val fex = newContainer(context, "FEX", mapOf("winnsRuntimeFamily" to "FEX_ARM64EC"))
        newShortcut(fex)
        val box64 = newContainer(context, "Box64")
        newShortcut(box64, fileName = "Other.desktop")

        val result = runBlocking { engine.fallbackGameToBox64(shortcutTargetId(fex), "") }

        assertEquals(RuntimeLaunchResult.Dispatched, result)
        // The copy keeps the file name Game.desktop in the Box64 container's user Desktop, and the
        // display is started for that container's shortcut.
        assertTrue(File(box64.userDir, "Desktop/Game.desktop").isFile)
        val intent = startedDisplay()
        assertEquals(box64.id, intent.getIntExtra("container_id", 0))
        assertEquals(shortcutTargetId(box64), intent.getStringExtra("winns_runtime_target_id"))
    }

    @Test
    fun sessionResultIsPeekedAsANoticeUntilAcknowledged() {
        val container = newContainer(context, "winNS-1")
        assertEquals(RuntimeLaunchResult.Dispatched, engine.launch("desktop:${container.id}"))
        // Finishing the display right after setup ends the session, and its result is recorded as
        // FAILED_TO_START.
        Robolectric.buildActivity(XServerDisplayActivity::class.java, startedDisplay()).setup().apply {
            get().finish()
            pause().stop().destroy()
        }

        // restoreRuntimeSessionNotice takes the peek function and an acknowledge callback; the
        // result stays available to peek until it is acknowledged by session id, after which peek
        // returns null.
        val notice = restoreRuntimeSessionNotice(engine::peekLatestSessionResult) { engine.acknowledgeSessionResult(it) }

        assertEquals("desktop:${container.id}", notice?.targetId)
        assertEquals(RuntimeSessionResult.Outcome.FAILED_TO_START, engine.peekLatestSessionResult()?.outcome)
        assertTrue(engine.acknowledgeSessionResult(notice!!.sessionId))
        assertNull(engine.peekLatestSessionResult())
    }
}
