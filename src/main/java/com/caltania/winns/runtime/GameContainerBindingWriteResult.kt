/*
 * Gives the result of writing a binding: bound, with a snapshot and shortcut flag, or rejected
 * with a reason.
 */
package com.caltania.winns.runtime

sealed interface GameContainerBindingWriteResult {
    data class Bound(
        val snapshot: GameContainerBindingSnapshot,
        val shortcutCreated: Boolean,
    ) : GameContainerBindingWriteResult

    data class Rejected(
        val reason: String,
    ) : GameContainerBindingWriteResult
}
