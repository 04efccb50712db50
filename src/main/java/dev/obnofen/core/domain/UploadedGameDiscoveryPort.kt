/*
 * Gives the nullable account scope synchronously, and cached or refreshed discovery results
 * through suspending calls.
 */
package dev.obnofen.core.domain

interface UploadedGameDiscoveryPort {
    fun accountScope(): String?
    suspend fun readCached(): UploadedGameDiscovery
    suspend fun refresh(): UploadedGameDiscovery
}
