/*
 * Enums for real (their ordinals and names are stored in configs and preferences); the handler
 * itself is a plain stand-in for the engine's gamepad bridge into Wine: it keeps the vibration
 * settings, and a test vibration has no device to reach in this build.
 */
package com.caltania.winhandler;

public class GamepadHandler {
    /** Stored by ordinal in a shortcut's preferredInputApi. */
    public enum PreferredInputApi { AUTO, DINPUT, XINPUT, BOTH }

    /** The vibration mode spinner lists these in declaration order. */
    public enum VibrationMode { OFF, DEVICE, CONTROLLER, BOTH }

    private VibrationMode vibrationMode = VibrationMode.CONTROLLER;
    private float vibrationIntensity = 1.0f;

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public float getVibrationIntensity() {
        return vibrationIntensity;
    }

    public void setVibrationIntensity(float vibrationIntensity) {
        this.vibrationIntensity = vibrationIntensity;
    }

    public void testVibrate(int durationMillis) {}
}
