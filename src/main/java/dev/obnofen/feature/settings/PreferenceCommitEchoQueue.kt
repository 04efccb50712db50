package dev.obnofen.feature.settings

import dev.obnofen.core.domain.ProductPreferences

/**
 * Bounded queue of commit echoes. Matching a value consumes the matching entry and any older
 * entries; the oldest entry is dropped when the queue is full.
 */
class PreferenceCommitEchoQueue(private val capacity: Int = 16) {
    private data class CommitEcho(val revision: Long, val value: ProductPreferences)

    private val entries = ArrayDeque<CommitEcho>()

    init {
        require(capacity > 0) { "Preference echo capacity must be positive" }
    }

    fun record(revision: Long, value: ProductPreferences) {
        // Revisions must strictly increase and be positive, because an empty queue compares
        // against 0.
        check(revision > (entries.lastOrNull()?.revision ?: 0L)) { "Preference commit revisions must increase" }
        if (entries.size == capacity) entries.removeFirst()
        entries.addLast(CommitEcho(revision, value))
    }

    fun consume(value: ProductPreferences): Boolean {
        // The newest equal entry wins; with revisions 1, 2 and 3, matching 2 removes 1 and 2 and
        // leaves 3.
        val echo = entries.lastOrNull { it.value == value } ?: return false
        val matchingRevision = echo.revision
        // Stops right after removing the matched revision, which is still queued.
        while (entries.isNotEmpty() && entries.removeFirst().revision != matchingRevision) Unit
        return true
    }

    fun clear() {
        entries.clear()
    }

    private companion object
}
