/*
 * Runs the Android-backed credential stores under Robolectric with FakeAndroidKeyStore. It checks
 * that each store can be reopened from its file under noBackupFilesDir, honours expiry margins
 * read from a mutable clock, and drops records whose file was altered. Keys are reset before every
 * test, so stored keys from one test never carry into the next. The last test calls the record
 * codecs directly, with no files or keys.
 */
package dev.obnofen.data.cloudauth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidCloudAuthStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Clock read through the lambdas passed to the stores; tests move it forward and back to cross
     * expiry margins.
     */
    private var now = 1_700_000_000_000L

    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    /**
     * Flips the lowest bit of the last byte in place, leaving a file of the same length that no
     * longer matches what was written.
     */
    private fun flipLastByte(file: File) = file.writeBytes(file.readBytes().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() })

    @Test
    fun bearerSessionsRoundTripEncryptedAndExpireAtTheMargin() {
        val store = AndroidWinnsBearerSessionStore(context) { now }
        val revision = store.sessionRevision.value
        assertTrue(store.storeAuthenticatedSession(WinnsAuthenticatedSession(BEARER, "user-1", DEVICE, now + 3_600_000)))
        assertEquals(revision + 1, store.sessionRevision.value)
        val file = File(context.noBackupFilesDir, "cloud-auth/winns-bearer-session-v3.bin")
        // Read as ISO-8859-1, each byte maps to one char, so any plaintext copy of the bearer in
        // the file would be found.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains(BEARER))

        val reopened = AndroidWinnsBearerSessionStore(context) { now }
        assertEquals(BEARER, reopened.currentBearerToken())
        assertEquals(WinnsAccountState.SignedIn("user-1", DEVICE, now + 3_600_000), reopened.currentAccountState())
        // Storing a session that expires 60 s from now is refused, so a session already inside the
        // expiry margin is never written.
        assertFalse(store.storeAuthenticatedSession(WinnsAuthenticatedSession(BEARER, "user-1", DEVICE, now + 60_000)))

        // The clock now sits exactly 60 s before expiry. The reopened store already reports
        // Invalid and withholds the bearer, so the margin boundary counts as expired.
        now += 3_600_000 - 60_000
        assertSame(WinnsAccountSessionInspection.Invalid, reopened.inspectAuthenticatedSession())
        assertEquals(null, reopened.currentBearerToken())

        // Winding the clock back to well before expiry means the Invalid below comes from the
        // corrupted file, not from time.
        now -= 3_600_000
        flipLastByte(file)
        assertSame(WinnsAccountSessionInspection.Invalid, reopened.inspectAuthenticatedSession())
        assertTrue(reopened.clearAuthenticatedSession())
        assertSame(WinnsAccountSessionInspection.Absent, reopened.inspectAuthenticatedSession())
        // Clearing removes the encryption key as well as the record.
        assertTrue(FakeAndroidKeyStore.keys.isEmpty())
    }

    @Test
    fun baiduTokensRoundTripStayWithOneAccountAndRememberTheirSession() {
        val store = AndroidBaiduTokenStore(context) { now }
        val completed = BaiduBrokerAuthorizationStatus.Completed("session-0001", "token-a", now + 600_000, "account-0001")
        assertTrue(store.storeBrokerCompletion(completed))

        val reopened = AndroidBaiduTokenStore(context) { now }
        val lease = checkNotNull(reopened.currentAccessTokenLease())
        assertEquals("account-0001" to now + 600_000, lease.accountOpaqueId to lease.expiresAtEpochMillis)
        assertEquals("account-0001", reopened.currentAccountOpaqueId())
        assertTrue(reopened.wasIssuedFrom("session-0001"))
        assertFalse(reopened.wasIssuedFrom("session-0002"))

        // A lease for another account is refused. A later lease for the same account replaces the
        // token and keeps the session it was first issued from.
        assertFalse(reopened.storeBrokerAccessTokenLease(BaiduBrokerAccessTokenLease("token-b", now + 600_000, "account-0002")))
        assertTrue(reopened.storeBrokerAccessTokenLease(BaiduBrokerAccessTokenLease("token-c", now + 900_000, "account-0001")))
        assertEquals(now + 900_000, reopened.currentToken()?.expiresAtEpochMillis)
        assertTrue(reopened.wasIssuedFrom("session-0001"))

        // Inside the renewal margin the token is kept but not handed out; past expiry it is gone.
        now += 900_000 - 30_000
        assertEquals(null, reopened.currentToken())
        assertEquals("account-0001", reopened.currentAccountOpaqueId())
        // The clock now equals the expiry exactly. The account is no longer reported and the token
        // file has been deleted.
        now += 30_000
        assertEquals(null, reopened.currentAccountOpaqueId())
        assertFalse(File(context.noBackupFilesDir, "cloud-auth/baidu-access-token-v2.bin").exists())
    }

    @Test
    fun deviceIdsAndTheOAuthJournalSurviveReopeningAndDropCorruptFiles() {
        val id = AndroidWinnsDeviceIdStore(context).getOrCreateDeviceId()
        assertTrue(WINNS_DEVICE_ID.matches(id))
        assertEquals(id, AndroidWinnsDeviceIdStore(context).getOrCreateDeviceId())
        // Appends a zero byte and then flips it, leaving one extra trailing byte. The next store
        // treats the file as corrupt and creates a new id.
        flipLastByte(File(context.noBackupFilesDir, "cloud-auth/winns-device-v1.bin").also { it.appendBytes(byteArrayOf(0)) })
        assertNotEquals(id, AndroidWinnsDeviceIdStore(context).getOrCreateDeviceId())

        val journal = AndroidBaiduOAuthSessionJournal(context)
        val pending = PendingBaiduOAuthSession("session-0001", now + 600_000, null)
        assertTrue(journal.replacePending(pending))
        assertEquals(pending, AndroidBaiduOAuthSessionJournal(context).readPending())
        // Clearing is keyed by session id. A different id leaves the pending session in place, as
        // the following clear shows.
        assertFalse(journal.clearPending("session-0002"))
        assertTrue(journal.clearPending("session-0001"))
        assertEquals(null, journal.readPending())
    }

    @Test
    fun storedRecordCodecsRefuseTrailingOrInvalidFields() {
        val session = StoredWinnsSessionCodec.encode(StoredWinnsSession(BEARER, "user-1", DEVICE, 5))
        assertEquals("user-1", StoredWinnsSessionCodec.decode(session).userId)
        // Appending a single zero byte to a valid encoding must make decode fail.
        assertTrue(runCatching { StoredWinnsSessionCodec.decode(session + 0) }.isFailure)
        assertTrue(runCatching { StoredWinnsSessionCodec.encode(StoredWinnsSession("short", "user-1", DEVICE, 5)) }.isFailure)
        val token = StoredBaiduTokenCodec.encode(StoredBaiduToken("token-a", 5, null, null))
        assertEquals(null, StoredBaiduTokenCodec.decode(token).accountOpaqueId)
        assertTrue(runCatching { StoredBaiduTokenCodec.decode(token + 0) }.isFailure)
        // Encoding validates fields too: the short bearer, the one-letter third field and the
        // fourth field "ABC" are each rejected.
        assertTrue(runCatching { StoredBaiduTokenCodec.encode(StoredBaiduToken("token-a", 5, "a", null)) }.isFailure)
        assertTrue(runCatching { StoredBaiduTokenCodec.encode(StoredBaiduToken("token-a", 5, null, "ABC")) }.isFailure)
    }
}
