/*
 * Exercises FileArchiveTransferCheckpointStore and the resumable downloader and uploader over an
 * InMemoryArchiveProvider whose hooks inject failures. Each store() call opens a fresh store over
 * the same folder, so anything a later call sees must have come through the files. A first run is
 * interrupted on purpose. A second run with the same task id must then either continue from the
 * saved checkpoint or refuse with a specific failure code.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import kotlin.random.Random

/**
 * Checkpoints are stored with optimistic revisions and survive a restart, and an interrupted
 * transfer resumes from them only while the task, the remote object and the staged bytes still
 * match.
 */
class CheckpointResumeTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A var, so the streaming test can swap in another provider before rerunning the same
     * scenario.
     */
    private var provider: InMemoryArchiveProvider = InMemoryArchiveProvider()
    /**
     * Seeded bytes, so every run uses the same 10,000 bytes and the same object key.
     */
    private val content = Random(11).nextBytes(10_000)
    private val key = GameArchiveLayoutV1.archiveObject(Sha256Digest.ofBytes(content))
    private val taskId = TransferTaskId("download-task-0001")

    private fun store() = FileArchiveTransferCheckpointStore(folder.root.toPath())

    /**
     * provider.remote(key)!! requires the object to have been put first. The expected digest can
     * be overridden to break the checkpoint match.
     */
    private fun download(target: MemoryByteTarget, expected: Sha256Digest = Sha256Digest.ofBytes(content)) = runBlocking {
        ResumableArchiveObjectDownloader(provider, store()).execute(
            ResumableArchiveDownloadRequest(taskId, GameFixture.scope, GameFixture.rootContext, provider.remote(key)!!, expected, target),
        )
    }

    /**
     * Fails only the first range request starting at offset 4,096, the one the resume assertions
     * treat as the second range. Returning null lets every other range through.
     */
    private fun failSecondRangeOnce() {
        var failed = false
        provider.beforeRange = { request ->
            if (request.range.offsetBytes == 4096L && !failed) {
                failed = true
                ProviderFailure(ProviderFailureCode.TRANSIENT_IO)
            } else {
                null
            }
        }
    }

    @Test
    fun checkpointStoreKeepsRevisionsAndSurvivesReopening() = runBlocking {
        provider.put(key, content)
        val first = ArchiveObjectTransferCheckpoint.download(
            taskId, GameFixture.scope, GameFixture.rootContext, "staging-memory-target",
            provider.remote(key)!!, Sha256Digest.ofBytes(content), 4096L, 1L,
        )
        // A null expected revision means create. The stored copy carries the revision that later
        // writes must quote.
        val stored = (store().store(first, null) as ArchiveTransferCheckpointWrite.Stored).checkpoint

        // Creating again while a checkpoint exists is a conflict, even with identical content.
        assertTrue(store().store(first, null) is ArchiveTransferCheckpointWrite.Conflict)
        val next = stored.copy(revision = stored.revision + 1)
        // Only the revision currently stored is accepted. Quoting one 5 ahead conflicts, and
        // quoting the current one stores the next checkpoint.
        assertTrue(store().store(next, stored.revision + 5) is ArchiveTransferCheckpointWrite.Conflict)
        assertTrue(store().store(next, stored.revision) is ArchiveTransferCheckpointWrite.Stored)
        assertEquals(next, (store().read(taskId) as ArchiveTransferCheckpointRead.Found).checkpoint)
    }

    @Test
    fun damagedCheckpointFileReadsAsCorrupt() = runBlocking {
        provider.put(key, content)
        // The download leaves checkpoint files behind. Flipping a middle byte in each of them must
        // make read report Corrupt rather than throw or return data.
        download(MemoryByteTarget())
        Files.walk(folder.root.toPath()).filter(Files::isRegularFile).forEach { file ->
            val bytes = Files.readAllBytes(file)
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            Files.write(file, bytes)
        }

        assertEquals(ArchiveTransferCheckpointRead.Corrupt, store().read(taskId))
    }

    @Test
    fun interruptedDownloadResumesFromTheConfirmedPrefix() {
        provider.put(key, content)
        failSecondRangeOnce()
        val target = MemoryByteTarget()

        // The injected failure surfaces as a retryable provider failure. Clearing the recorded
        // calls leaves only the resumed run's ranges to inspect.
        val interrupted = download(target) as ResumableArchiveObjectResult.Failed
        assertEquals(ArchiveTransferFailureCode.PROVIDER, interrupted.failure.code)
        assertTrue(interrupted.failure.retryable)
        provider.rangeCalls.clear()

        val resumed = download(target)

        assertTrue(resumed is ResumableArchiveObjectResult.Verified)
        // No range below 4,096 is requested again, so the confirmed prefix was reused.
        assertEquals(4096L, provider.rangeCalls.minOf { it.range.offsetBytes })
        assertArrayEquals(content, target.bytes)
    }

    @Test
    fun interruptedStreamingDownloadResumesFromTheConfirmedPrefix() {
        val streaming = StreamingInMemoryArchiveProvider()
        provider = streaming
        // The same scenario runs again. streamedRanges shows the streaming read path was the one
        // actually taken.
        interruptedDownloadResumesFromTheConfirmedPrefix()
        assertTrue(streaming.streamedRanges > 0)
    }

    @Test
    fun resumeIsRefusedWhenTheStagedBytesChanged() {
        provider.put(key, content)
        failSecondRangeOnce()
        val target = MemoryByteTarget()
        download(target)
        // Byte 10 lies inside the 4,096-byte prefix confirmed by the interrupted run, so resuming
        // over it is refused as DESTINATION_CHANGED.
        target.bytes[10] = (target.bytes[10] + 1).toByte()

        val result = download(target) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.DESTINATION_CHANGED, result.failure.code)
    }

    @Test
    fun checkpointOfAnotherExpectedObjectIsNotResumed() {
        provider.put(key, content)
        failSecondRangeOnce()
        val target = MemoryByteTarget()
        download(target)

        // The saved checkpoint was for another expected digest, so it is not resumed under this
        // request.
        val result = download(target, expected = Sha256Digest.ofBytes(byteArrayOf(9))) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.CHECKPOINT_MISMATCH, result.failure.code)
    }

    @Test
    fun interruptedUploadResumesItsSavedProviderSession() {
        val fixture = GameFixture()
        val uploader = ResumableArchiveObjectUploader(provider, store())
        val request = ResumableArchiveUploadRequest(
            TransferTaskId("upload-task-0001"), GameFixture.scope, GameFixture.rootContext, "binding-0001",
            GameArchiveLayoutV1.archiveObject(fixture.archiveObject.storedSha256), ByteArrayArchiveSource(fixture.stored),
            fixture.archiveObject, ZstdTestDecoder,
        )
        // Arms the provider to fail a part upload once, leaving a provider session saved in the
        // checkpoint.
        provider.failPartOnce = 1

        val interrupted = runBlocking { uploader.execute(request) } as ResumableArchiveObjectResult.Failed
        assertEquals(ArchiveTransferFailureCode.PROVIDER, interrupted.failure.code)

        val resumed = runBlocking { uploader.execute(request) }

        assertTrue(resumed is ResumableArchiveObjectResult.Verified)
        // A single precreate across both runs shows the second run continued the saved session
        // instead of opening a new one.
        assertEquals(1, provider.precreateCalls)
        assertArrayEquals(fixture.stored, provider.objects.getValue(request.objectKey).bytes)
    }
}
