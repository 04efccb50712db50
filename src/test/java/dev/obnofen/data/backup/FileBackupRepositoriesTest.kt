/*
 * Checks that FileBackupRepositories keeps task, game and snapshot records under one folder, so a
 * new instance on the same path can read, scan, update and delete them. Records are written with
 * RecordExpectation guards through one instance. They are then read back through a second and a
 * third instance, which shows that the data lives in the folder and not in the object.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.data.backup.BackupRecordFixtures.then
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileBackupRepositoriesTest {
    /**
     * TemporaryFolder gives each test an empty root that JUnit removes afterwards, so the three
     * repository instances share only what this test writes.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recordsWrittenBeforeARestartReadBackFromTheSameFolder() = runBlocking {
        val before = FileBackupRepositories(folder.root.toPath())
        val running = BackupRecordFixtures.task("task-0001")
        // A Start followed by five Advance commands moves the fixture task to a finished state,
        // which the includeTerminal scans below count as terminal.
        val done = BackupRecordFixtures.task("task-0002").then(TransferCommand.Start, TransferCommand.Advance,
            TransferCommand.Advance, TransferCommand.Advance, TransferCommand.Advance, TransferCommand.Advance)
        val game = BackupRecordFixtures.game()
        val snapshot = BackupRecordFixtures.snapshot()
        assertTrue(before.store(running, RecordExpectation.Absent) is RepositoryWrite.Stored)
        assertTrue(before.store(game, RecordExpectation.Absent) is RepositoryWrite.Stored)
        assertTrue(before.store(snapshot, RecordExpectation.Absent) is RepositoryWrite.Stored)
        // A finished task can only be stored at its own revision, as the transfer worker does.
        assertTrue(before.store(done, RecordExpectation.Absent) is RepositoryWrite.Rejected)
        // Once its revision is reset to 0, the same finished task is accepted as a new record.
        assertTrue(before.store(done.copy(revision = 0L), RecordExpectation.Absent) is RepositoryWrite.Stored)

        val after = FileBackupRepositories(folder.root.toPath())
        assertEquals(RepositoryRead.Found(running), after.read(running.taskId))
        assertEquals(RepositoryRead.Found(game), after.read(game.gameId))
        assertEquals(RepositoryRead.Found(snapshot), after.read(snapshot.manifest.snapshotId))
        // The default scan yields just the game. The includeTerminal scans yield tasks: with false
        // only task-0001 is left, and with true both tasks come back, giving size 2.
        assertEquals(listOf(game), (after.scan() as RepositoryScanResult.Completed).scan.records)
        assertEquals(listOf(running), (after.scan(includeTerminal = false) as RepositoryScanResult.Completed).scan.records)
        assertEquals(2, (after.scan(includeTerminal = true) as RepositoryScanResult.Completed).scan.records.size)

        val next = game.copy(displayName = "测试游戏 2", revision = 1L)
        // Revision(0L) matches the stored game, so the write carrying revision 1 is accepted and
        // Stored echoes the new record.
        assertEquals(RepositoryWrite.Stored(next), after.store(next, RecordExpectation.Revision(0L)))
        assertTrue(after.delete(running.taskId))
        // A third instance confirms that both the update and the delete reached the folder.
        val reopened = FileBackupRepositories(folder.root.toPath())
        assertEquals(RepositoryRead.Found(next), reopened.read(game.gameId))
        assertEquals(RepositoryRead.Missing, reopened.read(running.taskId))
    }
}
