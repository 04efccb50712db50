/*
 * Checks that the resumable downloader rejects a range whose delivered bytes fall short of its
 * receipt, leaving the checkpoint at zero confirmed bytes and the staged target empty. It also
 * checks the contiguity and length rules of BufferedRangeSink and the hash on its receipt. Both
 * tests run directly against the in-memory provider and a checkpoint store in a temporary folder.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.random.Random

/**
 * Each range must arrive whole, in order and exactly as receipted before it reaches the staged
 * target and the checkpoint.
 */
class RangeDownloadValidationTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val provider = InMemoryArchiveProvider()
    /**
     * A fixed seed keeps the content the same on every run; with the provider's default 4096-byte
     * ranges, 9000 bytes span three ranges: 4096, 4096 and 808.
     */
    private val content = Random(9).nextBytes(9_000)
    /**
     * The object key is built from the content's own hash, the same way published archive objects
     * are keyed.
     */
    private val key = GameArchiveLayoutV1.archiveObject(Sha256Digest.ofBytes(content))

    @Test
    fun shortRangeIsRejectedAndNothingIsConfirmed() = runBlocking {
        provider.put(key, content)
        // Every served range now writes one byte fewer than its receipt reports, so the very first
        // range is already short.
        provider.shortRanges = true
        val store = FileArchiveTransferCheckpointStore(folder.root.toPath())
        val target = MemoryByteTarget()

        val result = ResumableArchiveObjectDownloader(provider, store).execute(
            ResumableArchiveDownloadRequest(
                TransferTaskId("download-task-0001"), GameFixture.scope, GameFixture.rootContext, provider.remote(key)!!,
                Sha256Digest.ofBytes(content), target,
            ),
        ) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, result.failure.code)
        // A checkpoint is recorded for the task, but it confirms no bytes, because the first range
        // failed before anything was accepted.
        val checkpoint = (store.read(TransferTaskId("download-task-0001")) as ArchiveTransferCheckpointRead.Found).checkpoint
        assertEquals(0L, checkpoint.confirmedBytes)
        assertEquals(0L, target.sizeBytes())
    }

    @Test
    fun rangeSinkAcceptsOnlyContiguousWritesWithinItsLength() = runBlocking {
        // The sink accepts exactly 4 bytes in total.
        val sink = BufferedRangeSink(4)
        // Offset 1 is rejected because nothing has been written yet; each write must start where
        // the previous one ended.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sink.write(1L, byteArrayOf(1), 0, 1) } }
        sink.write(0L, byteArrayOf(1, 2), 0, 2)
        // Three bytes at offset 2 would end at 5, past the 4-byte length.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sink.write(2L, byteArrayOf(3, 4, 5), 0, 3) } }
        sink.write(2L, byteArrayOf(3, 4), 0, 2)

        assertTrue(sink.complete)
        // The receipt's hash covers all four bytes in write order.
        assertEquals(Sha256Digest.ofBytes(byteArrayOf(1, 2, 3, 4)), sink.receipt(ArchiveByteRange(0L, 4L)).rangeSha256)
    }
}
