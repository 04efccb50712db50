/*
 * Tests AtomicBinaryRecordStore on real files under a temporary folder, using TransferTaskCodec
 * records. The first test walks the revision contract. Absent creates a record, Revision(n)
 * accepts the next record at n+1, and each write comes back as Stored, Conflict or Rejected,
 * followed by read and delete. The second test damages files on disk and checks that damaged
 * records move to a quarantine folder and stop blocking later writes.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryIssueCode
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryRejectionCode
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
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

class AtomicBinaryRecordStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each call builds a new store over the same root, so state lives only in the files.
     */
    private fun store() = AtomicBinaryRecordStore(folder.root.toPath(), TransferTaskCodec)

    /**
     * Records of this kind are stored as *.wbr files under records/transfer-task.
     */
    private fun recordFiles(): List<Path> =
        folder.root.toPath().resolve("records/transfer-task").listDirectoryEntries("*.wbr")

    @Test
    fun writesFollowTheRevisionExpectation() = runBlocking {
        val store = store()
        val created = BackupRecordFixtures.task()
        val started = created.then(TransferCommand.Start)
        // started is one command past created and carries revision 1, so it cannot be created as a
        // new record.
        assertEquals(RepositoryWrite.Rejected(RepositoryRejectionCode.INVALID_RECORD), store.store(started, RecordExpectation.Absent))
        assertEquals(RepositoryWrite.Stored(created), store.store(created, RecordExpectation.Absent))
        // A second create conflicts and reports the stored revision 0.
        assertEquals(RepositoryWrite.Conflict(0L), store.store(created, RecordExpectation.Absent))
        // Expecting revision 4 while 0 is stored is a conflict, again reporting 0.
        assertEquals(RepositoryWrite.Conflict(0L), store.store(started, RecordExpectation.Revision(4L)))
        // The new record must carry exactly the expected revision plus one.
        val skipped = started.then(TransferCommand.Advance)
        assertEquals(RepositoryWrite.Rejected(RepositoryRejectionCode.INVALID_RECORD), store.store(skipped, RecordExpectation.Revision(0L)))
        // Expectation 0 paired with a revision-1 record is the one update that is accepted.
        assertEquals(RepositoryWrite.Stored(started), store.store(started, RecordExpectation.Revision(0L)))
        assertEquals(RepositoryRead.Found(started), store.read(created.taskId.value))
        assertEquals(RepositoryRead.Missing, store.read("task-0002"))
        // delete returns true for a record that exists, and the read below confirms it is gone.
        assertTrue(store.delete(created.taskId.value))
        assertEquals(RepositoryRead.Missing, store.read(created.taskId.value))
    }

    @Test
    fun aDamagedRecordIsQuarantinedAndBlocksOnlyTheWriteThatFoundIt() = runBlocking {
        val store = store()
        val task = BackupRecordFixtures.task()
        store.store(task, RecordExpectation.Absent)
        val file = recordFiles().single()
        val bytes = Files.readAllBytes(file)
        // Changing the last byte breaks the integrity check without changing the file length.
        Files.write(file, bytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })

        // This write has to read the damaged record to check the expectation, and that read is
        // what quarantines it.
        val rejected = store.store(task.then(TransferCommand.Start), RecordExpectation.Revision(0L))
        assertEquals(RepositoryWrite.Rejected(RepositoryRejectionCode.INTEGRITY_FAILED), rejected)
        // The damaged file has left records, and exactly one file now sits in
        // quarantine/transfer-task.
        assertTrue(recordFiles().isEmpty())
        assertEquals(1, folder.root.toPath().resolve("quarantine/transfer-task").listDirectoryEntries().size)
        assertEquals(RepositoryRead.Missing, store.read(task.taskId.value))
        // With the old file gone the key is free again, so an Absent create succeeds.
        assertEquals(RepositoryWrite.Stored(task), store.store(task, RecordExpectation.Absent))

        // A file cut off inside its payload hash is moved aside by a scan, under the key its
        // envelope names, while the readable record is still returned.
        store.store(BackupRecordFixtures.task("task-0002"), RecordExpectation.Absent)
        // The order of recordFiles is not fixed, so either task may be the one cut short. That is
        // why the keys are compared as a set below.
        val damaged = recordFiles().first()
        Files.write(damaged, Files.readAllBytes(damaged).copyOf(60))
        val scan = (store.scan() as RepositoryScanResult.Completed).scan
        val quarantined = scan.quarantined.single()
        assertEquals(RepositoryIssueCode.INTEGRITY_FAILED, quarantined.issue)
        val keys = setOf(quarantined.recordKey.value, scan.records.single().taskId.value)
        assertEquals(setOf("task-0001", "task-0002"), keys)
        // Only the intact record file remains.
        assertEquals(1, recordFiles().size)
    }
}
