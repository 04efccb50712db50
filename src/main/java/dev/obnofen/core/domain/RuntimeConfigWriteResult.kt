/*
 * Reports a configuration write as either updated, with the new snapshot and an optional notice,
 * or rejected with a reason.
 */
package dev.obnofen.core.domain

sealed interface RuntimeConfigWriteResult {
    data class Updated(
        val snapshot: RuntimeConfigSnapshot,
        val notice: String? = null
    ) : RuntimeConfigWriteResult

    data class Rejected(val reason: String) : RuntimeConfigWriteResult
}
