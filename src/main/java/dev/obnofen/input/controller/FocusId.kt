package dev.obnofen.input.controller

/** Names one focusable target on a screen; the focus coordinator keys its requesters by it. */
@JvmInline
value class FocusId(val value: String) {
    override fun toString(): String = value
}
