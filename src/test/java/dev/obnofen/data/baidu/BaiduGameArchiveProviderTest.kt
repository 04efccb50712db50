/*
 * Checks how BaiduGameArchiveProvider turns drive client outcomes into ProviderCallResult values
 * and when it takes access token leases. The leases lambda records the rejected lease passed on
 * each acquisition. A null entry therefore marks a first acquisition, and a non-null entry marks a
 * renewal after a refused token. Each test builds a fresh provider over a ScriptedTransport, so
 * request counts stay per test.
 */
package dev.obnofen.data.baidu

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.GameArchiveDiscoveryRequest
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.ProviderQuota
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BaiduGameArchiveProviderTest {
    private val acquired = mutableListOf<BaiduAccessTokenLease?>()
    private val leases = BaiduAccessTokenLeaseProvider { rejected ->
        acquired += rejected
        // Each lease gets a numbered token, token-1 first, so a script can refuse the first token
        // and accept the renewed one.
        lease(token = "token-${acquired.size}")
    }
    private val context = ProviderRequestContext(ProviderRequestId("request-1"), "idempotency-1")

    private fun provider(transport: BaiduHttpTransport, policy: BaiduApplicationPolicy = approvedPolicy()) =
        BaiduGameArchiveProvider(driveClient = driveClient(transport, policy), leases = leases)

    @Test
    fun aClosedApplicationGateAnswersDisabledWithoutTakingALease() = runBlocking {
        val transport = ScriptedTransport { response(200, """{"errno":0,"total":10,"used":1}""") }
        // A policy given only a directory leaves the application gate closed, so readQuota fails
        // before any lease or request.
        val result = provider(transport, BaiduApplicationPolicy("/apps/WinNS")).readQuota()
        assertEquals(ProviderFailureCode.PROVIDER_DISABLED, (result as ProviderCallResult.Failure).failure.code)
        assertTrue(acquired.isEmpty() && transport.requests.isEmpty())
        assertTrue(provider(transport, BaiduApplicationPolicy("/apps/WinNS")).capabilities.let { !it.rangeDownload && !it.remoteQuery })
    }

    @Test
    fun aRejectedTokenIsRenewedOnceForReadsOnly() = runBlocking {
        val transport = ScriptedTransport { request ->
            if (request.uri.queryMap()["access_token"] == "token-1") response(401, "{}")
            else response(200, """{"errno":0,"total":10,"used":1}""")
        }
        val quota = provider(transport).readQuota()
        assertEquals(ProviderCallResult.Success(ProviderQuota(10, 1)), quota)
        assertEquals(2, acquired.size)
        assertEquals(null, acquired[0])
        // The renewal passes back the refused lease, whose token is token-1.
        assertEquals("token-1", acquired[1]!!.tokenForCredential().value())

        // A second 401 after the renewal is reported, not retried again.
        acquired.clear()
        val always401 = provider(ScriptedTransport { response(401, "{}") }).readQuota()
        assertEquals(ProviderFailureCode.AUTHORIZATION_REQUIRED, (always401 as ProviderCallResult.Failure).failure.code)
        // There are still two acquisitions, one initial and one renewal, and the second 401 ends
        // the call as AUTHORIZATION_REQUIRED.
        assertEquals(2, acquired.size)
    }

    @Test
    fun queriesReportMissingAndFoundAndScopesMustBelongToTheLease() = runBlocking {
        val key = PortableRelativePath.parse("winNS/v1/games/g1/index.json")
        val found = """{"errno":0,"list":[{"fs_id":9,"path":"/apps/WinNS/winNS/v1/games/g1/index.json","size":12,"isdir":0,"md5":"0123456789abcdef0123456789abcdef","server_mtime":5}]}"""
        val present = provider(ScriptedTransport { response(200, found) }).query(RemoteArchiveQuery(context, key, null))
        val remote = ((present as ProviderCallResult.Success).value as RemoteArchiveQueryResult.Found).remoteObject
        // server_mtime 5 in seconds becomes 5_000 milliseconds, and size 12 is taken as given.
        assertEquals(12L to 5_000L, remote.sizeBytes to remote.modifiedAtEpochMillis)
        assertTrue(remote.version.value.startsWith("baidu-v1:"))
        // errno -9 for a missing path maps to the Missing singleton, not to a failure.
        val absent = provider(ScriptedTransport { response(200, """{"errno":-9}""") }).query(RemoteArchiveQuery(context, key, null))
        assertSame(RemoteArchiveQueryResult.Missing, (absent as ProviderCallResult.Success).value)

        // This scope names account-0002 while every lease is for ACCOUNT, so discovery is refused
        // before any request.
        val foreign = ProviderArchiveScope(ArchiveProviderId("baidu-drive"), "account-0002")
        val transport = ScriptedTransport { response(200, found) }
        val refused = provider(transport).discoverGameArchives(GameArchiveDiscoveryRequest(context, foreign, 10, null))
        assertEquals(ProviderFailureCode.ACCOUNT_MISMATCH, (refused as ProviderCallResult.Failure).failure.code)
        assertTrue(transport.requests.isEmpty())
    }
}
