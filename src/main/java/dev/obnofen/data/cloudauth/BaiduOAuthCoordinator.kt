/*
 * Runs a browser-based authorization against a broker in three steps. beginAuthorization asks the
 * broker for a session, checks its expiry, records it in the journal and returns the URI to open.
 * pollAfterReturn inspects that recorded session until it completes, expires or fails.
 * cancelAuthorization asks the broker to end it. The journal's pending session and the token store
 * are the shared state, and all three methods guard them with one mutex.
 */
package dev.obnofen.data.cloudauth

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BaiduOAuthCoordinator(
    private val client: BaiduBrokerClient,
    private val tokens: BaiduBrokerTokenStore,
    private val journal: BaiduOAuthSessionJournal,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val pollDelay: suspend (Long) -> Unit = { delay(it) },
) {
    // Held for the whole of each public method. withLock is not reentrant, so none of these
    // methods may call another of them.
    private val operationMutex = Mutex()

    // An existing session blocks a new one with AlreadyPending unless it has expired or tokens
    // were already issued from it. In either of those cases it is cleared first.
    suspend fun beginAuthorization(): BaiduAuthorizationStartResult = operationMutex.withLock {
        val observedAt = clockMillis()
        val existing = journal.readPending()
        if (existing != null) {
            // Expiry is inclusive: a session expiring exactly at observedAt counts as expired.
            if (existing.expiresAtEpochMillis <= observedAt || tokens.wasIssuedFrom(existing.sessionId)) {
                journal.clearPending(existing.sessionId)
            } else {
                return@withLock BaiduAuthorizationStartResult.AlreadyPending
            }
        }

        when (val created = client.createAuthorizationSession()) {
            is BaiduBrokerResult.Failure -> BaiduAuthorizationStartResult.Rejected(created.failure)
            is BaiduBrokerResult.Success -> {
                val session = created.value
                // A new session must expire in the future, but no later than 24 hours from now.
                if (session.expiresAtEpochMillis <= observedAt ||
                    session.expiresAtEpochMillis > observedAt + 24L * 60L * 60L * 1_000L
                ) {
                    // With observedAt 0 the limit is 86,400,000 ms, so a session expiring at
                    // 86,400,001 is rejected and nothing is written to the journal.
                    return@withLock BaiduAuthorizationStartResult.Rejected(invalidResponse())
                }
                // Records the account that currently holds tokens, or null if none, so
                // pollAfterReturn can refuse a completion for a different account.
                val pending = PendingBaiduOAuthSession(
                    sessionId = session.sessionId,
                    expiresAtEpochMillis = session.expiresAtEpochMillis,
                    expectedAccountOpaqueId = tokens.currentAccountOpaqueId(),
                )
                // The browser URI is returned only after the journal write succeeds, so a later
                // poll can find the session.
                if (!journal.replacePending(pending)) {
                    BaiduAuthorizationStartResult.Rejected(storageFailure())
                } else {
                    BaiduAuthorizationStartResult.OpenBrowser(session.authorizationUri)
                }
            }
        }
    }

    suspend fun pollAfterReturn(
        maximumAttempts: Int = 6,
        delayMillis: Long = 1_000L,
    ): BaiduAuthorizationResumeResult = operationMutex.withLock {
        // Both ranges are inclusive, and values outside them throw IllegalArgumentException.
        require(maximumAttempts in 1..30)
        require(delayMillis in 0..10_000L)

        val pending = journal.readPending() ?: return@withLock BaiduAuthorizationResumeResult.Idle
        // Checked before expiry: tokens already issued from this session mean it finished earlier.
        // The entry is cleared and the current account is reported, or a replay failure if no
        // account is present.
        if (tokens.wasIssuedFrom(pending.sessionId)) {
            journal.clearPending(pending.sessionId)
            return@withLock tokens.currentAccountOpaqueId()
                ?.let(BaiduAuthorizationResumeResult::Connected)
                ?: BaiduAuthorizationResumeResult.Rejected(replayedFailure())
        }
        if (pending.expiresAtEpochMillis <= clockMillis()) {
            journal.clearPending(pending.sessionId)
            return@withLock BaiduAuthorizationResumeResult.Expired
        }

        // Inspects at most maximumAttempts times and waits only between attempts. With the
        // defaults, that is 6 calls and up to 5 waits of 1,000 ms. A broker failure returns at
        // once and keeps the journal entry, so a later call can retry.
        for (attempt in 0 until maximumAttempts) {
            when (val status = client.inspectAuthorizationSession(pending.sessionId)) {
                is BaiduBrokerResult.Failure ->
                    return@withLock BaiduAuthorizationResumeResult.Rejected(status.failure)
                is BaiduBrokerResult.Success -> when (val value = status.value) {
                    is BaiduBrokerAuthorizationStatus.Pending -> {
                        // A pending status must name the recorded session and must not extend its
                        // recorded expiry. Otherwise the response is rejected and the entry is
                        // kept.
                        if (value.sessionId != pending.sessionId ||
                            value.expiresAtEpochMillis > pending.expiresAtEpochMillis
                        ) {
                            return@withLock BaiduAuthorizationResumeResult.Rejected(invalidResponse())
                        }
                        if (value.expiresAtEpochMillis <= clockMillis()) {
                            journal.clearPending(pending.sessionId)
                            return@withLock BaiduAuthorizationResumeResult.Expired
                        }
                        if (attempt + 1 < maximumAttempts) {
                            pollDelay(delayMillis)
                        }
                    }
                    is BaiduBrokerAuthorizationStatus.Completed -> {
                        if (value.sessionId != pending.sessionId) {
                            return@withLock BaiduAuthorizationResumeResult.Rejected(invalidResponse())
                        }
                        val expectedAccount = pending.expectedAccountOpaqueId
                        // A null expected account means none was connected when the flow began, so
                        // any account is accepted.
                        if (expectedAccount != null && expectedAccount != value.accountOpaqueId) {
                            journal.clearPending(pending.sessionId)
                            return@withLock BaiduAuthorizationResumeResult.Rejected(accountMismatchFailure())
                        }
                        // If the tokens cannot be stored, the entry stays in the journal so the
                        // completion can be fetched again.
                        if (!tokens.storeBrokerCompletion(value)) {
                            return@withLock BaiduAuthorizationResumeResult.Rejected(storageFailure())
                        }
                        journal.clearPending(pending.sessionId)
                        return@withLock BaiduAuthorizationResumeResult.Connected(value.accountOpaqueId)
                    }
                    is BaiduBrokerAuthorizationStatus.Expired -> {
                        journal.clearPending(pending.sessionId)
                        return@withLock BaiduAuthorizationResumeResult.Expired
                    }
                    is BaiduBrokerAuthorizationStatus.Failed -> {
                        journal.clearPending(pending.sessionId)
                        return@withLock BaiduAuthorizationResumeResult.Failed
                    }
                }
            }
        }
        // Reached only when every attempt saw Pending; the journal entry is left in place.
        BaiduAuthorizationResumeResult.Pending
    }

    // Clears the journal only after the broker confirms the session is cancelled or already
    // finished.
    suspend fun cancelAuthorization(): BaiduAuthorizationCancelResult = operationMutex.withLock {
        val pending = journal.readPending() ?: return@withLock BaiduAuthorizationCancelResult.Idle
        when (val result = client.cancelAuthorizationSession(pending.sessionId)) {
            is BaiduBrokerResult.Failure ->
                BaiduAuthorizationCancelResult.Rejected(result.failure)
            is BaiduBrokerResult.Success -> when (result.value.status) {
                BaiduBrokerCancellationStatus.CANCELLED,
                BaiduBrokerCancellationStatus.ALREADY_TERMINAL ->
                    if (journal.clearPending(pending.sessionId)) {
                        BaiduAuthorizationCancelResult.Cancelled
                    } else {
                        BaiduAuthorizationCancelResult.Rejected(storageFailure())
                    }
                // These statuses mean the session is finishing or finished with an account, so the
                // entry stays for pollAfterReturn to collect.
                BaiduBrokerCancellationStatus.COMPLETION_IN_PROGRESS,
                BaiduBrokerCancellationStatus.ACCOUNT_CONNECTED,
                -> BaiduAuthorizationCancelResult.TooLate
            }
        }
    }

    private fun invalidResponse(): BaiduBrokerFailure = BaiduBrokerFailure(
        code = BaiduBrokerFailureCode.INVALID_RESPONSE,
        retryable = false,
    )

    // Local journal and token-store write failures are reported as a retryable service failure
    // rather than a broker error.
    private fun storageFailure(): BaiduBrokerFailure = BaiduBrokerFailure(
        code = BaiduBrokerFailureCode.RETRYABLE_SERVICE,
        retryable = true,
        requiredAction = "RETRY_LATER",
    )

    private fun replayedFailure(): BaiduBrokerFailure = BaiduBrokerFailure(
        code = BaiduBrokerFailureCode.SESSION_REPLAYED,
        retryable = false,
        requiredAction = "START_NEW_AUTHORIZATION",
    )

    private fun accountMismatchFailure(): BaiduBrokerFailure = BaiduBrokerFailure(
        code = BaiduBrokerFailureCode.ACCOUNT_MISMATCH,
        retryable = false,
        requiredAction = "USE_CORRECT_ACCOUNT",
    )

    private companion object
}
