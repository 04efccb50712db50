/*
 * Runs BaiduDriveClient and BaiduGameArchiveProvider over real HTTP against
 * BaiduNetdiskStubServer, which is started for each test instance and closed after each test. The
 * first test drives the client directly through precreate, slice upload, commit, listing, quota,
 * metadata, range and streaming downloads, and a rechecked delete. The second checks how an
 * unknown token is reported. The third sends one archive object through the provider API and reads
 * it back by range. Payloads just over 4 MiB make every upload span two parts.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveCommitRequest
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ArchivePartUploadRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import java.io.ByteArrayOutputStream
import java.net.URI
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.baidu.BaiduNetdiskStubServer

class BaiduNetdiskStubRoundTripTest {
    /**
     * The stub accepts only token-1, which lease() supplies by default.
     */
    private val server = BaiduNetdiskStubServer(setOf("token-1")).start()
    /**
     * The token supplier yields null, so each call below is given its lease or pinned credential
     * explicitly.
     */
    private val client = BaiduDriveClient(
        approvedPolicy(),
        HttpUrlConnectionBaiduTransport(serviceOrigin = URI(server.origin)),
        { null },
    )

    @After
    fun stop() = server.close()

    @Test
    fun listsUploadsDownloadsAndDeletesOneFileThroughTheClient() = runBlocking {
        // 4 MiB plus 1000 bytes gives a full first part and a 1000-byte second part.
        val bytes = Random(7).nextBytes(4 * 1024 * 1024 + 1000)
        val parts = listOf(bytes.copyOfRange(0, 4 * 1024 * 1024), bytes.copyOfRange(4 * 1024 * 1024, bytes.size))
        val plan = BaiduUploadPlan("games/demo/game.zip", bytes.size.toLong(), parts.map { digest("MD5", it) })
        val credential = client.pinCredential(lease())

        val session = client.precreate(plan, credential)
        // Parts are sent in index order, and only those the session asks for.
        session.requiredParts.sorted().forEach { client.uploadOwnedSlice(session, it, parts[it], credential) }
        val committed = client.commit(session, credential)
        assertArrayEquals(bytes, server.fileBytes("/apps/WinNS/games/demo/game.zip"))

        val listed = client.listUserFiles("games/demo", lease()).single()
        assertEquals("/apps/WinNS/games/demo/game.zip" to bytes.size.toLong(), listed.applicationPath to listed.sizeBytes)
        assertFalse(listed.directory)
        // Listing the parent shows the demo folder created by the upload as a directory.
        assertTrue(client.listUserFiles("games", lease()).single().directory)
        assertEquals(bytes.size.toLong(), client.quota(credential).usedBytes)

        val metadata = client.metadata(committed.fileId, "games/demo/game.zip", credential)
        // Ten bytes from offset 4_194_300 span the part boundary: four come from the first part
        // and six from the second.
        assertArrayEquals(bytes.copyOfRange(4_194_300, 4_194_310), client.downloadRange(metadata, 4_194_300, 10, credential, null))
        val streamed = ByteArrayOutputStream()
        // The callback ignores the offset argument and appends each chunk, so the equality check
        // below also proves the chunks came in order.
        val written = client.downloadRangeStreaming(metadata, 0, bytes.size, credential, null) { _, buffer, length ->
            streamed.write(buffer, 0, length)
        }
        assertEquals(bytes.size.toLong(), written)
        assertArrayEquals(bytes, streamed.toByteArray())

        // The item is built from the listing, so the recheck sees a matching id, size, time and
        // content tag.
        val item = BaiduUserFileItem(
            listed.fileId, "games/demo/game.zip", "game.zip", listed.sizeBytes, false,
            listed.modifiedAtEpochMillis, ACCOUNT, listed.providerContentTag,
        )
        client.deleteUserEntryAfterRecheck(item, lease())
        assertTrue(client.listUserFiles("games/demo", lease()).isEmpty())
    }

    @Test
    fun aTokenTheServiceDoesNotKnowIsRejected() {
        val rejected = expectFailure(BaiduFailureCode.API_ERROR) { client.listUserFiles("games", lease(token = "token-x")) }
        // The stub answers an unknown token with errno -6, which isRejectedCredential recognises.
        assertEquals(-6, rejected.apiErrno)
        assertTrue(rejected.isRejectedCredential())
    }

    @Test
    fun anArchiveObjectGoesUpAndComesBackThroughTheProvider() = runBlocking {
        val bytes = Random(11).nextBytes(4 * 1024 * 1024 + 4096)
        val parts = listOf(bytes.copyOfRange(0, 4 * 1024 * 1024), bytes.copyOfRange(4 * 1024 * 1024, bytes.size))
        val sha = Sha256Digest.ofBytes(bytes)
        // The object key is derived from the SHA-256 of the whole payload.
        val key = GameArchiveLayoutV1.archiveObject(sha)
        val scope = ProviderArchiveScope(ArchiveProviderId("baidu-drive"), ACCOUNT)
        val context = ProviderRequestContext(ProviderRequestId("request-1"), "idempotency-1")
        val md5 = ProviderChecksumAlgorithm.MD5
        // Each part carries its size, its own SHA-256 and an MD5 keyed by algorithm.
        val descriptors = parts.mapIndexed { index, part ->
            ArchivePartDescriptor(index, part.size.toLong(), Sha256Digest.ofBytes(part), mapOf(md5 to ProviderChecksum(md5, digest("MD5", part))))
        }
        // Every lease request returns the same default lease.
        val provider = BaiduGameArchiveProvider(driveClient = client, leases = { lease() })

        val precreate = ArchivePrecreateRequest(context, key, bytes.size.toLong(), sha, descriptors, scope)
        val session = provider.precreate(precreate).value()
        // A second precreate with the same request must return an equal session.
        assertEquals(session, provider.precreate(precreate).value())
        // Receipts are gathered in part order and passed to commit together.
        val receipts = descriptors.map { part ->
            provider.uploadPart(ArchivePartUploadRequest(context, session.uploadToken, part, ByteSource(parts[part.partNumber]), scope)).value()
        }
        val stored = provider.commit(ArchiveCommitRequest(context, session.uploadToken, key, bytes.size.toLong(), sha, receipts, scope)).value()
        assertArrayEquals(bytes, server.fileBytes("/apps/WinNS/${key.value}"))

        val found = provider.query(RemoteArchiveQuery(context, key, scope)).value() as RemoteArchiveQueryResult.Found
        // The version returned by query matches the one commit reported.
        assertEquals(stored.version, found.remoteObject.version)

        fun download(range: ArchiveByteRange, sink: Sink) = ArchiveRangeDownloadRequest(
            context, key, stored.version, bytes.size.toLong(), sha, stored.providerChecksums, range, sink, scope,
        )
        val head = Sink(4 * 1024 * 1024)
        // The first 4 MiB range equals part 0, checked both by its hash and by its bytes.
        val headReceipt = provider.downloadRange(download(ArchiveByteRange(0, 4L * 1024 * 1024), head)).value()
        assertEquals(Sha256Digest.ofBytes(parts[0]), headReceipt.rangeSha256)
        assertArrayEquals(parts[0], head.bytes())
        val whole = Sink(bytes.size)
        // The streaming path over the full length must yield the SHA-256 of the whole object.
        val wholeReceipt = provider.downloadRangeStreaming(download(ArchiveByteRange(0, bytes.size.toLong()), whole)).value()
        assertEquals(sha, wholeReceipt.rangeSha256)
        assertArrayEquals(bytes, whole.bytes())
    }

    /**
     * Unwraps a success, or fails the test with the provider failure.
     */
    private fun <T> ProviderCallResult<T>.value(): T = when (this) {
        is ProviderCallResult.Success -> value
        is ProviderCallResult.Failure -> error("provider failed: $failure")
    }

    private class ByteSource(private val bytes: ByteArray) : ArchiveByteSource {
        override val sizeBytes = bytes.size.toLong()
        override val sha256 = Sha256Digest.ofBytes(bytes)
        override suspend fun read(offsetBytes: Long, target: ByteArray, targetOffset: Int, length: Int): Int {
            // count caps the copy at the bytes left after offsetBytes, so a read near the end
            // returns fewer bytes than asked.
            val count = minOf(length.toLong(), sizeBytes - offsetBytes).toInt()
            bytes.copyInto(target, targetOffset, offsetBytes.toInt(), offsetBytes.toInt() + count)
            return count
        }
    }

    /**
     * Places downloaded bytes at their offsets in a fixed buffer whose size is also reported as
     * maximumBytes.
     */
    private class Sink(size: Int) : ArchiveByteSink {
        private val buffer = ByteArray(size)
        override val maximumBytes = size.toLong()
        override suspend fun write(offsetBytes: Long, bytes: ByteArray, offset: Int, length: Int) {
            bytes.copyInto(buffer, offsetBytes.toInt(), offset, offset + length)
        }
        fun bytes() = buffer
    }
}
