/*
 * Function object that maps an account-bound archive scope key to its transfer-task repository,
 * which it reads from that key's scope bundle.
 */
package com.caltania.winns.backup

import dev.obnofen.core.backup.repository.TransferTaskRepository

internal class ArchiveScopeRepositoryLookup(
    private val services: WinNsBackupServices,
) : (AccountBoundArchiveScopeKey) -> TransferTaskRepository {
    override fun invoke(key: AccountBoundArchiveScopeKey): TransferTaskRepository =
        services.scopeBundle(key).repositories
}
