/*
 * Names the two outcomes that controller key codes are mapped to.
 */
package dev.obnofen.core.designsystem

enum class HandheldDialogControllerAction {
    CONFIRM,
    BACK,
}
