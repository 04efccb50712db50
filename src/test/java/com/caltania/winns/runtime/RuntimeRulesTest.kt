/*
 * Plain JVM unit tests for runtime rules: the guest session idle policy, device-based run profile
 * selection, the drift policy for dedicated catalog profiles, and atomic rewriting of a shortcut's
 * Extra Data section confined to a root folder. No Android context is used, and files live in a
 * TemporaryFolder that JUnit removes after each test.
 */
package com.caltania.winns.runtime

import com.caltania.winns.runtime.profile.RunProfileDeviceFacts
import com.caltania.winns.runtime.profile.RunProfileDeviceSelector
import com.caltania.winns.runtime.profile.RunProfileSelection
import com.caltania.winns.runtime.session.GuestSessionLifecyclePolicy
import dev.obnofen.core.domain.catalog.RunProfileTier
import dev.obnofen.core.domain.catalog.RunProfileVulkanVersion
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RuntimeRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val game = "winns.game.steam.220"

    private fun device(renderer: String, vulkanMinor: Int) =
        RunProfileDeviceFacts(renderer, "SM8550", 1, vulkanMinor, 8L shl 30)

    @Test
    fun aGameSessionGoingQuietAfterLongWeakActivityGetsTheWholeIdleGraceAgain() {
        val policy = GuestSessionLifecyclePolicy(true, 0L)
        // Each observation sets only the time, whether the target is running, and the host guest
        // process count; all other counts are zero.
        fun evaluate(now: Long, targetRunning: Boolean = false, hostGuestProcesses: Int = 0) =
            policy.evaluate(GuestSessionLifecyclePolicy.Observation(now, false, targetRunning, 0, 0, 0, 0, hostGuestProcesses)).isTerminal

        assertFalse(evaluate(1_000L, targetRunning = true))
        assertFalse(evaluate(2_000L))
        // One host guest process counts as weak activity, so the session is still not terminal 28
        // seconds after the target stopped.
        assertFalse(evaluate(30_000L, hostGuestProcesses = 1))
        // One second after that activity ends the session is within a fresh idle grace; three
        // seconds after it, the session is terminal.
        assertFalse(evaluate(31_000L))
        assertTrue(evaluate(33_000L))
    }

    @Test
    fun profileSelectionKeepsWhatTheDeviceMeetsAndPrefersTheVerifiedTier() {
        val baseline = catalogProfile(game, profileId = "baseline")
        val adreno = catalogProfile(
            game,
            profileId = "adreno-740",
            tier = RunProfileTier.DEVICE_VERIFIED,
            gpuFamily = "Adreno 740",
            minimumVulkan = RunProfileVulkanVersion(1, 3),
        )
        fun select(device: RunProfileDeviceFacts) =
            (RunProfileDeviceSelector.select(game, listOf(baseline, adreno), device) as RunProfileSelection.Candidates)
                .profiles.map { it.profileId }

        // The Adreno 740 profile is kept only when the renderer matches its GPU family and the
        // Vulkan minimum is met, and then it comes first as DEVICE_VERIFIED; a 730 renderer or
        // Vulkan minor 1 leaves only the baseline.
        assertEquals(listOf("adreno-740", "baseline"), select(device("Adreno (TM) 740", 3)))
        assertEquals(listOf("baseline"), select(device("Adreno (TM) 730", 3)))
        assertEquals(listOf("baseline"), select(device("Adreno (TM) 740", 1)))
        // A profile whose canonical game id differs from the requested game is rejected outright
        // rather than filtered out.
        assertEquals(
            RunProfileSelection.Rejected("运行配置与当前游戏身份不一致"),
            RunProfileDeviceSelector.select("winns.game.steam.10", listOf(baseline), device("", 0)),
        )
    }

    @Test
    fun aDriftedDedicatedProfileIsKeptUntilTheCatalogPublishesAnotherRevision() {
        val drifted = AppliedDedicatedCatalogProfile(
            dedicated = true,
            runtimeGameId = "target-1",
            catalogBacked = true,
            profileId = "profile-a",
            revision = 2,
            bindingSignature = "sig",
            runtimeSettingsMatchProfile = false,
        )
        fun keep(applied: AppliedDedicatedCatalogProfile, revision: Int) =
            DedicatedCatalogProfileDriftPolicy.shouldPreserve(applied, "target-1", "profile-a", revision, "sig")

        // A dedicated, catalog-backed profile whose settings drifted is preserved while the
        // catalog revision is still 2; revision 3, settings that match again, or a non-dedicated
        // profile each stop preservation.
        assertTrue(keep(drifted, 2))
        assertFalse(keep(drifted, 3))
        assertFalse(keep(drifted.copy(runtimeSettingsMatchProfile = true), 2))
        assertFalse(keep(drifted.copy(dedicated = false), 2))
    }

    @Test
    fun extraDataUpdateRewritesInsideTheRootAndRefusesPathsOutsideOrThroughLinks() {
        val root = folder.newFolder("files").toPath()
        val desktop = Files.createDirectories(root.resolve("home/xuser-1/Desktop"))
        val shortcut = desktop.resolve("Game.desktop")
        Files.write(shortcut, "[Desktop Entry]\nName=Game\n\n[Extra Data]\nscreenSize=800x600\nold=1\n".toByteArray())
        val file = AtomicShortcutExtraDataFile(root)

        val result = file.update(shortcut) { mapOf("screenSize" to "1280x720", "old" to null, "added" to "x") }

        // Completed reports each touched key's previous value, null for a key that was absent. The
        // file keeps its other section and key order, drops old, updates screenSize in place and
        // appends added.
        assertEquals(ShortcutExtraDataUpdate.Completed(mapOf("screenSize" to "800x600", "old" to "1", "added" to null)), result)
        assertEquals(
            "[Desktop Entry]\nName=Game\n\n[Extra Data]\nscreenSize=1280x720\nadded=x\n",
            String(Files.readAllBytes(shortcut)),
        )
        // Asking for a value that is already present leaves the file alone and reports Unchanged.
        assertTrue(file.update(shortcut) { mapOf("added" to "x") } is ShortcutExtraDataUpdate.Unchanged)

        val outside = folder.newFile("Outside.desktop").toPath()
        // A file outside the root is rejected, and so is a path under the root that reaches the
        // desktop through a symbolic link, with the same message.
        assertEquals(ShortcutExtraDataUpdate.Rejected("快捷方式路径不在受信任的容器目录"), file.update(outside) { mapOf("a" to "b") })
        val link = Files.createSymbolicLink(root.resolve("linked"), desktop)
        assertEquals(
            ShortcutExtraDataUpdate.Rejected("快捷方式路径不在受信任的容器目录"),
            file.update(link.resolve("Game.desktop")) { mapOf("a" to "b") },
        )
    }
}
