/*
 * Kinds of cached data whose size is measured for cleanup.
 */
package dev.obnofen.core.domain

enum class CacheCategory {
    COVERS,
    DIAGNOSTIC_TEMP,
    INSTALLED_PACKAGES
}
