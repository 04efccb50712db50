/*
 * Clears data kept for the account and reports whether that worked.
 */
package dev.obnofen.data.cloudauth

interface WinnsAccountArtifactsCleaner {
    suspend fun clearAccountArtifacts(): Boolean
}
