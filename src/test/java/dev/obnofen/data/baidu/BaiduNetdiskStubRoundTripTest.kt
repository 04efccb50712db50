package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.BaiduUserFileItem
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
    private val server = BaiduNetdiskStubServer(setOf("token-1")).start()
    private val client = BaiduDriveClient(
        approvedPolicy(),
        HttpUrlConnectionBaiduTransport(serviceOrigin = URI(server.origin)),
        { null },
    )

    @After
    fun stop() = server.close()

    @Test
    fun listsUploadsDownloadsAndDeletesOneFileThroughTheClient() = runBlocking {
        val bytes = Random(7).nextBytes(4 * 1024 * 1024 + 1000)
        val parts = listOf(bytes.copyOfRange(0, 4 * 1024 * 1024), bytes.copyOfRange(4 * 1024 * 1024, bytes.size))
        val plan = BaiduUploadPlan("games/demo/game.zip", bytes.size.toLong(), parts.map { digest("MD5", it) })
        val credential = client.pinCredential(lease())

        val session = client.precreate(plan, credential)
        session.requiredParts.sorted().forEach { client.uploadOwnedSlice(session, it, parts[it], credential) }
        val committed = client.commit(session, credential)
        assertArrayEquals(bytes, server.fileBytes("/apps/WinNS/games/demo/game.zip"))

        val listed = client.listUserFiles("games/demo", lease()).single()
        assertEquals("/apps/WinNS/games/demo/game.zip" to bytes.size.toLong(), listed.applicationPath to listed.sizeBytes)
        assertFalse(listed.directory)
        assertTrue(client.listUserFiles("games", lease()).single().directory)
        assertEquals(bytes.size.toLong(), client.quota(credential).usedBytes)

        val metadata = client.metadata(committed.fileId, "games/demo/game.zip", credential)
        assertArrayEquals(bytes.copyOfRange(4_194_300, 4_194_310), client.downloadRange(metadata, 4_194_300, 10, credential, null))
        val streamed = ByteArrayOutputStream()
        val written = client.downloadRangeStreaming(metadata, 0, bytes.size, credential, null) { _, buffer, length ->
            streamed.write(buffer, 0, length)
        }
        assertEquals(bytes.size.toLong(), written)
        assertArrayEquals(bytes, streamed.toByteArray())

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
        assertEquals(-6, rejected.apiErrno)
        assertTrue(rejected.isRejectedCredential())
    }
}
