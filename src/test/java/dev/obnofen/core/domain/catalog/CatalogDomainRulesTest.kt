/*
 * Covers several catalog rules: mapping a CatalogGameEntry to a library identity, the run-profile
 * environment policy, validation in RunProfileConfiguration, and which GameSaveRule instances can
 * be resolved. The configuration and rule helpers fill every field with fixed values. That way
 * each test changes only the fields it is about.
 */
package dev.obnofen.core.domain.catalog

import dev.obnofen.core.model.GameId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogDomainRulesTest {
    /**
     * Title and publisher are fixed. externalId defaults to empty, which the local-entry test
     * relies on.
     */
    private fun entry(gameId: String, source: String, externalId: String = "") =
        CatalogGameEntry(gameId = gameId, title = "Game", publisher = "P", source = source, sourceExternalId = externalId)

    @Test
    fun steamEntriesMapToTheirLibraryIdentityOnlyWhenTheIdsAgree() {
        // The game id and the external id name the same app, so the mapping succeeds.
        val identity = entry("winns.game.steam.570", "steam", "570").toLibraryGameIdentityOrNull()
        assertEquals(GameId("winns.game.steam.570"), identity!!.canonicalGameId)

        // The external id 570 disagrees with the 571 in the game id, so no identity is returned.
        assertNull(entry("winns.game.steam.571", "STEAM", "570").toLibraryGameIdentityOrNull())
        // "0570" is not a canonical app id, so the entry maps to nothing even though the game id
        // ends in 570.
        assertNull(entry("winns.game.steam.570", "STEAM", "0570").toLibraryGameIdentityOrNull())
    }

    @Test
    fun localEntriesFallBackToTheGameIdWhenTheExternalIdIsBlank() {
        // With both source and external id blank, the game id alone supplies the local identity.
        assertEquals(
            GameId("winns.game.local.abc"),
            entry("winns.game.local.abc", "", "").toLibraryGameIdentityOrNull()!!.canonicalGameId,
        )
        // A WINNS source whose external id repeats the whole game id maps to the same local
        // identity.
        assertEquals(
            GameId("winns.game.local.abc"),
            entry("winns.game.local.abc", "WINNS", "winns.game.local.abc").toLibraryGameIdentityOrNull()!!.canonicalGameId,
        )
        // The external id "other" differs from the game id's suffix, so a LOCAL entry gives null.
        assertNull(entry("winns.game.local.abc", "LOCAL", "other").toLibraryGameIdentityOrNull())
        // An unrecognised source with a non-local game id also gives null.
        assertNull(entry("epic.123", "EPIC", "123").toLibraryGameIdentityOrNull())
    }

    @Test
    fun environmentPolicyProtectsRuntimeVariablesAndEveryFexName() {
        // Names are trimmed and compared without regard to case, so " path " and "ld_preload" are
        // protected. Any name starting with FEX_ in any case is protected as well.
        assertTrue(RunProfileEnvironmentPolicy.isProtected(" path "))
        assertTrue(RunProfileEnvironmentPolicy.isProtected("ld_preload"))
        assertTrue(RunProfileEnvironmentPolicy.isProtected("FEX_ANYTHING"))
        assertFalse(RunProfileEnvironmentPolicy.isProtected("DXVK_HUD"))

        // sanitize trims keys and drops protected names (WINEPREFIX, Fex_TSO), a name containing
        // '=' and an empty name. Only DXVK_HUD is left, mapped to its value.
        assertEquals(
            mapOf("DXVK_HUD" to "fps"),
            RunProfileEnvironmentPolicy.sanitize(
                mapOf(" DXVK_HUD " to "fps", "WINEPREFIX" to "/x", "A=B" to "1", "" to "2", "Fex_TSO" to "1"),
            ),
        )
    }

    @Test
    fun runProfileConfigurationRejectsProtectedVariablesAndMissingBox64Preset() {
        // Both calls must construct without throwing: BOX64_WINE with a preset, and FEX_ARM64EC
        // with no preset at all.
        configuration(RuntimeFamily.BOX64_WINE, "default", mapOf("DXVK_HUD" to "1"))
        configuration(RuntimeFamily.FEX_ARM64EC, null, emptyMap())

        // A protected variable among the environment variables makes construction throw.
        assertThrows(IllegalArgumentException::class.java) {
            configuration(RuntimeFamily.BOX64_WINE, "default", mapOf("LD_LIBRARY_PATH" to "/x"))
        }
        // A blank preset counts as missing for BOX64_WINE.
        assertThrows(IllegalArgumentException::class.java) { configuration(RuntimeFamily.BOX64_WINE, " ", emptyMap()) }
    }

    @Test
    fun onlyActiveWindowsRulesWithoutIssuesAreResolved() {
        // Eligibility needs ACTIVE status, a WINDOWS guest OS and no issues. Each assertion below
        // breaks exactly one of these.
        assertTrue(rule().isEligibleForResolution())
        assertFalse(rule(status = SaveMetadataStatus.CANDIDATE).isEligibleForResolution())
        assertFalse(rule(guestOs = SaveGuestOs.LINUX).isEligibleForResolution())
        assertFalse(rule(issues = setOf(SaveMetadataIssue.UNSAFE_PATH)).isEligibleForResolution())
    }

    /**
     * Every field except family, preset and environment is fixed, so each call tests only those
     * three.
     */
    private fun configuration(family: RuntimeFamily, box64Preset: String?, env: Map<String, String>) =
        RunProfileConfiguration(
            runtimeFamily = family,
            hostAbi = HostAbi.AARCH64_GLIBC,
            wineAbi = WineAbi.X86_64_WOW64,
            guestMachine = GuestMachine.AMD64,
            containerVariant = null,
            emulator = null,
            box64Version = null,
            box64Preset = box64Preset,
            fexVersion = null,
            fexPreset = null,
            tsoEnabled = null,
            x87ReducedPrecision = null,
            wineVersion = "wine-10",
            graphicsDriver = null,
            graphicsDriverVersion = null,
            dxWrapper = null,
            dxvkVersion = null,
            vkd3dVersion = null,
            audioDriver = null,
            syncMode = "esync",
            cpuAffinityMask = 0L,
            resolution = RunProfileResolution(1280, 720),
            videoMemoryMb = null,
            dllOverrides = emptyMap(),
            environmentVariables = env,
        )

    /**
     * The defaults describe an eligible rule, and callers override one of status, guestOs or
     * issues.
     */
    private fun rule(
        status: SaveMetadataStatus = SaveMetadataStatus.ACTIVE,
        guestOs: SaveGuestOs = SaveGuestOs.WINDOWS,
        issues: Set<SaveMetadataIssue> = emptySet(),
    ) = GameSaveRule(
        ruleId = "r1",
        revision = 1,
        status = status,
        kind = SavePathKind.DIRECTORY,
        guestOs = guestOs,
        stores = setOf(SaveStore.STEAM),
        editions = emptySet(),
        rootToken = SavePathRoot.WIN_DOCUMENTS,
        pathTemplate = "My Games/Game",
        glob = null,
        recursive = true,
        excludes = emptyList(),
        tags = emptySet(),
        conditions = emptyList(),
        source = null,
        confidence = SaveRuleConfidence.MATCHED,
        issues = issues,
        rawFields = emptyMap(),
    )
}
