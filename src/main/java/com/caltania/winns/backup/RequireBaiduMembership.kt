/*
 * Requires cloud membership before Baidu work and turns membership errors into Baidu provider
 * errors.
 */
package com.caltania.winns.backup

import dev.obnofen.core.domain.MembershipException
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException
import java.util.concurrent.CancellationException

/**
 * Only the code "MEMBERSHIP_REQUIRED" maps to BaiduFailureCode.MEMBERSHIP_REQUIRED; any other code
 * becomes TRANSPORT_FAILED, and both are thrown with the flag true.
 */
internal suspend fun WinNsBackupServices.requireBaiduMembership() {
    try {
        cloudMembership.requireCloud()
    } catch (error: CancellationException) {
        // Cancellation is rethrown unchanged, so coroutine cancellation still propagates and is
        // never reported as a membership failure.
        throw error
    } catch (error: MembershipException) {
        // Membership failures surface as Baidu provider errors
        throw BaiduProviderException(
            if (error.code == "MEMBERSHIP_REQUIRED") BaiduFailureCode.MEMBERSHIP_REQUIRED
            else BaiduFailureCode.TRANSPORT_FAILED,
            true,
        )
    }
}
