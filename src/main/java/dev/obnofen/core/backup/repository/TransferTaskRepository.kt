package dev.obnofen.core.backup.repository

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferTask

/**
 * Durable store of transfer tasks. Writes are revision-checked against [RecordExpectation].
 */
interface TransferTaskRepository {
    suspend fun read(taskId: TransferTaskId): RepositoryRead<TransferTask>

    /**
     * Without includeTerminal, Succeeded and Cancelled tasks are left out.
     */
    suspend fun scan(includeTerminal: Boolean): RepositoryScanResult<TransferTask>

    suspend fun store(task: TransferTask, expectation: RecordExpectation): RepositoryWrite<TransferTask>

    suspend fun delete(taskId: TransferTaskId): Boolean
}
