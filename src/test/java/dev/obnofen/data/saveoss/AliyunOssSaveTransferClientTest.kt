/*
 * Runs AliyunOssSaveTransferClient against a scripted OssTransport that answers each PUT or GET
 * with the next queued reply, so uploads and downloads are checked with no network. Fixture
 * builders produce upload credentials and download tickets as JSON capability documents that match
 * one 150,000-byte payload. Reply helpers shape PUT and ranged GET answers the way the client
 * expects to read them. The tests cover a successful upload claim, retry versus refusal by failure
 * kind, ranged download with resume, rejection of ranges from another version or offset, digest
 * mismatch, expiry, and the zero-byte object.
 */
package dev.obnofen.data.saveoss

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.OpaqueObjectReadHandle
import dev.obnofen.data.saveclient.OpaqueStagingObjectKey
import dev.obnofen.data.saveclient.OpaqueStorageCredential
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveDownloadTicketId
import dev.obnofen.data.saveclient.SaveObjectId
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials
import dev.obnofen.data.saveclient.SaveUploadGrantObject
import dev.obnofen.data.saveclient.SaveUploadIntentId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AliyunOssSaveTransferClientTest {
    /**
     * A fixed clock makes expiry checks repeatable. The capability lapses 600,000 ms later, and
     * the tests that pass a clock returning exactly expires show that reaching the expiry instant
     * already counts as expired.
     */
    private val now = 1_700_000_000_000L
    private val expires = now + 600_000L
    private val host = "https://winns-saves.oss-cn-hangzhou.aliyuncs.com"
    private val signature = "x-oss-signature-version=OSS4-HMAC-SHA256&x-oss-credential=ak%2F20240101%2Fcn-hangzhou%2Foss%2Faliyun_v4_request" +
        "&x-oss-date=20240101T000000Z&x-oss-expires=600&x-oss-signature=abc123"
    private val reservation = SaveObjectReservationId("reservation-0001")
    /**
     * The values cycle modulo 253, so bytes at different offsets differ and a shifted range cannot
     * pass as the right one. With the client's 65,536-byte chunk this size splits into three
     * ranges: 0-65535, 65536-131071 and 131072-149999.
     */
    private val payload = ByteArray(150_000) { (it % 253).toByte() }
    private val sha = Sha256Digest.ofBytes(payload).value

    /** Answers each request with the next scripted response and records what was asked. */
    private class ScriptedTransport(vararg responses: (OssGetRequest?) -> OssHttpResponse) : OssTransport {
        private val script = ArrayDeque(responses.toList())
        val gets = mutableListOf<OssGetRequest>()

        override suspend fun put(request: OssPutRequest): OssHttpResponse {
            // The whole granted size is read from the source into memory, so the reply can report
            // what the server would have received.
            val bytes = ByteArray(request.expectedSizeBytes.toInt())
            request.source.read(0, bytes, 0, bytes.size)
            return script.removeFirst()(null).let {
                // The scripted status and headers are kept, but the received byte count and
                // SHA-256 are filled in from the bytes actually read, unless the script supplied
                // its own digest.
                OssHttpResponse(it.status, it.headers, requestBytes = bytes.size.toLong(), requestSha256 = it.requestSha256 ?: Sha256Digest.ofBytes(bytes).value)
            }
        }

        /**
         * Every GET is recorded before it is answered, so tests can assert the exact Range headers
         * and their order.
         */
        override suspend fun get(request: OssGetRequest): OssHttpResponse {
            gets += request
            return script.removeFirst()(request)
        }
    }

    /**
     * The clock defaults to the fixed now. The last argument matches the 65,536-byte ranges
     * asserted in the download test.
     */
    private fun client(transport: OssTransport, clock: () -> Long = { now }) =
        AliyunOssSaveTransferClient(transport, clock, 3, 3, 64 * 1024)

    /**
     * Only String, Number, JsonObject and JsonArray values are added. A null or any other type is
     * silently left out of the object.
     */
    private fun json(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (name, value) ->
            when (value) {
                is String -> addProperty(name, value)
                is Number -> addProperty(name, value)
                is JsonObject -> add(name, value)
                is JsonArray -> add(name, value)
            }
        }
    }

    /**
     * The url parameter lets a test swap the host, scheme or signature while every other field
     * stays valid. The signed headers pin content-length to the payload size and carry its digest
     * and reservation.
     */
    private fun credentials(url: String = "$host/staging/intent-0001/reservation-0001?$signature&x-oss-additional-headers=content-length"): SaveUploadCredentials {
        val upload = json(
            "reservationId" to reservation.value, "objectKey" to "staging/intent-0001/reservation-0001", "method" to "PUT", "url" to url,
            "headers" to json(
                "content-length" to payload.size.toString(), "content-type" to "application/octet-stream", "x-oss-object-acl" to "private",
                "x-oss-server-side-encryption" to "AES256", "x-oss-meta-winns-sha256" to sha,
                "x-oss-meta-winns-reservation-id" to reservation.value, "x-oss-meta-winns-intent-id" to "intent-0001",
            ),
            "sha256" to sha, "sizeBytes" to payload.size,
        )
        // The outer set names region, bucket, intent and expiry, and is passed to the client only
        // as an opaque string.
        val credential = json(
            "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_UPLOAD_SET", "region" to "cn-hangzhou", "bucket" to "winns-saves",
            "intentId" to "intent-0001", "expiresAtEpochMillis" to expires, "uploads" to JsonArray().apply { add(upload) },
        )
        // The grant object repeats the size and digest of the payload. A source that differs from
        // them is refused as SOURCE_CHANGED.
        return SaveUploadCredentials(
            SaveUploadIntentId("intent-0001"), "ALIYUN_OSS", "ALIYUN_OSS_V4_PRESIGNED_V1", OpaqueStorageCredential(credential.toString()), expires,
            listOf(SaveUploadGrantObject(reservation, OpaqueStagingObjectKey("staging/intent-0001/reservation-0001"), payload.size.toLong(), Sha256Digest.parse(sha))),
        )
    }

    /**
     * The digest and size come from content, so ByteArray(0) yields a zero-size ticket for the
     * empty-object test.
     */
    private fun ticket(content: ByteArray = payload): Pair<SaveDownloadTicket, SaveDownloadObject> {
        val digest = Sha256Digest.ofBytes(content).value
        // The handle pins version v1 and etag-1. The range helper's default reply carries the same
        // values, so any change to either one is seen as a different object.
        val handle = json(
            "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_DOWNLOAD", "region" to "cn-hangzhou", "bucket" to "winns-saves",
            "objectId" to "object-0001", "objectKey" to "final/vault-0001/object-0001", "versionId" to "v1", "eTag" to "\"etag-1\"",
            "sha256" to digest, "sizeBytes" to content.size, "expiresAtEpochMillis" to expires, "method" to "GET",
            "url" to "$host/final/vault-0001/object-0001?$signature&x-oss-additional-headers=accept-encoding%3Bif-match&versionId=v1",
            "headers" to json("if-match" to "\"etag-1\"", "accept-encoding" to "identity"),
        )
        val remote = SaveDownloadObject(SaveObjectId("object-0001"), OpaqueObjectReadHandle(handle.toString()), Sha256Digest.parse(digest), content.size.toLong())
        // The set-level credential carries only metadata and an object count of 1. The per-object
        // handle above holds the URL.
        val common = json(
            "schemaVersion" to 1, "kind" to "OSS_V4_PRESIGNED_DOWNLOAD_SET", "region" to "cn-hangzhou", "bucket" to "winns-saves",
            "ticketId" to "ticket-0001", "objectCount" to 1, "expiresAtEpochMillis" to expires,
        )
        return SaveDownloadTicket(
            SaveDownloadTicketId("ticket-0001"), SaveSnapshotId("snapshot-0001"), "ALIYUN_OSS", "ALIYUN_OSS_V4_PRESIGNED_V1",
            OpaqueStorageCredential(common.toString()), expires, listOf(remote),
        ) to remote
    }

    /**
     * The x-oss-version-id header is what the client turns into the claim's staging version id.
     */
    private fun putOk(version: String = "staging-v1"): (OssGetRequest?) -> OssHttpResponse =
        { OssHttpResponse(200, mapOf("x-oss-version-id" to listOf(version), "etag" to listOf("\"e\""))) }

    /** Serves the requested range of [content] the way OSS does, with [version] as the object version. */
    private fun range(content: ByteArray = payload, version: String = "v1", contentRange: String? = null): (OssGetRequest?) -> OssHttpResponse = { request ->
        val (start, end) = request!!.headers.getValue("range").removePrefix("bytes=").split('-').map(String::toInt)
        OssHttpResponse(
            206,
            mapOf(
                "content-range" to listOf(contentRange ?: "bytes $start-$end/${content.size}"), "content-length" to listOf("${end - start + 1}"),
                "etag" to listOf("\"etag-1\""), "x-oss-version-id" to listOf(version),
            ),
            content.copyOfRange(start, end + 1),
        )
    }

    /**
     * Casts to Failed, so a test expecting failure stops with a ClassCastException if the upload
     * succeeded.
     */
    private fun failure(result: OssSaveUploadResult) = (result as OssSaveUploadResult.Failed).failure

    @Test
    fun anUploadPutsTheGrantedObjectAndClaimsItsStagingVersion() = runBlocking {
        // A single scripted 200 reply means exactly one PUT is allowed to happen.
        val result = client(ScriptedTransport(putOk("staging-v7"))).uploadObject(credentials(), reservation, ByteArraySource(payload))
        val claim = (result as OssSaveUploadResult.Uploaded).claim
        assertEquals(reservation, claim.reservationId)
        // The staging version is reached only through use, which hands it back from the lambda for
        // comparison.
        assertEquals("staging-v7", claim.stagingVersionId.use { it })
    }

    @Test
    fun uploadsAreRefusedOrRetriedByTheirFailure() = runBlocking {
        // Transient server errors are retried within the attempt budget.
        val busy: (OssGetRequest?) -> OssHttpResponse = { OssHttpResponse(503, emptyMap()) }
        // The first PUT gets 503 and the second gets 200, so the upload succeeds and reports 2
        // attempts.
        assertEquals(2, (client(ScriptedTransport(busy, putOk())).uploadObject(credentials(), reservation, ByteArraySource(payload)) as OssSaveUploadResult.Uploaded).attempts)
        val denied: (OssGetRequest?) -> OssHttpResponse = { OssHttpResponse(403, emptyMap()) }
        // The script holds a single 403 reply, so a retry would throw. The failure keeps the
        // status and is marked not retryable.
        val forbidden = failure(client(ScriptedTransport(denied)).uploadObject(credentials(), reservation, ByteArraySource(payload)))
        assertEquals(OssSaveTransferFailure(OssSaveTransferFailureCode.HTTP_ERROR, false, 1, 403), forbidden)
        // Bytes that differ from the grant never leave the device.
        val changed = failure(client(ScriptedTransport()).uploadObject(credentials(), reservation, ByteArraySource(payload.copyOf(10))))
        assertEquals(OssSaveTransferFailureCode.SOURCE_CHANGED, changed.code)
        // A URL for another host, or plain http, is not an official OSS endpoint.
        val foreign = credentials("https://example.com/staging/intent-0001/reservation-0001?$signature&x-oss-additional-headers=content-length")
        // Same path and signature, but the host is not the bucket's OSS endpoint.
        assertEquals(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT, failure(client(ScriptedTransport()).uploadObject(foreign, reservation, ByteArraySource(payload))).code)
        // The right host over http is refused just like a foreign one.
        val plain = credentials("http://winns-saves.oss-cn-hangzhou.aliyuncs.com/staging/intent-0001/reservation-0001?$signature&x-oss-additional-headers=content-length")
        assertEquals(OssSaveTransferFailureCode.UNTRUSTED_ENDPOINT, failure(client(ScriptedTransport()).uploadObject(plain, reservation, ByteArraySource(payload))).code)
        // Without the x-oss-signature query parameters, the URL is an invalid capability rather
        // than an untrusted endpoint.
        val unsigned = credentials("$host/staging/intent-0001/reservation-0001?x-oss-additional-headers=content-length")
        assertEquals(OssSaveTransferFailureCode.INVALID_CAPABILITY, failure(client(ScriptedTransport()).uploadObject(unsigned, reservation, ByteArraySource(payload))).code)
        // The clock is set to the expiry instant, and the upload is refused before any request is
        // made.
        assertEquals(OssSaveTransferFailureCode.EXPIRED_CAPABILITY, failure(client(ScriptedTransport(), { expires }).uploadObject(credentials(), reservation, ByteArraySource(payload))).code)
    }

    @Test
    fun aDownloadReadsRangesResumesAndVerifiesTheDigest() = runBlocking {
        val (ticket, remote) = ticket()
        val target = MemoryTarget()
        // One reply for each of the three 65,536-byte chunks. A fourth request would throw.
        val transport = ScriptedTransport(range(), range(), range())
        val verified = client(transport).downloadObject(ticket, remote, target) as OssSaveDownloadResult.Verified
        assertArrayEquals(payload, target.bytes)
        // The last range is clipped to size minus one: 131072-149999.
        assertEquals(listOf("bytes=0-65535", "bytes=65536-131071", "bytes=131072-149999"), transport.gets.map { it.headers["range"] })
        assertEquals(0L, verified.resumedFromBytes)
        // A partial file from an earlier run is continued, not fetched again.
        val partial = MemoryTarget(payload.copyOf(65_536))
        val resumed = ScriptedTransport(range(), range())
        assertEquals(65_536L, (client(resumed).downloadObject(ticket, remote, partial) as OssSaveDownloadResult.Verified).resumedFromBytes)
        assertArrayEquals(payload, partial.bytes)
    }

    @Test
    fun rangesFromAnotherVersionOrPlaceKeepOnlyTheVerifiedPrefix() = runBlocking {
        val (ticket, remote) = ticket()
        // The second range claims version v2. The download fails, but the first range, which came
        // from v1, stays resumable: 65,536 bytes.
        val swapped = client(ScriptedTransport(range(), range(version = "v2"))).downloadObject(ticket, remote, MemoryTarget()) as OssSaveDownloadResult.Failed
        assertEquals(OssSaveTransferFailureCode.RANGE_MISMATCH, swapped.failure.code)
        assertEquals(65_536L, swapped.resumableBytes)
        // The request was for 0-65535, but the reply claims 1-65536. An offset mismatch fails even
        // though the version and etag agree.
        val shifted = client(ScriptedTransport(range(contentRange = "bytes 1-65536/150000"))).downloadObject(ticket, remote, MemoryTarget()) as OssSaveDownloadResult.Failed
        assertEquals(OssSaveTransferFailureCode.RANGE_MISMATCH, shifted.failure.code)
        // Bytes that do not hash to the ticket's digest are discarded entirely.
        val target = MemoryTarget()
        // One changed byte in the second range. Every range header stays consistent, so only the
        // final whole-object digest catches it, and the target is then truncated to zero bytes.
        val tampered = payload.copyOf().also { it[100_000] = 1 }
        val corrupt = client(ScriptedTransport(range(tampered), range(tampered), range(tampered))).downloadObject(ticket, remote, target) as OssSaveDownloadResult.Failed
        assertEquals(OssSaveTransferFailureCode.INTEGRITY_MISMATCH, corrupt.failure.code)
        assertEquals(0, target.bytes.size)
        // An expired ticket is refused with an empty script, so no GET is sent.
        val expired = client(ScriptedTransport(), { expires }).downloadObject(ticket, remote, MemoryTarget()) as OssSaveDownloadResult.Failed
        assertEquals(OssSaveTransferFailureCode.EXPIRED_CAPABILITY, expired.failure.code)
    }

    @Test
    fun anEmptyObjectIsReadWithAPlainGet() = runBlocking {
        // For a zero-size object the client sends one plain GET with no Range header and accepts a
        // 200 with content-length 0.
        val (ticket, remote) = ticket(ByteArray(0))
        val empty: (OssGetRequest?) -> OssHttpResponse = {
            OssHttpResponse(200, mapOf("content-length" to listOf("0"), "etag" to listOf("\"etag-1\""), "x-oss-version-id" to listOf("v1")))
        }
        val transport = ScriptedTransport(empty)
        assertTrue(client(transport).downloadObject(ticket, remote, MemoryTarget()) is OssSaveDownloadResult.Verified)
        assertEquals(null, transport.gets.single().headers["range"])
    }
}
