package dev.obnofen.core.designsystem

import androidx.compose.ui.focus.FocusRequester
import dev.obnofen.input.controller.FocusId

/**
 * App-wide focus registry and non-touch focus gate for composed controller targets.
 *
 * Focus requests only reach the [FocusRequester] after [prepareForNonTouchFocus] allows them.
 */
internal class HandheldFocusCoordinator(
    private val prepareForNonTouchFocus: () -> Boolean,
    private val onDefaultTargetRegistered: (FocusRequester) -> Unit,
    private val onDefaultTargetUnregistered: (FocusRequester) -> Unit,
) {
    private val requesters = mutableMapOf<FocusId, FocusRequester>()
    private var focusedTarget: FocusId? = null
    private var defaultRecoveryTarget: FocusId? = null

    internal fun register(focusId: FocusId, requester: FocusRequester) {
        val existingRequester = requesters[focusId]
        // Registering the same requester again for an id is allowed. A different requester for an
        // id that is already held throws IllegalStateException.
        check(existingRequester == null || existingRequester == requester) {
            "Duplicate composed focus target: $focusId"
        }
        requesters[focusId] = requester
        val isDefaultTarget = defaultRecoveryTarget == focusId
        if (isDefaultTarget) {
            // This covers a default target id that was set before its requester was composed.
            // registerDefaultRecoveryTarget covers the opposite order.
            onDefaultTargetRegistered(requester)
        }
    }

    internal fun unregister(focusId: FocusId, requester: FocusRequester) {
        // Calls from a requester that is not the current one for this id are ignored, as are ids
        // that were never registered.
        if (requesters[focusId] != requester) return
        val isDefaultTarget = defaultRecoveryTarget == focusId
        if (isDefaultTarget) {
            // Only the requester is dropped. The default target id stays set, so registering the
            // id again notifies once more.
            onDefaultTargetUnregistered(requester)
        }
        requesters.remove(focusId)
        if (focusedTarget == focusId) focusedTarget = null
    }

    internal fun updateFocus(focusId: FocusId, hasFocus: Boolean) {
        if (hasFocus) {
            focusedTarget = focusId
        } else if (focusedTarget == focusId) {
            focusedTarget = null
        }
    }

    fun requestFocus(focusId: FocusId): Boolean {
        val requester = requesters[focusId] ?: return false
        // The gate is consulted only when a requester exists. A false result leaves focus
        // unchanged.
        if (!prepareForNonTouchFocus()) return false
        // Any exception from requestFocus is reported as false instead of propagating.
        return runCatching { requester.requestFocus() }.getOrDefault(false)
    }

    fun isFocused(focusId: FocusId): Boolean = focusedTarget == focusId

    /**
     * Makes [focusId] the default recovery target, notifying the previous target's requester that
     * it was unregistered and the new one, if already composed, that it was registered.
     */
    internal fun registerDefaultRecoveryTarget(focusId: FocusId) {
        if (defaultRecoveryTarget == focusId) return
        defaultRecoveryTarget?.let { previous ->
            requesters[previous]?.let(onDefaultTargetUnregistered)
        }
        defaultRecoveryTarget = focusId
        requesters[focusId]?.let(onDefaultTargetRegistered)
    }

    /** Removes the default target only while it is still [focusId]. */
    internal fun unregisterDefaultRecoveryTarget(focusId: FocusId) {
        if (defaultRecoveryTarget != focusId) return
        requesters[focusId]?.let(onDefaultTargetUnregistered)
        defaultRecoveryTarget = null
    }
}
