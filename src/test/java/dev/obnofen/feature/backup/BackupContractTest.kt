/*
 * Pins the order in which gameArchiveUploadIssue reports upload blockers when several hold at
 * once, and the busy flags that close archiveUploadEntryEnabled. Each case starts from one ready
 * state and changes one or two fields with copy, so the issue returned can be traced to that
 * change alone.
 */
package dev.obnofen.feature.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which issue blocks the archive upload entry, checked in the order the user must fix them. */
class BackupContractTest {
    /**
     * Baseline for which gameArchiveUploadIssue returns null. Every assertion below is built from
     * it, so it must hold no blocker of its own.
     */
    private val ready = BackupUiState(capabilities = connectedCapabilities(), localGameArchiveCandidatesAvailable = true)

    /**
     * Swaps only the Baidu part of the capabilities. The !! means this helper works only on states
     * with non-null capabilities, which ready provides.
     */
    private fun BackupUiState.withBaidu(transform: (BaiduConnectionState) -> BaiduConnectionState) =
        copy(capabilities = capabilities!!.copy(baidu = transform(capabilities!!.baidu)))

    @Test
    fun uploadIssuesFollowSignInThenBaiduThenExecutorThenLibrary() {
        assertNull(ready.gameArchiveUploadIssue())
        assertEquals(BackupIssue.STATUS_UNAVAILABLE, ready.copy(capabilities = null).gameArchiveUploadIssue())
        val signedOut = ready.copy(capabilities = ready.capabilities!!.copy(winnsAccount = WinnsAccountUiState()))
        // The account is signed out and Baidu needs reauthorization at the same time. The sign-in
        // issue wins, so sign-in is checked before any Baidu state.
        assertEquals(BackupIssue.WINNS_LOGIN_REQUIRED, signedOut.withBaidu { it.copy(account = BackupAccountState.REAUTHORIZATION_REQUIRED) }.gameArchiveUploadIssue())
        assertEquals(BackupIssue.BAIDU_AUTHORIZATION_EXPIRED, ready.withBaidu { it.copy(account = BackupAccountState.REAUTHORIZATION_REQUIRED) }.gameArchiveUploadIssue())
        assertEquals(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED, ready.withBaidu { it.copy(account = BackupAccountState.NOT_CONNECTED) }.gameArchiveUploadIssue())
        // The account is not connected and the broker is unavailable. The broker requirement wins
        // over the plain not-connected issue.
        assertEquals(
            BackupIssue.BAIDU_BROKER_UNAVAILABLE,
            ready.withBaidu { it.copy(account = BackupAccountState.NOT_CONNECTED, connectRequirement = BaiduConnectRequirement.BROKER_UNAVAILABLE) }.gameArchiveUploadIssue(),
        )
        // The executor and archive transfer are both off. Getting EXECUTOR_UNAVAILABLE shows the
        // executor is checked before transfer availability.
        assertEquals(
            BackupIssue.EXECUTOR_UNAVAILABLE,
            ready.copy(capabilities = ready.capabilities!!.copy(taskExecutorAvailable = false)).withBaidu { it.copy(archiveTransferAvailable = false) }.gameArchiveUploadIssue(),
        )
        assertEquals(BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE, ready.withBaidu { it.copy(archiveTransferAvailable = false) }.gameArchiveUploadIssue())
        assertEquals(BackupIssue.LOCAL_GAME_LIBRARY_UNAVAILABLE, ready.copy(localGameArchiveCandidatesAvailable = false).gameArchiveUploadIssue())
    }

    @Test
    fun uploadEntryIsClosedWhileAnythingRuns() {
        // Only loading=false with no other flag set leaves the entry open. A delete or an account
        // operation in flight closes it just as loading does.
        assertEquals(true, ready.copy(loading = false).archiveUploadEntryEnabled())
        assertEquals(false, ready.copy(loading = true).archiveUploadEntryEnabled())
        assertEquals(false, ready.copy(loading = false, deletingBaiduUserFile = true).archiveUploadEntryEnabled())
        assertEquals(false, ready.copy(loading = false, accountOperationInFlight = true).archiveUploadEntryEnabled())
    }
}
