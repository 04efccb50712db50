/*
 * Terminal states of a capture; NoSnapshot rejects COMPLETE.
 */
package dev.obnofen.data.save.capture

internal enum class SaveCaptureTerminalState {
    COMPLETE,
    EMPTY,
    MISSING,
    UNKNOWN,
    UNSUPPORTED,
    FAILED,
}
