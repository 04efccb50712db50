/*
 * Adapts the backup services to the cloud-auth account cleaner: clearing account-bound artifacts
 * is fully delegated, and the services' Boolean result is returned.
 */
package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.WinnsAccountArtifactsCleaner

internal class AccountBoundArtifactsCleaner(
    private val services: WinNsBackupServices,
) : WinnsAccountArtifactsCleaner {
    override suspend fun clearAccountArtifacts(): Boolean = services.clearAccountBoundArtifacts()
}
