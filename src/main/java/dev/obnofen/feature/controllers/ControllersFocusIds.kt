/*
 * Names each controller focus target on the Controllers screens with a fixed slash-separated path
 * wrapped in FocusId, held as one shared instance per target. Every path starts with
 * "controllers/", then an area such as overview, game-input, config or actions, then the target
 * itself. Per-device targets are not stored but built on each call from a device id.
 */
package dev.obnofen.feature.controllers

import dev.obnofen.input.controller.FocusId

/**
 * Focus identities for the controller only. They contain no Compose node, View,
 * window, or screen-relative position.
 */
internal object ControllersFocusIds {
    val OverviewTest = FocusId("controllers/overview/test")
    val Bluetooth = FocusId("controllers/overview/bluetooth")
    val GameInput = FocusId("controllers/overview/game-input")
    val InputProfiles = FocusId("controllers/game-input/profiles")
    val Games = FocusId("controllers/game-input/games")
    val TestToggle = FocusId("controllers/test/toggle")
    val OverviewLayout = FocusId("controllers/overview/layout")
    private val OverviewCalibration = FocusId("controllers/overview/calibration")
    val OverviewClose = FocusId("controllers/overview/close")
    private val PairingReady = FocusId("controllers/change-grip/ready")
    val StandardLayout = FocusId("controllers/config/layout/standard")
    val NintendoLayout = FocusId("controllers/config/layout/nintendo-style")
    private val StickPrevious = FocusId("controllers/config/stick/previous")
    private val StickNext = FocusId("controllers/config/stick/next")
    private val TriggerPrevious = FocusId("controllers/config/trigger/previous")
    private val TriggerNext = FocusId("controllers/config/trigger/next")
    val Back = FocusId("controllers/actions/back")

    /**
     * Inserts the id unchanged, so "pad1" gives "controllers/devices/pad1"; an id containing
     * slashes adds further path segments.
     */
    fun device(deviceId: String): FocusId = FocusId("controllers/devices/$deviceId")
}
