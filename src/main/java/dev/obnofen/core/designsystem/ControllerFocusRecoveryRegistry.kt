/*
 * Keeps track of which focus requester should get focus back once a recovery is over, so
 * controller focus can return after pointer use. remember records each focus change.
 * claimPointerOwnership or captureRecoveryTarget copies the last focused requester into a pending
 * target. restoreLastFocus picks a target by priority: a default registered while the pointer
 * owned input, then the pending target, then the last focused requester, then the newest default.
 * finishRecovery keeps any requester focused elsewhere during recovery and clears the recovery
 * state.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.focus.FocusRequester

class ControllerFocusRecoveryRegistry {
    private val defaultTargets = linkedSetOf<FocusRequester>()
    private var lastFocused: FocusRequester? = null
    private var pendingRecovery: FocusRequester? = null
    private var fallbackFocused: FocusRequester? = null
    /**
     * While true, newly registered defaults are also added to pointerOwnedDefaultTargets, which
     * restoreLastFocus prefers over every other candidate.
     */
    private var pointerOwnsInput = false
    private val pointerOwnedDefaultTargets = linkedSetOf<FocusRequester>()

    /**
     * The guard runs the reset only on the first claim, so repeated claims keep the pending target
     * captured the first time.
     */
    fun claimPointerOwnership() {
        if (!pointerOwnsInput) {
            pointerOwnedDefaultTargets.clear()
            pendingRecovery = lastFocused
            fallbackFocused = null
        }
        pointerOwnsInput = true
    }

    fun releasePointerOwnership() {
        pointerOwnsInput = false
    }

    val isPointerOwned: Boolean get() = pointerOwnsInput

    fun registerDefaultTarget(requester: FocusRequester) {
        // Removing before adding moves a re-registered requester to the end of the linked set, so
        // lastOrNull returns the most recently registered one.
        defaultTargets.remove(requester)
        defaultTargets += requester
        if (pointerOwnsInput) {
            pointerOwnedDefaultTargets.remove(requester)
            pointerOwnedDefaultTargets += requester
        }
    }

    fun unregisterDefaultTarget(requester: FocusRequester) {
        defaultTargets.remove(requester)
        pointerOwnedDefaultTargets.remove(requester)
    }

    /**
     * If no recovery is pending, this requester becomes the last focused. If the pending target
     * regains focus, recovery is complete. Any other requester is only held as a fallback until
     * finishRecovery.
     */
    fun remember(requester: FocusRequester) {
        val pending = pendingRecovery
        when {
            pending == null -> lastFocused = requester
            pending == requester -> {
                lastFocused = requester
                pendingRecovery = null
                fallbackFocused = null
                pointerOwnedDefaultTargets.clear()
            }
            else -> fallbackFocused = requester
        }
    }

    fun forget(requester: FocusRequester) {
        if (lastFocused == requester) lastFocused = null
        if (pendingRecovery == requester) pendingRecovery = null
        if (fallbackFocused == requester) fallbackFocused = null
        unregisterDefaultTarget(requester)
    }

    fun captureRecoveryTarget() {
        pendingRecovery = lastFocused
        fallbackFocused = null
    }

    fun hasPendingRecovery(): Boolean = pendingRecovery != null

    // Returns false when there is no restorable target or the focus request
    // fails; otherwise returns the result of requestFocus().
    fun restoreLastFocus(): Boolean {
        val pointerDefault = pointerOwnedDefaultTargets.lastOrNull()
        // A pointer-era default replaces the pending target, so remember counts recovery as
        // complete when that default receives focus.
        if (pointerDefault != null) pendingRecovery = pointerDefault
        val target = pointerDefault
            ?: pendingRecovery
            ?: lastFocused
            ?: defaultTargets.lastOrNull()
            ?: return false
        // An exception from requestFocus, for example when the requester is not attached, is
        // turned into false.
        return runCatching { target.requestFocus(); true }.getOrDefault(false)
    }

    fun finishRecovery() {
        // A requester that took focus during recovery, other than the pending target, becomes the
        // new last focused.
        fallbackFocused?.let { lastFocused = it }
        pendingRecovery = null
        fallbackFocused = null
        pointerOwnedDefaultTargets.clear()
    }
}
