/*
 * Result of one registry membership update, including any availability flip.
 */
package com.caltania.winns.input

internal data class ControllerMembershipChange(
    val deviceId: Int,
    val wasController: Boolean,
    val isController: Boolean,
    val availabilityChanged: Boolean,
)
