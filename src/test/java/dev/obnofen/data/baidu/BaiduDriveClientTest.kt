/*
 * Exercises BaiduDriveClient against ScriptedTransport, which records every outgoing request and
 * answers from a lambda, so each test can assert both the outcome and exactly which requests went
 * out. The tests cover how a list request is built and how entries outside the application root
 * are dropped. They also cover gates and token checks that refuse before any request, status,
 * errno and redirect handling, the delete recheck, slice integrity and commit uncertainty, and
 * range downloads through redirects. Refusals are checked with expectFailure, which hands back the
 * thrown exception for further assertions.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BaiduDriveClientTest {
    /**
     * The second entry lies outside the application directory and has no md5, so it is the entry
     * the client must leave out of the result.
     */
    private val listing = """{"errno":0,"list":[
        {"fs_id":7,"path":"/apps/WinNS/games/a.zip","size":5,"isdir":0,"md5":"0123456789abcdef0123456789abcdef","server_mtime":10},
        {"fs_id":8,"path":"/etc/passwd","size":5,"isdir":0,"server_mtime":10}]}"""

    @Test
    fun listUserFilesBuildsAnAuthenticatedListRequestAndSkipsEntriesOutsideTheAppRoot() {
        val transport = ScriptedTransport { response(200, listing) }
        val entries = driveClient(transport).listUserFiles("games", lease())

        val request = transport.requests.single()
        assertEquals("GET", request.method)
        assertEquals("https://pan.baidu.com/rest/2.0/xpan/file", request.uri.toString().substringBefore('?'))
        assertEquals(
            mapOf("method" to "list", "dir" to "/apps/WinNS/games", "start" to "0", "limit" to "1000",
                "order" to "time", "desc" to "1", "access_token" to "token-1"),
            request.uri.queryMap(),
        )
        assertEquals(listOf("/apps/WinNS/games/a.zip"), entries.map { it.applicationPath })
        // server_mtime is given in seconds, so 10 becomes 10_000 milliseconds.
        assertEquals(10_000L, entries.single().modifiedAtEpochMillis)
    }

    @Test
    fun closedGatesAndUnusableTokensRefuseBeforeAnyRequest() {
        val transport = ScriptedTransport { response(200, listing) }
        expectFailure(BaiduFailureCode.CAPABILITY_DISABLED) {
            // This policy is approved but omits the brokerConfigured = true that approvedPolicy
            // sets, and the test expects CAPABILITY_DISABLED.
            driveClient(transport, BaiduApplicationPolicy("/apps/WinNS", applicationApproved = true)).listUserFiles("games", lease())
        }
        expectFailure(BaiduFailureCode.AUTHORIZATION_REQUIRED) {
            driveClient(transport, token = null).listUserFiles("games", null as BaiduAccessTokenLease?)
        }
        expectFailure(BaiduFailureCode.AUTHORIZATION_REQUIRED) {
            // With the clock at FAR_FUTURE the lease expiry equals the current time, and the
            // client treats that token as unusable.
            driveClient(transport, clockMillis = { FAR_FUTURE }).listUserFiles("games", lease())
        }
        expectFailure(BaiduFailureCode.UNSAFE_PATH) { driveClient(transport).listUserFiles("../etc", lease()) }
        // A relative path under winNS/v1 is refused for user-entry deletes. The copies using a.zip
        // pass the path check and then fail on the account and on the delete permission.
        val item = BaiduUserFileItem(7, "winNS/v1/x", "x", 5, false, 10_000, ACCOUNT)
        expectFailure(BaiduFailureCode.UNSAFE_PATH) { driveClient(transport).deleteUserEntryAfterRecheck(item, lease()) }
        expectFailure(BaiduFailureCode.ACCOUNT_MISMATCH) {
            driveClient(transport).deleteUserEntryAfterRecheck(item.copy(relativePath = "a.zip"), lease(account = "account-0002"))
        }
        expectFailure(BaiduFailureCode.CAPABILITY_DISABLED) {
            driveClient(transport, approvedPolicy(delete = false)).deleteUserEntryAfterRecheck(item.copy(relativePath = "a.zip"), lease())
        }
        // None of the cases above reached the transport, since each refusal happened before a
        // request was sent.
        assertTrue(transport.requests.isEmpty())
    }

    @Test
    fun apiReplyStatusErrnoAndRedirectAreChecked() {
        // errno -9 (no such directory) reads as an empty folder; other errnos surface.
        assertTrue(driveClient(ScriptedTransport { response(200, """{"errno":-9}""") }).listUserFiles("games", lease()).isEmpty())
        // errno 31034 surfaces as API_ERROR, and the errno is kept on the exception.
        val apiError = expectFailure(BaiduFailureCode.API_ERROR) {
            driveClient(ScriptedTransport { response(200, """{"errno":31034}""") }).listUserFiles("games", lease())
        }
        assertEquals(31034, apiError.apiErrno)
        expectFailure(BaiduFailureCode.REDIRECT_REJECTED) {
            // A 302 answer to an API call is refused, unlike the reviewed download redirect in the
            // range test.
            driveClient(ScriptedTransport { response(302, "", mapOf("Location" to "https://pan.baidu.com/x")) }).listUserFiles("games", lease())
        }
        val busy = expectFailure(BaiduFailureCode.HTTP_ERROR) {
            driveClient(ScriptedTransport { response(503, "{}") }).listUserFiles("games", lease())
        }
        // A 503 is reported as HTTP_ERROR and marked retryable.
        assertTrue(busy.retryable)
        expectFailure(BaiduFailureCode.MALFORMED_RESPONSE) {
            // A duplicated errno key makes the body malformed even though both values agree,
            // matching the strict parser tests.
            driveClient(ScriptedTransport { response(200, """{"errno":0,"errno":0}""") }).listUserFiles("games", lease())
        }
    }

    @Test
    fun deleteRechecksTheEntryAndRefusesAChangedOne() {
        // The remote entry reports size 5 while the item expects 6, so the precheck answer does
        // not match.
        val entry = """{"errno":0,"list":[{"fs_id":7,"path":"/apps/WinNS/a.zip","size":5,"isdir":0,"server_mtime":10}]}"""
        val transport = ScriptedTransport { response(200, entry) }
        val item = BaiduUserFileItem(7, "a.zip", "a.zip", 6, false, 10_000, ACCOUNT)
        expectFailure(BaiduFailureCode.INTEGRITY_MISMATCH) { driveClient(transport).deleteUserEntryAfterRecheck(item, lease()) }
        // Only the read-only precheck went out.
        assertEquals(listOf("delete-user-entry-precheck"), transport.requests.map { it.operation })
    }

    @Test
    fun corruptSlicesNeverLeaveAndAnUnprovenCommitIsUncertain() {
        val bytes = "hello".toByteArray()
        // A five-byte plan needs exactly one MD5, one per four-mebibyte block.
        val plan = BaiduUploadPlan("winNS/v1/objects/o.bin", bytes.size.toLong(), listOf(digest("MD5", bytes)))
        val directories = mutableListOf<String>()
        // The script fakes the directory tree. Queries list the created paths whose parent equals
        // dir. Creates append to directories and use its size as fs_id. Precreate asks for block
        // 0, and any other operation fails as a dropped connection.
        val transport = ScriptedTransport { request ->
            when (request.operation) {
                "managed-parent-query", "managed-parent-reconcile" -> {
                    val dir = request.uri.queryMap().getValue("dir")
                    val children = directories.filter { it.substringBeforeLast('/') == dir }
                        .joinToString(",") { """{"fs_id":${directories.indexOf(it) + 1},"path":"$it","size":0,"isdir":1}""" }
                    response(200, """{"errno":0,"list":[$children]}""")
                }
                "managed-parent-create" -> {
                    val path = (request.body as BaiduRequestBody.Form).fields.getValue("path").also { directories += it }
                    response(200, """{"errno":0,"fs_id":${directories.size},"path":"$path","isdir":1}""")
                }
                "precreate" -> response(200, """{"errno":0,"return_type":1,"uploadid":"up-1","block_list":[0]}""")
                else -> throw IOException("connection reset")
            }
        }
        val client = driveClient(transport)
        // The credential is pinned once and reused for precreate, upload and commit.
        val credential = client.pinCredential(lease())
        val session = client.precreate(plan, credential)
        assertEquals(setOf(0), session.requiredParts)
        val sent = transport.requests.size
        // The slice differs from the planned MD5 input by the case of one letter, so it is refused
        // without a request, as the unchanged request count shows.
        expectFailure(BaiduFailureCode.INTEGRITY_MISMATCH) { client.uploadOwnedSlice(session, 0, "hellO".toByteArray(), credential) }
        assertEquals(sent, transport.requests.size)
        // Commit before the part went up is refused locally.
        expectFailure(BaiduFailureCode.UPLOAD_INCOMPLETE) { client.commit(session, credential) }
        // The session is rebuilt with part 0 listed in both sets, so commit is sent. It then hits
        // the IOException branch, so the client cannot tell whether the file was created.
        val restored = client.restoreUploadSession(plan, "up-1", setOf(0), false, setOf(0))
        val uncertain = expectFailure(BaiduFailureCode.REMOTE_STATE_UNCERTAIN) { client.commit(restored, credential) }
        assertTrue(uncertain.remoteMutationMayHaveOccurred)
        // Without an upload id the restore is refused as METADATA_REQUIRED.
        expectFailure(BaiduFailureCode.METADATA_REQUIRED) { client.restoreUploadSession(plan, null, setOf(0), false, emptySet()) }
    }

    @Test
    fun rangeDownloadFollowsOnlyReviewedRedirectsAndNeedsTheExactContentRange() = runBlocking {
        // Offset 2 and length 4 over this 10-byte file must become the inclusive range of bytes 2
        // through 5.
        val file = BaiduRemoteFile(7, "/apps/WinNS/a.bin", 10, null, 0, "https://d.pcs.baidu.com/file/7")
        // The first request, named range, is answered with a redirect to target. The follow-up
        // must carry the Range header and the token, and it gets 206 with the given Content-Range.
        fun client(target: String, contentRange: String) = driveClient(ScriptedTransport { request ->
            when (request.operation) {
                "range" -> response(302, "", mapOf("Location" to target))
                else -> {
                    assertEquals("bytes=2-5", request.headers["Range"])
                    assertEquals("token-1", request.uri.queryMap()["access_token"])
                    response(206, "2345", mapOf("Content-Range" to contentRange))
                }
            }
        })
        val good = client("https://cdn1.baidupcs.com/f/7?sign=x", "bytes 2-5/10")
        assertEquals("2345", String(good.downloadRange(file, 2, 4, good.pinCredential(lease()), null)))
        expectFailure(BaiduFailureCode.RANGE_MISMATCH) {
            // A Content-Range total of 11 disagrees with the file size of 10, so the range is
            // refused.
            val wrong = client("https://cdn1.baidupcs.com/f/7", "bytes 2-5/11")
            wrong.downloadRange(file, 2, 4, wrong.pinCredential(lease()), null)
        }
        val refused = expectFailure(BaiduFailureCode.REDIRECT_REJECTED) {
            // A redirect to a host outside the download host rules is refused, and the exception
            // records the target host.
            val evil = client("https://files.example.com/f/7", "bytes 2-5/10")
            evil.downloadRange(file, 2, 4, evil.pinCredential(lease()), null)
        }
        assertEquals("files.example.com", refused.redirectObservation?.targetHost)
        // Offset 8 with length 4 ends at 12, past the end of the 10-byte file.
        expectFailure(BaiduFailureCode.INVALID_ARGUMENT) { good.downloadRange(file, 8, 4, good.pinCredential(lease()), null) }
        // JUnit needs a void test method, and ending on Unit keeps runBlocking from returning the
        // exception produced by the line above.
        Unit
    }

}
