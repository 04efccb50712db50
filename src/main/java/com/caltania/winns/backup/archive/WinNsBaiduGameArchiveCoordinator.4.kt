package com.caltania.winns.backup.archive

import android.content.Context
import android.util.Log
import com.caltania.winns.runtime.RuntimeEngine
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.data.transfer.ArchiveTransferTimingObserver
import dev.obnofen.data.transfer.FileArchiveTransferCheckpointStore
import dev.obnofen.data.transfer.GameArchiveCatalogTiming
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex

class WinNsBaiduGameArchiveCoordinator(
    appContext: Context,
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val repositories: FileBackupRepositories,
    private val artwork: FileGameArtworkStore,
    private val taskRepository: TransferTaskRepository,
    privateRoot: Path,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    restoreDestinationPort: GameArchiveRestoreDestinationPort? = null,
) {
    // Keeping the application context means an Activity or Service passed in is not retained by
    // this coordinator.
    private val context: Context = appContext.applicationContext
    private val descriptors = GameArchiveOperationDescriptorStore(privateRoot)
    private val taskDriver = GameArchiveTaskStateDriver(taskRepository, clockMillis)
    // Each store gets its own subdirectory under privateRoot, so their files never overlap.
    private val checkpoints = FileArchiveTransferCheckpointStore(privateRoot.resolve("checkpoints"))
    private val planner = CaltaniaGameArchivePlanner(context)
    private val uploadWorkRoot = privateRoot.resolve("upload-objects")
    private val readbackSpools = TaskPrivateArchiveReadbackSpoolPort(privateRoot.resolve("upload-readback"))
    private val localRelease = GameArchiveLocalRelease.forApplication(
        privateRoot = privateRoot,
        context = context,
        catalog = catalog,
        runtime = runtime,
    )

    private val archiveTransferTimingObserver = ArchiveTransferTimingObserver { event ->
        Log.i(
            "WinNsArchiveTransfer",
            "stage=${event.stage} bytes=${event.bytes} durationMs=${event.durationMillis}",
        )
    }
    // This shares the transfer log tag, and the "catalog" prefix tells its lines apart from
    // transfer stages.
    private val catalogTimingObserver: (GameArchiveCatalogTiming) -> Unit = { event ->
        Log.i(
            "WinNsArchiveTransfer",
            "catalog stage=${event.stage} durationMs=${event.elapsedMillis} itemCount=${event.itemCount}",
        )
    }

    private val targets = CaltaniaArchiveTargetResolver(context)
    // An injected port replaces the default, which is built from the same context and target
    // resolver.
    private val restoreDestinations = restoreDestinationPort
        ?: CaltaniaArchiveRestoreDestinationPort(context, targets)
    private val restoreStagingRoot = privateRoot.resolve("restore-staging")
    private val removedCloudRecords = RemovedCloudArchiveRecords(privateRoot.resolve("removed-cloud-records"))

    // Staging paths are keyed by the Android storage volume that holds them.
    private val restoreStaging = TaskPrivateGameArchiveRestoreStagingPort(
        restoreStagingRoot,
        volumeIdOf = { path: Path -> androidStorageVolumeId(context, path) },
    )

    // Each mutex guards one kind of work on its own, so holding the preparation lock does not
    // block uploads or restores.
    private val preparationMutex = Mutex()
    private val uploadExecutionMutex = Mutex()
    private val restoreExecutionMutex = Mutex()

    private companion object
}
