/*
 * Identifies one stored record; toString returns the raw key string.
 */
package dev.obnofen.core.backup.repository

@JvmInline
value class RepositoryRecordKey(val value: String) {
    override fun toString(): String = value
}
