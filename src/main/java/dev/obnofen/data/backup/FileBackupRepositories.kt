/*
 * Serves game, installation, save snapshot and transfer task persistence from four
 * AtomicBinaryRecordStore instances on one root. Each codec's type id gives its store its own
 * record directory, quarantine directory and lock file. Each method forwards to the matching
 * store, and only the transfer task methods implement TransferTaskRepository.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.model.GameId
import java.nio.file.Path

class FileBackupRepositories(root: Path) : TransferTaskRepository {
    private val games = AtomicBinaryRecordStore(root, GameRecordCodec)
    private val installations = AtomicBinaryRecordStore(root, LocalInstallationCodec)
    private val snapshots = AtomicBinaryRecordStore(root, SaveSnapshotRecordCodec)
    private val tasks = AtomicBinaryRecordStore(root, TransferTaskCodec)

    /**
     * Overloads are told apart by argument type: GameId, SaveSnapshotId and TransferTaskId each select a
     * different store.
     */
    suspend fun read(id: GameId) = games.read(id.value)
    suspend fun scan() = games.scan()
    suspend fun store(record: GameRecord, expectation: RecordExpectation) = games.store(record, expectation)

    /**
     * A null gameId returns every installation; otherwise only installations whose gameId equals
     * it are returned.
     */
    suspend fun scan(gameId: GameId?) =
        installations.scan { gameId == null || it.gameId == gameId }

    suspend fun read(id: SaveSnapshotId) = snapshots.read(id.value)
    suspend fun store(snapshot: SaveSnapshotRecord, expectation: RecordExpectation) =
        snapshots.store(snapshot, expectation)

    override suspend fun read(id: TransferTaskId) = tasks.read(id.value)
    /**
     * Unless includeTerminal is set, tasks in the Succeeded or Cancelled state are left out, and
     * tasks in any other state are returned.
     */
    override suspend fun scan(includeTerminal: Boolean) = tasks.scan { includeTerminal || (it.state !is TransferTaskState.Succeeded && it.state !is TransferTaskState.Cancelled) }
    override suspend fun store(task: TransferTask, expectation: RecordExpectation) = tasks.store(task, expectation)
    /**
     * Returns false when the task file was absent or could not be removed.
     */
    override suspend fun delete(id: TransferTaskId) = tasks.delete(id.value)
}
