package dev.obnofen.feature.backup

import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.task.TransferTask

/** One finished read of the overview, handed to the view model as soon as it arrives. */
sealed interface BackupOverviewStage {
    data class Capabilities(val value: BackupCapabilities?) : BackupOverviewStage
    data class Archives(val value: ArchiveLibraryReadResult) : BackupOverviewStage
    data class LocalCandidates(val value: LocalGameArchiveCandidatesReadResult) : BackupOverviewStage
    data class OssCandidates(val value: OssSaveCandidatesReadResult) : BackupOverviewStage
    data class Tasks(val value: RepositoryScanResult<TransferTask>) : BackupOverviewStage
}
