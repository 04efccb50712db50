/*
 * Decides how the manual-configuration marker gates automatic provisioning, which runtime fields
 * run profiles own, and whether two graphics or wrapper config strings mean the same settings.
 * When the marker pins the configuration, candidate preflight is bypassed; otherwise the first
 * candidate that maps and validates is used.
 */
package com.caltania.winns.runtime

import com.caltania.container.DXWrappers
import com.caltania.container.GraphicsDrivers
import com.caltania.winns.runtime.profile.CaltaniaContainerProvisioningData
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.catalog.CatalogRunProfile

/** Centralized semantics for the manual-configuration marker. */
internal object LocalRuntimeOverridePolicy {
    /**
     * Only the exact value "1" pins; null or any other text leaves automatic provisioning allowed.
     */
    @JvmStatic
    fun isPinned(value: String?): Boolean = value == "1"

    fun mayAutoProvision(value: String?): Boolean = !isPinned(value)

    internal fun preflightCandidates(
        localRuntimeOverrideValue: String?,
        candidates: List<CatalogRunProfile>,
        map: (CatalogRunProfile) -> CaltaniaContainerProvisioningData,
        validate: (CaltaniaContainerProvisioningData) -> String?,
    ): RunProfileCandidatePreflightResult = if (isPinned(localRuntimeOverrideValue)) {
        // A pinned configuration never calls map or validate for any candidate.
        RunProfileCandidatePreflightResult.UseUserConfiguration
    } else {
        RunProfileCandidatePreflight.firstUsable(candidates, map, validate)
    }

    /**
     * Each listed field is owned by the run profile and returns true; every other field returns
     * false.
     */
    fun isProfileOwned(field: RuntimeConfigField): Boolean = when (field) {
        RuntimeConfigField.SCREEN_SIZE,
        RuntimeConfigField.GRAPHICS_DRIVER,
        RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
        RuntimeConfigField.DX_WRAPPER,
        RuntimeConfigField.DX_WRAPPER_CONFIG,
        RuntimeConfigField.AUDIO_DRIVER,
        RuntimeConfigField.AUDIO_DRIVER_CONFIG,
        RuntimeConfigField.ENV_VARS,
        RuntimeConfigField.BOX64_PRESET,
        RuntimeConfigField.FORCE_FULLSCREEN,
        -> true
        else -> false
    }

    @JvmStatic
    fun graphicsConfigEquivalent(driver: String, left: String, right: String): Boolean {
        val leftSet = GraphicsDrivers.parseConfigs(driver, left)
        val rightSet = GraphicsDrivers.parseConfigs(driver, right)
        // Parsed entries are compared pairwise by position through toString, so strings written
        // differently can still match when they parse the same.
        return leftSet.indices.all { leftSet[it].toString() == rightSet[it].toString() }
    }

    @JvmStatic
    fun dxWrapperConfigEquivalent(wrapper: String, left: String, right: String): Boolean {
        val leftSet = DXWrappers.parseConfigs(wrapper, left)
        val rightSet = DXWrappers.parseConfigs(wrapper, right)
        return leftSet.indices.all { leftSet[it].toString() == rightSet[it].toString() }
    }

}
