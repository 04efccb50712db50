/*
 * Uploads zstd archive objects from a shared GameFixture through ResumableArchiveObjectUploader
 * into an in-memory provider, with checkpoints written under a temporary folder. Each test varies
 * one input — the plain-digest claim, the stored bytes, or the presence of a decoder — and checks
 * the verified result or failure code.
 */
package dev.obnofen.data.transfer

import com.github.luben.zstd.Zstd
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.random.Random

/**
 * A compressed archive object is only accepted after its remote copy decodes back to the
 * recorded plain bytes; anything that does not decode to them is refused.
 */
class ArchiveObjectCodecTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit creates a new instance for each test, so provider call counts start at zero every
     * time.
     */
    private val provider = InMemoryArchiveProvider()

    /**
     * The object key is derived from the digest of the bytes actually stored. The decoder defaults
     * to the test zstd decoder, and tests pass null to remove it.
     */
    private fun upload(fixture: GameFixture, archiveObject: dev.obnofen.core.backup.archive.ArchiveObject, stored: ByteArray,
                       decoder: ArchiveObjectDecoderPort? = ZstdTestDecoder) = runBlocking {
        ResumableArchiveObjectUploader(provider, FileArchiveTransferCheckpointStore(folder.root.toPath())).execute(
            ResumableArchiveUploadRequest(
                taskId = TransferTaskId("upload-task-0001"),
                scope = GameFixture.scope,
                context = GameFixture.rootContext,
                localBindingId = "binding-0001",
                objectKey = GameArchiveLayoutV1.archiveObject(Sha256Digest.ofBytes(stored)),
                source = ByteArrayArchiveSource(stored),
                archiveObject = archiveObject,
                decoder = decoder,
            ),
        )
    }

    @Test
    fun zstdObjectIsUploadedAndVerifiedByDecodingItsRemoteCopy() {
        val fixture = GameFixture()
        val result = upload(fixture, fixture.archiveObject, fixture.stored)

        val verified = result as ResumableArchiveObjectResult.Verified
        assertTrue(verified.remoteObject.verifiedForLocalRelease)
        assertEquals(ArchiveObjectTransferPhase.SUCCEEDED, verified.checkpoint.phase)
        val remoteBytes = provider.objects.getValue(verified.remoteObject.objectKey).bytes
        // The remote copy is checked independently with the zstd library, decompressed to the
        // recorded plain size.
        assertArrayEquals(fixture.plain, Zstd.decompress(remoteBytes, fixture.plain.size))
    }

    @Test
    fun objectWhosePlainDigestDoesNotMatchItsDecodedBytesIsRefused() {
        val fixture = GameFixture()
        // The record keeps the real stored bytes but claims the digest of 16 seeded random bytes
        // as its plain digest.
        val lying = GameFixture.zstdObject(fixture.plain, fixture.stored, Sha256Digest.ofBytes(Random(1).nextBytes(16)))

        val result = upload(fixture, lying, fixture.stored) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, result.failure.code)
    }

    @Test
    fun storedBytesThatAreNotZstdAreRefused() {
        val fixture = GameFixture()
        // Random bytes of the same length as the real stored bytes. The record describes them as
        // stored, so only decoding can reveal they are not zstd.
        val garbage = Random(3).nextBytes(fixture.stored.size)
        val record = GameFixture.zstdObject(fixture.plain, garbage)

        val result = upload(fixture, record, garbage) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.INTEGRITY_FAILED, result.failure.code)
    }

    @Test
    fun compressedObjectWithoutDecoderIsRefusedBeforeAnyUpload() {
        val fixture = GameFixture()

        // Without a decoder a compressed object cannot be checked, so it is refused before any
        // provider session is created.
        val result = upload(fixture, fixture.archiveObject, fixture.stored, decoder = null) as ResumableArchiveObjectResult.Failed

        assertEquals(ArchiveTransferFailureCode.SOURCE_CHANGED, result.failure.code)
        assertEquals(0, provider.precreateCalls)
    }
}
