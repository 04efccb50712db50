/*
 * Function object that maps an account-bound archive scope key to the repositories of that key's
 * scope bundle, in the same way as ArchiveScopeRepositoryLookup.
 */
package com.caltania.winns.backup

import dev.obnofen.core.backup.repository.TransferTaskRepository

internal class TaskRepositoryLookup(
    private val services: WinNsBackupServices,
) : (AccountBoundArchiveScopeKey) -> TransferTaskRepository {
    override fun invoke(key: AccountBoundArchiveScopeKey): TransferTaskRepository =
        services.scopeBundle(key).repositories
}
