/*
 * Names the stick, trigger and hat axes a gamepad reports.
 */
package dev.obnofen.input.controller

enum class GamepadAxis {
    LEFT_X,
    LEFT_Y,
    RIGHT_X,
    RIGHT_Y,
    LEFT_TRIGGER,
    RIGHT_TRIGGER,
    HAT_X,
    HAT_Y,
}
