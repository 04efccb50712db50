/*
 * Tracks which Android input devices count as physical controllers and publishes them through a
 * StateFlow as a list of ControllerDevice sorted by name. refresh rebuilds the whole id set from
 * every device id. refreshDevice and removeDevice change a single id and report the result as a
 * ControllerMembershipChange. Every path ends in publishDevices, which looks up each stored id
 * again through deviceById and converts it. Both constructor lambdas default to InputDevice's
 * static lookups and can be replaced.
 */
package com.caltania.winns.input

import android.view.InputDevice
import dev.obnofen.input.controller.ControllerCapabilities
import dev.obnofen.input.controller.ControllerConnection
import dev.obnofen.input.controller.ControllerDevice
import dev.obnofen.input.controller.ControllerFamily
import dev.obnofen.input.controller.ControllerId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AndroidControllerDeviceRegistry(
    private val deviceIds: () -> IntArray = InputDevice::getDeviceIds,
    private val deviceById: (Int) -> InputDevice? = InputDevice::getDevice,
) {
    /**
     * Insertion-ordered ids of devices judged to be controllers. The published list is always
     * rebuilt from this set rather than edited in place.
     */
    private val connectedIds = linkedSetOf<Int>()
    private val mutableDevices = MutableStateFlow<List<ControllerDevice>>(emptyList())
    val devices: StateFlow<List<ControllerDevice>> = mutableDevices.asStateFlow()

    fun refresh() {
        connectedIds.clear()
        deviceIds().forEach { deviceId ->
            if (deviceById(deviceId)?.isController == true) connectedIds += deviceId
        }
        publishDevices()
    }

    fun refreshDevice(deviceId: Int): ControllerMembershipChange =
        updateMembership(deviceId, deviceById(deviceId)?.isController == true)

    fun removeDevice(deviceId: Int): ControllerMembershipChange =
        updateMembership(deviceId, isController = false)

    /**
     * availabilityChanged is true only when the set flips between empty and non-empty. Adding id 7
     * to an empty set gives true, while adding a second id gives false. A duplicate add, or
     * removing an absent id, still republishes and reports wasController equal to isController.
     */
    internal fun updateMembership(deviceId: Int, isController: Boolean): ControllerMembershipChange {
        val wasEmpty = connectedIds.isEmpty()
        val wasController = deviceId in connectedIds
        if (isController) connectedIds += deviceId else connectedIds -= deviceId
        publishDevices()
        return ControllerMembershipChange(
            deviceId = deviceId,
            wasController = wasController,
            isController = isController,
            availabilityChanged = wasEmpty != connectedIds.isEmpty(),
        )
    }

    private fun publishDevices() {
        // An id whose lookup now returns null is left out of the list but stays in connectedIds
        // until it is removed or refreshed. Sorting by display name keeps the order independent of
        // connection order.
        mutableDevices.value = connectedIds
            .mapNotNull { id -> deviceById(id)?.toControllerDevice() }
            .sortedBy(ControllerDevice::displayName)
    }

    private val InputDevice.isController: Boolean
        get() = isPhysicalControllerSource(isVirtual, sources)

    private fun InputDevice.toControllerDevice(): ControllerDevice {
        val declaredName = name
        // The family comes from case-insensitive substrings of the device name, checked in this
        // order. A name containing both "xbox" and "switch" is therefore classed as XBOX.
        val family = when {
            "playstation" in declaredName.lowercase() ||
                "dualsense" in declaredName.lowercase() ||
                "dualshock" in declaredName.lowercase() -> ControllerFamily.PLAYSTATION
            "xbox" in declaredName.lowercase() -> ControllerFamily.XBOX
            "nintendo" in declaredName.lowercase() ||
                "switch" in declaredName.lowercase() -> ControllerFamily.NINTENDO_COMPATIBLE
            else -> ControllerFamily.GENERIC
        }
        // Only motion ranges from joystick or gamepad sources feed axisCount and trigger
        // detection.
        val controllerRanges = motionRanges.filter { isControllerMotionSource(it.source) }
        // A blank descriptor or a blank name falls back to text built from the numeric device id.
        return ControllerDevice(
            id = ControllerId(descriptor.ifBlank { "android-device-$id" }),
            displayName = declaredName.ifBlank { "Controller $id" },
            family = family,
            capabilities = ControllerCapabilities(
                supportsVibration = vibratorManager.defaultVibrator.hasVibrator(),
                axisCount = controllerRanges.size,
                hasAnalogTriggers = controllerRanges.any { it.axis.hasAnalogTriggerAxis() },
            ),
            connection = ControllerConnection.UNKNOWN,
        )
    }

}
