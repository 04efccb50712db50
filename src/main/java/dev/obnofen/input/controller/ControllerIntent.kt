package dev.obnofen.input.controller

/** What a controller input asks the UI to do. */
sealed interface ControllerIntent {
    data class Move(val direction: FocusDirection) : ControllerIntent
}
