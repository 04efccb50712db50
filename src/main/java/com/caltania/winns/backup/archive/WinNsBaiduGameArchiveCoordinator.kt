package com.caltania.winns.backup.archive

import android.content.Context
import com.caltania.winns.runtime.RuntimeEngine
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.data.transfer.ArchiveTransferTimingObserver
import dev.obnofen.data.transfer.FileArchiveTransferCheckpointStore
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Construction is private, so instances can only be created from inside this class.
 */
class WinNsBaiduGameArchiveCoordinator private constructor(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val repositories: FileBackupRepositories,
    private val artwork: FileGameArtworkStore,
    private val taskRepository: TransferTaskRepository,
    private val clockMillis: () -> Long,
    private val context: Context,
    internal val descriptors: GameArchiveOperationDescriptorStore,
    internal val taskDriver: GameArchiveTaskStateDriver,
    private val checkpoints: FileArchiveTransferCheckpointStore,
    private val planner: CaltaniaGameArchivePlanner,
    private val uploadWorkRoot: Path,
    private val readbackSpools: TaskPrivateArchiveReadbackSpoolPort,
    private val localRelease: GameArchiveLocalRelease,
    private val archiveTransferTimingObserver: ArchiveTransferTimingObserver,
    private val catalogTimingObserver: (GameArchiveGraph) -> Unit,
    private val targets: CaltaniaArchiveTargetResolver,
    private val restoreDestinations: GameArchiveRestoreDestinationPort,
    private val restoreStagingRoot: Path,
    private val removedCloudRecords: RemovedCloudArchiveRecords,
    private val restoreStaging: TaskPrivateGameArchiveRestoreStagingPort
) {
    /**
     * Restore and upload preparation share this one lock, so at most one preparation of either
     * kind runs at a time on an instance.
     */
    private val preparationMutex = Mutex()
    private val uploadExecutionMutex = Mutex()
    private val restoreExecutionMutex = Mutex()

    suspend fun prepareGameArchiveRestore(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: String,
        archiveId: String,
        destinationSelectionId: String?
    ): GameArchiveTaskPreparationResult = preparationMutex.withLock {
        // Mutex is not reentrant: code reached from here must not call either public prepare
        // function, or it suspends forever.
        prepareRestoreLocked(provider, scope, gameId, archiveId, destinationSelectionId)
    }

    suspend fun prepareGameArchiveUpload(
        provider: GameArchiveProviderPort,
        scope: ProviderArchiveScope,
        gameId: String,
        beforePersistNewUpload: (
            WinNsBaiduGameArchiveAcceptanceBoundary,
            WinNsBaiduGameArchivePayloadEvidence
        ) -> GameArchiveBeforePersistAuthority
    ): GameArchiveTaskPreparationResult = preparationMutex.withLock {
        // beforePersistNewUpload is handed on while preparationMutex is held, so any call to it
        // during preparation runs under that lock.
        prepareUploadLocked(provider, scope, gameId, beforePersistNewUpload)
    }

    /**
     * The policy text is hashed as UTF-8, and changing any character of it gives a different
     * digest.
     */
    private companion object {
        // Digest that identifies the archive policy in force.
        private val ARCHIVE_POLICY_SHA256 = Sha256Digest.ofBytes(
            "WINNS_BAIDU_GAME_ARCHIVE_V1|FIRST_VERSION_ONLY|NO_DELETE|NONE".toByteArray(Charsets.UTF_8)
        )
    }
}
