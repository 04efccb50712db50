/*
 * The four D-pad directions a focus move can take.
 */
package dev.obnofen.input.controller

enum class FocusDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT,
}
