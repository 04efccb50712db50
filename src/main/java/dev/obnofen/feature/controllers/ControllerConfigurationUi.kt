/*
 * Immutable configuration screen state that rejects any dead-zone percentage outside
 * DEAD_ZONE_PERCENT_RANGE.
 */
package dev.obnofen.feature.controllers

public data class ControllerConfigurationUi(
    val layoutPreset: ControllerLayoutPreset = ControllerLayoutPreset.STANDARD,
    val stickDeadZonePercent: Int = 12,
    val triggerDeadZonePercent: Int = 5,
) {
    /**
     * Failing either check throws IllegalArgumentException, and copy() runs these checks too.
     */
    init {
        require(stickDeadZonePercent in DEAD_ZONE_PERCENT_RANGE)
        require(triggerDeadZonePercent in DEAD_ZONE_PERCENT_RANGE)
    }
}
