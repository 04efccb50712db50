/*
 * Holds the live state of a controller test screen. start() activates it, key and motion events
 * update one immutable snapshot for their source device, and holding the primary home key ends the
 * session. Events that arrive while the session is inactive are ignored.
 */
package dev.obnofen.feature.controllers

import kotlin.collections.associate
import kotlin.collections.take

// State holder for controller probe sessions; not an Android lifecycle owner.
public class ControllerProbeSession {
    private var deviceId: Int? = null
    private var exitPressedAt: Long? = null
    public var snapshot: ControllerProbeSnapshot = ControllerProbeSnapshot(); private set
    public fun start() { clear(); snapshot = snapshot.copy(active = true) }
    public fun clear() { snapshot = ControllerProbeSnapshot(); deviceId = null; exitPressedAt = null }
    public fun stop() = clear()
    public fun deviceRemoved(id: Int) { if (deviceId == id) stop() }
    private fun select(id: Int, name: String) {
        // An event from another device replaces the whole snapshot, which drops its pressed keys,
        // axes and any pending exit hold.
        if (deviceId == null || id != deviceId) {
            snapshot = ControllerProbeSnapshot(active = true, deviceName = name)
            exitPressedAt = null
            deviceId = id
        }
    }
    public fun key(deviceId: Int, deviceName: String, name: String, pressed: Boolean, eventTimeMillis: Long, isPrimaryHome: Boolean, canceled: Boolean) {
        if (!snapshot.active) { return }
        select(deviceId, deviceName)
        if (isPrimaryHome) {
            if (pressed && exitPressedAt == null) exitPressedAt = eventTimeMillis
            // A press at 5000 and a release at 6200 give 1200 ms, so the session stops unless the
            // release was canceled.
            if (!pressed) {
                // Holding the exit key for at least a second ends the session.
                val held = exitPressedAt?.let { eventTimeMillis - it >= 1_000L } == true
                exitPressedAt = null
                if (held && !canceled) { stop(); return }
            }
        }
        // A canceled press counts as a release, so it shows ↑ and removes the key. The pressed set
        // is capped at MAX_PRESSED names.
        snapshot = snapshot.copy(
            lastEvent = "$name ${if (pressed && !canceled) "↓" else "↑"}",
            pressed = if (pressed && !canceled) (snapshot.pressed + name).take(MAX_PRESSED).toSet() else snapshot.pressed - name,
        )
    }
    public fun motion(deviceId: Int, deviceName: String, axisValues: Map<String, Number>) {
        if (!snapshot.active) { return }
        select(deviceId, deviceName)
        // Non-finite values are dropped before the MAX_AXES cut. The axes map is replaced, so axes
        // missing from this event disappear.
        snapshot = snapshot.copy(axes = axisValues.filterValues { v -> v.toFloat().isFinite() }.entries.take(MAX_AXES).associate { it.key to it.value.toFloat() })
    }
    private companion object {
        const val MAX_AXES: Int = 32
        const val MAX_PRESSED: Int = 64
    }
}
