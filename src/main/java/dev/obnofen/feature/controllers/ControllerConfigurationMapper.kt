/*
 * Converts stored preferences into controller configuration screen state and back. The
 * confirm-button side picks the layout preset, and both dead-zone percentages pass through
 * unchanged.
 */
package dev.obnofen.feature.controllers

import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.ProductPreferences

public fun ProductPreferences.toControllerConfigurationUi(): ControllerConfigurationUi =
    ControllerConfigurationUi(
        layoutPreset = when (confirmButton) {
            ConfirmButtonPreference.SOUTH -> ControllerLayoutPreset.STANDARD
            ConfirmButtonPreference.EAST -> ControllerLayoutPreset.NINTENDO_STYLE
        },
        stickDeadZonePercent = stickDeadZonePercent,
        triggerDeadZonePercent = triggerDeadZonePercent,
    )

/**
 * Inverse of the mapping above, so a preset chosen in the UI round-trips to the same confirm
 * button.
 */
public fun ControllerLayoutPreset.toConfirmButtonPreference(): ConfirmButtonPreference =
    when (this) {
        ControllerLayoutPreset.STANDARD -> ConfirmButtonPreference.SOUTH
        ControllerLayoutPreset.NINTENDO_STYLE -> ConfirmButtonPreference.EAST
    }
