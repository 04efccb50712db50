package dev.obnofen.feature.controllers

import dev.obnofen.core.domain.ProductPreferences

/**
 * Tracks accepted controller-configuration writes so that their preference echoes can be
 * recognized.
 */
internal class ControllerPreferenceEchoQueue(
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    private data class CommitEcho(
        val revision: Long,
        val value: ProductPreferences,
    )

    private val entries = ArrayDeque<CommitEcho>()

    init {
        require(capacity > 0) { "Controller preference echo capacity must be positive" }
    }

    /** Records an accepted local write. Revisions must remain strictly increasing. */
    fun record(
        revision: Long,
        value: ProductPreferences,
    ) {
        // An empty queue compares against 0, so after clear or full consumption any positive
        // revision is accepted again.
        check(revision > (entries.lastOrNull()?.revision ?: 0L)) {
            "Controller preference commit revisions must increase"
        }
        // When the queue is full, the oldest echo is dropped, and its later echo will no longer be
        // recognized.
        if (entries.size == capacity) {
            entries.removeFirst()
        }
        entries.addLast(CommitEcho(revision, value))
    }

    /** Consumes through the newest matching echo while leaving newer distinct values in flight. */
    fun consume(value: ProductPreferences): Boolean {
        val matched = entries.lastOrNull { echo -> echo.value == value } ?: return false
        // Removes every entry up to and including the match. Older entries count as superseded,
        // and newer ones stay.
        while (entries.isNotEmpty() && entries.removeFirst().revision != matched.revision) {
            // The element was just removed by the condition above.
        }
        return true
    }

    /** Clears all recorded write echoes. */
    fun clear() {
        entries.clear()
    }

    private companion object {
        /** Default bound on the number of retained write echoes. */
        const val DEFAULT_CAPACITY: Int = 16
    }
}
