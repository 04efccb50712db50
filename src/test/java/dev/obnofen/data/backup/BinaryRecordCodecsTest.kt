/*
 * Checks each BinaryRecordCodec in two ways. Fixtures must encode and decode back to equal values.
 * Damaged bytes must raise RecordDecodeException with a specific issue code.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.repository.RepositoryIssueCode
import dev.obnofen.core.backup.task.CancelDisposition
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.data.backup.BackupRecordFixtures.then
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.nio.ByteBuffer

class BinaryRecordCodecsTest {
    /**
     * Relies on equals, so any field lost or changed in encoding fails the test.
     */
    private fun <T : Any> assertRoundTrip(codec: BinaryRecordCodec<T>, value: T) {
        assertEquals(value, codec.decode(codec.encode(value)))
    }

    /**
     * Passes only when decode throws RecordDecodeException with this issue. Returning normally
     * fails, and any other exception escapes the test.
     */
    private fun assertRejected(issue: RepositoryIssueCode, decode: () -> Any) {
        try {
            decode()
            fail("decode accepted a damaged payload")
        } catch (error: RecordDecodeException) {
            assertEquals(issue, error.issue)
        }
    }

    @Test
    fun everyRecordKindRoundTrips() {
        val task = BackupRecordFixtures.task()
        // Start then Advance gives the running task that the other states branch from.
        val running = task.then(TransferCommand.Start, TransferCommand.Advance)
        val checkpoint = TransferCheckpoint(2L, 4_096L, 3L, Sha256Digest.ofBytes("checkpoint".toByteArray()))
        // One task in each persisted state, so every state tag is written and read back.
        listOf(
            task,
            running.then(TransferCommand.RecordCheckpoint(checkpoint)),
            running.then(TransferCommand.Wait(TransferWaitReason.USER_CONFIRMATION)),
            running.then(TransferCommand.Pause),
            running.then(TransferCommand.Fail(TransferFailureCode.IO, retryable = true)),
            running.then(TransferCommand.Cancel(CancelDisposition.REQUEST_CLEANUP_OWNED_STAGING)),
            running.then(TransferCommand.Advance, TransferCommand.Advance, TransferCommand.Advance, TransferCommand.Advance),
        ).forEach { assertRoundTrip(TransferTaskCodec, it) }
        assertRoundTrip(GameRecordCodec, BackupRecordFixtures.game())
        // Covers a null cover artwork and an empty archive list.
        assertRoundTrip(GameRecordCodec, BackupRecordFixtures.game().copy(coverArtwork = null, cloudArchives = emptyList()))
        assertRoundTrip(LocalInstallationCodec, BackupRecordFixtures.installation())
        assertRoundTrip(SaveSnapshotRecordCodec, BackupRecordFixtures.snapshot())
    }

    @Test
    fun truncatedOrCorruptPayloadsAreRejected() {
        val task = TransferTaskCodec.encode(BackupRecordFixtures.task())
        // Both dropping the last byte and appending one fail, so the decoder demands the exact
        // length.
        assertRejected(RepositoryIssueCode.MALFORMED_RECORD) { TransferTaskCodec.decode(task.copyOf(task.size - 1)) }
        assertRejected(RepositoryIssueCode.MALFORMED_RECORD) { TransferTaskCodec.decode(task + 0.toByte()) }
        val snapshot = SaveSnapshotRecordCodec.encode(BackupRecordFixtures.snapshot())
        // Halving the payload cuts it off in the middle of the record.
        assertRejected(RepositoryIssueCode.MALFORMED_RECORD) { SaveSnapshotRecordCodec.decode(snapshot.copyOf(snapshot.size / 2)) }
        // A flipped digest character leaves valid text that no longer matches the manifest.
        val digestAt = String(snapshot, Charsets.ISO_8859_1).indexOf(BackupRecordFixtures.snapshot().manifest.manifestSha256.value)
        // Switches one character between 'a' and 'b', so the byte always changes.
        val tampered = snapshot.copyOf().also { it[digestAt] = if (it[digestAt] == 'a'.code.toByte()) 'b'.code.toByte() else 'a'.code.toByte() }
        assertRejected(RepositoryIssueCode.MALFORMED_RECORD) { SaveSnapshotRecordCodec.decode(tampered) }

        // The payload header and the record's own schema field both gate the version.
        val game = GameRecordCodec.encode(BackupRecordFixtures.game())
        // ByteBuffer.wrap is big-endian, so this writes version 2 into the int at offset 0, the
        // payload header.
        val newerPayload = game.copyOf().also { ByteBuffer.wrap(it).putInt(0, 2) }
        assertRejected(RepositoryIssueCode.UNSUPPORTED_SCHEMA) { GameRecordCodec.decode(newerPayload) }
        // The int at offset 4 is the record's own schema field, and 3 is refused there too.
        val newerRecord = game.copyOf().also { ByteBuffer.wrap(it).putInt(4, 3) }
        assertRejected(RepositoryIssueCode.UNSUPPORTED_SCHEMA) { GameRecordCodec.decode(newerRecord) }
    }
}
