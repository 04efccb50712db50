/*
 * Checks that every SHA-256 gate refuses mismatched bytes: the source preflight and the remote
 * readback on upload, the expected digest on download, and a remote object replaced after it was
 * observed. Each test asserts the failure code and, where it matters, that the provider was never
 * asked to create or read.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.random.Random

/**
 * Bytes are trusted only when their SHA-256 matches the declared or expected digest, on the way
 * up (source preflight and remote readback) and on the way down.
 */
class DigestVerificationTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val provider = InMemoryArchiveProvider()
    /**
     * Seeded 9,000 bytes, and a key derived from their true digest.
     */
    private val content = Random(5).nextBytes(9_000)
    private val key = GameArchiveLayoutV1.archiveObject(Sha256Digest.ofBytes(content))

    /**
     * A plain upload with no archive object or decoder, so the stored bytes are verified directly
     * against the source digest.
     */
    private fun upload(source: ArchiveByteSource) = runBlocking {
        ResumableArchiveObjectUploader(provider, FileArchiveTransferCheckpointStore(folder.root.toPath())).execute(
            ResumableArchiveUploadRequest(
                TransferTaskId("upload-task-0001"), GameFixture.scope, GameFixture.rootContext, "binding-0001", key, source,
            ),
        )
    }

    private fun download(expected: Sha256Digest = Sha256Digest.ofBytes(content)) = runBlocking {
        val remote = provider.remote(key)!!
        ResumableArchiveObjectDownloader(provider, FileArchiveTransferCheckpointStore(folder.root.toPath())).execute(
            ResumableArchiveDownloadRequest(
                TransferTaskId("download-task-0001"), GameFixture.scope, GameFixture.rootContext, remote, expected, MemoryByteTarget(),
            ),
        )
    }

    private fun failureCode(result: ResumableArchiveObjectResult) = (result as ResumableArchiveObjectResult.Failed).failure.code

    @Test
    fun sourceThatDoesNotHashToItsDeclaredDigestIsNotUploaded() {
        val real = ByteArrayArchiveSource(content)
        // Delegates everything to the real source except sha256. The preflight hash of the bytes
        // disagrees, so no provider session is created.
        val lying = object : ArchiveByteSource by real {
            override val sha256 = Sha256Digest.ofBytes(byteArrayOf(1))
        }

        assertEquals(ArchiveTransferFailureCode.SOURCE_CHANGED, failureCode(upload(lying)))
        assertEquals(0, provider.precreateCalls)
    }

    @Test
    fun uploadWhoseRemoteReadbackDiffersIsNotVerified() {
        // The upload itself goes through, but the provider serves altered bytes on readback, so
        // the remote copy is never marked verified.
        provider.corruptRanges = true

        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, failureCode(upload(ByteArrayArchiveSource(content))))
    }

    @Test
    fun downloadThatDoesNotHashToTheExpectedDigestIsRefused() {
        provider.put(key, content)

        // The stored object is intact, and only the expected digest is wrong.
        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, failureCode(download(Sha256Digest.ofBytes(byteArrayOf(2)))))
    }

    @Test
    fun providerServingAlteredBytesIsCaught() {
        provider.put(key, content)
        // With corruptRanges set, downloaded ranges are altered, so the final hash differs from
        // the correct expected digest.
        provider.corruptRanges = true

        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, failureCode(download()))
    }

    @Test
    fun objectReplacedSinceItWasObservedIsNotDownloaded() {
        provider.put(key, content)
        val observed = provider.remote(key)!!
        // Putting the same bytes again still replaces the object, so the observed remote
        // descriptor is stale even though the content is equal.
        provider.put(key, content)

        val result = runBlocking {
            ResumableArchiveObjectDownloader(provider, FileArchiveTransferCheckpointStore(folder.root.toPath())).execute(
                ResumableArchiveDownloadRequest(
                    TransferTaskId("download-task-0001"), GameFixture.scope, GameFixture.rootContext, observed,
                    Sha256Digest.ofBytes(content), MemoryByteTarget(),
                ),
            )
        }

        assertEquals(ArchiveTransferFailureCode.REMOTE_CHANGED, failureCode(result))
        // No range was requested, so the change is detected before any bytes are read.
        assertTrue(provider.rangeCalls.isEmpty())
    }
}
