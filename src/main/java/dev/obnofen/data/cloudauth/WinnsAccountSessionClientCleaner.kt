/*
 * An artifacts cleaner that clears nothing and always reports success.
 */
package dev.obnofen.data.cloudauth

internal object WinnsAccountSessionClientCleaner : WinnsAccountArtifactsCleaner {
    override suspend fun clearAccountArtifacts(): Boolean = true
}
