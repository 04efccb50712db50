/*
 * Picks the catalog run profiles that suit one game on this device and ranks them best first.
 * select keeps profiles tied to the game id and the newest revision of each profile id. It then
 * drops unverified non-baseline and withdrawn profiles, and keeps only those whose RAM, Vulkan,
 * GPU and SoC targets the device meets. The survivors are sorted by tier, score, revision and id.
 */
package com.caltania.winns.runtime.profile

import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.RunProfileTier

object RunProfileDeviceSelector {
    fun select(
        canonicalGameId: String,
        profiles: List<CatalogRunProfile>,
        device: RunProfileDeviceFacts,
    ): RunProfileSelection {
        // With no profiles at all, selection falls back to the user's own configuration rather
        // than rejecting.
        if (profiles.isEmpty()) return RunProfileSelection.UserConfiguration
        // Ids match exactly, or when one ends with a dot plus the other, so "pack.game" and "game"
        // match in either direction.
        val candidates = profiles
            .filter { profile ->
                profile.canonicalGameId == canonicalGameId ||
                    profile.canonicalGameId.endsWith(".$canonicalGameId") ||
                    canonicalGameId.endsWith(".${profile.canonicalGameId}")
            }
        // Profiles existed but none belonged to this game, which is a rejection rather than a
        // fallback.
        if (candidates.isEmpty()) return RunProfileSelection.Rejected("运行配置与当前游戏身份不一致")
        // Only the newest revision of each profile id is considered.
        val eligible = candidates
            .groupBy(CatalogRunProfile::profileId)
            .map { (_, versions) -> versions.maxBy(CatalogRunProfile::revision) }
            .filter { it.isVerified || it.tier == RunProfileTier.BASELINE }
            .filterNot(CatalogRunProfile::isWithdrawn)
            .filter { device.meets(it) }
            .sortedWith(compareByDescending<CatalogRunProfile> { it.selectionTierPriority() }
                .thenByDescending(CatalogRunProfile::rankScore)
                .thenByDescending(CatalogRunProfile::revision)
                .thenBy(CatalogRunProfile::profileId))
        // Profiles that fit the game but fail every filter still fall back to user configuration.
        return if (eligible.isEmpty()) RunProfileSelection.UserConfiguration else RunProfileSelection.Candidates(eligible)
    }

    /**
     * A higher number sorts first, so USER_TUNED leads and BASELINE comes last.
     */
    private fun CatalogRunProfile.selectionTierPriority(): Int = when (tier) {
        RunProfileTier.BASELINE -> 1
        RunProfileTier.UNKNOWN -> 2
        RunProfileTier.COMMUNITY_REPORTED -> 3
        RunProfileTier.DEVICE_VERIFIED -> 4
        RunProfileTier.USER_TUNED -> 5
    }

    private fun RunProfileDeviceFacts.meets(profile: CatalogRunProfile): Boolean {
        val minimum = profile.target
        if (totalRamBytes < minimum.minimumRamBytes) return false
        val required = minimum.minimumVulkanVersion
        // Majors are compared first and minors only when majors are equal: 1.3 meets 1.1, 2.0
        // meets 1.3, and 1.0 fails 1.1.
        if (vulkanMajor != required.major) {
            if (vulkanMajor < required.major) return false
        } else if (vulkanMinor < required.minor) return false
        return gpuRenderer.matchesTarget(minimum.gpuFamily, isGpu = true) &&
            socModel.matchesTarget(minimum.soc, isGpu = false)
    }

    private fun String.matchesTarget(requested: String?, isGpu: Boolean): Boolean {
        val normalizedRequest = requested?.trim().orEmpty()
        // A missing or blank target, or "universal", "all" or "any", accepts every device.
        if (normalizedRequest.isBlank() || normalizedRequest.equals("universal", ignoreCase = true) ||
            normalizedRequest.equals("all", ignoreCase = true) || normalizedRequest.equals("any", ignoreCase = true)
        ) return true
        val actual = normalizedHardwareName()
        // A device name that normalizes to empty cannot match a specific target.
        if (actual.isBlank()) return false
        if (isGpu) {
            // A target naming an Adreno model number passes only that exact number: "Adreno 740"
            // accepts "Adreno (TM) 740" but not 730.
            val requiredAdreno = ADRENO_NUMBER.find(normalizedRequest)?.groupValues?.getOrNull(1)
            val actualAdreno = ADRENO_NUMBER.find(this)?.groupValues?.getOrNull(1)
            if (requiredAdreno != null) return requiredAdreno == actualAdreno
            // Otherwise the target may list aliases split on slash, pipe or comma, and any one
            // matching is enough. Aliases under three characters never match.
            val aliases = normalizedRequest.split('/', '|', ',')
                .map(String::trim)
                .filter(String::isNotEmpty)
            if (aliases.isEmpty()) return false
            return aliases.any { alias ->
                val normalizedAlias = alias.normalizedHardwareName()
                (normalizedAlias == "adreno" && actual.contains("adreno")) ||
                    (normalizedAlias == "mali" && actual.contains("mali")) ||
                    (normalizedAlias.length >= 3 && actual.contains(normalizedAlias))
            }
        }
        // SoC matching is a substring test in either direction on normalized names, so "SM8550"
        // matches "sm8550ab".
        val requiredHardware = normalizedRequest.normalizedHardwareName()
        return actual.contains(requiredHardware) || requiredHardware.contains(actual)
    }

    /**
     * Lowercases and strips each non-alphanumeric run, so "Mali-G710 MC10" becomes "malig710mc10".
     */
    private fun String.normalizedHardwareName(): String =
        lowercase().replace(Regex("[^a-z0-9]+"), "")

    /**
     * Captures the three- or four-digit number after "adreno", ignoring case and any non-digits
     * between them.
     */
    private val ADRENO_NUMBER = Regex("""(?i)adreno[^0-9]*([0-9]{3,4})""")
}
