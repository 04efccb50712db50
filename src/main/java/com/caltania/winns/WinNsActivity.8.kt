package com.caltania.winns

import android.content.Intent
import android.hardware.input.InputManager
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.caltania.MainActivity
import com.caltania.winns.input.AndroidControllerDeviceRegistry
import dev.obnofen.input.android.AndroidControllerInputAdapter
import dev.obnofen.input.android.ControllerContinuousInputHandler
import dev.obnofen.input.android.toAndroidKeyCode
import dev.obnofen.input.controller.FocusDirection
import org.json.JSONArray
import org.json.JSONObject

// Input dispatch, controller device listening, lifecycle teardown and the diagnostic
// report builder of the activity. Members used here and declared elsewhere in the class:
//   private fun setLastControllerInput(s: String)
//   internal val runtimeEngine: CaltaniaRuntimeEngine
//   private val inputManager: InputManager
//   private val controllerProbe: AndroidControllerProbe
//   internal val storageAttention: StorageAttentionViewModel
class WinNsActivity : AppCompatActivity(),
    InputManager.InputDeviceListener {
    private var dispatchControllerNavigation: ((() -> Unit) -> Unit)? = null
    private val controllerInput = AndroidControllerInputAdapter()
    private val controllerRegistry = AndroidControllerDeviceRegistry()
    private val continuousInputHandler: ControllerContinuousInputHandler by lazy {
        ControllerContinuousInputHandler(::onContinuousInput)
    }
    /**
     * Both stay 0 until the first controller motion, so earlier synthetic keys carry device 0 and
     * source 0.
     */
    private var lastMotionDeviceId: Int = 0
    private var lastMotionSource: Int = 0

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!controllerInput.isControllerKey(event)) return super.dispatchKeyEvent(event)
        // A key the probe consumes stops here, skipping both the last-input label and remapping.
        if (controllerProbe.key(event)) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only presses are recorded, so one press updates the label once rather than again on
            // release.
            setLastControllerInput(KeyEvent.keyCodeToString(event.keyCode))
        }
        val remapped = controllerInput.remapForCompose(event)
        // A null remap means the key needs no change, so the original event is sent.
        return super.dispatchKeyEvent(remapped ?: event)
    }

    // Turns a continuous stick/hat direction into a synthetic down/up key pair
    // carrying the device and source of the last controller motion.
    private fun onContinuousInput(direction: FocusDirection, repeated: Boolean) {
        setLastControllerInput(direction.name)
        val keyCode = direction.toAndroidKeyCode()
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(
            now,
            now,
            KeyEvent.ACTION_DOWN,
            keyCode,
            if (repeated) 1 else 0,
            0,
            lastMotionDeviceId,
            0,
            0,
            lastMotionSource,
        )
        // The up event copies the down's times, device and source, changing only the action.
        val up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP)
        val dispatch: () -> Unit = {
            super.dispatchKeyEvent(down)
            super.dispatchKeyEvent(up)
        }
        // When a navigation wrapper is set it decides how and when the pair runs; with none, the
        // pair is sent immediately.
        dispatchControllerNavigation?.invoke(dispatch) ?: dispatch()
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (!controllerInput.isControllerMotion(event)) {
            return super.dispatchGenericMotionEvent(event)
        }
        if (controllerProbe.motion(event)) return true
        // Recorded before handleMotion so any key it generates from this event carries this device
        // and source.
        lastMotionDeviceId = event.deviceId
        lastMotionSource = event.source
        continuousInputHandler.handleMotion(event)
        // Controller motion is always reported as handled and never reaches the default dispatch.
        return true
    }

    internal fun legacyMainIntent(menuItemId: Int): Intent =
        Intent(this, MainActivity::class.java).putExtra("selected_menu_item_id", menuItemId)

    override fun onInputDeviceAdded(deviceId: Int) {
        controllerRegistry.refreshDevice(deviceId)
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        controllerRegistry.refreshDevice(deviceId)
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        controllerProbe.removed(deviceId)
        continuousInputHandler.onDeviceRemoved(deviceId)
        controllerRegistry.removeDevice(deviceId)
    }

    override fun onPause() {
        controllerProbe.setActive(false)
        storageAttention.setForeground(false)
        continuousInputHandler.reset()
        super.onPause()
    }

    override fun onDestroy() {
        continuousInputHandler.reset()
        inputManager.unregisterInputDeviceListener(this)
        super.onDestroy()
    }

    internal fun buildDiagnosticReport(): String {
        val state = runtimeEngine.snapshot()
        return JSONObject().apply {
            put("schemaVersion", 2)
            put("scope", "LOCAL_ONLY_NOT_AUTOMATICALLY_UPLOADED")
            put("appVersion", "11.0")
            put("appBuild", 27)
            put("generatedAtEpochMillis", System.currentTimeMillis())
            put("applicationId", packageName)
            put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("sdk", Build.VERSION.SDK_INT))
            put("runtimeReady", state.ready)
            put("wineVersion", state.wineVersion)
            put("targets", JSONArray().apply {
                state.targets.forEach { target ->
                    put(JSONObject()
                        .put("id", target.id)
                        .put("kind", target.kind.name)
                        .put("title", target.title)
                        .put("screenSize", target.screenSize)
                        .put("graphicsDriver", target.graphicsDriver)
                        .put("dxWrapper", target.dxWrapper)
                        .put("box64Preset", target.box64Preset))
                }
            })
        }.toString(2)
    }
}
