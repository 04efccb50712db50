package com.caltania.winns

/**
 * runCatching catches every Throwable, including CancellationException, so cancellation is not
 * rethrown here.
 */
internal suspend fun WinNsActivity.loadCurrentMembership() {
    // Any failure is swallowed; the result is not used here.
    runCatching { backupServices.membership.current() }
}
