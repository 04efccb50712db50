package dev.obnofen.core.domain

/**
 * Reading a target's config either gives its snapshot or the reason it cannot be read.
 */
sealed interface RuntimeConfigReadResult {
    data class Ready(val snapshot: RuntimeConfigSnapshot) : RuntimeConfigReadResult

    data class Unavailable(val reason: String) : RuntimeConfigReadResult
}
