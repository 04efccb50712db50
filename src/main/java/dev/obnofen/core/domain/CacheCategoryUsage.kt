/*
 * Byte usage for one cache category; sizes below zero are rejected.
 */
package dev.obnofen.core.domain

data class CacheCategoryUsage(
    val category: CacheCategory,
    val bytes: Long,
    val unavailable: Boolean = false,
) {
    init { require(bytes >= 0) }
}
