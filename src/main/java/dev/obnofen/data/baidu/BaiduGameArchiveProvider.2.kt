package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode

/**
 * Only these three cases count as a rejected credential. HTTP 403 also maps to
 * AUTHORIZATION_REQUIRED in toCoreFailure but is not treated as rejected here.
 */
internal fun BaiduProviderException.isRejectedCredential(): Boolean = when (code) {
    BaiduFailureCode.AUTHORIZATION_REQUIRED -> true
    BaiduFailureCode.HTTP_ERROR -> httpStatus == 401
    BaiduFailureCode.API_ERROR -> apiErrno == -6
    else -> false
}

/**
 * Keeps remoteMutationMayHaveOccurred from the exception, so callers still know a failed call may
 * have changed remote state.
 */
internal fun BaiduProviderException.toProviderFailure(): ProviderCallResult.Failure =
    ProviderCallResult.Failure(ProviderFailure(this.toCoreFailure(), remoteMutationMayHaveOccurred = remoteMutationMayHaveOccurred))

private fun BaiduProviderException.toCoreFailure(): ProviderFailureCode = when (code) {
    BaiduFailureCode.AUTHORIZATION_REQUIRED -> ProviderFailureCode.AUTHORIZATION_REQUIRED
    // A missing status counts as 0, so it becomes INVALID_PROVIDER_RESPONSE. Only 500 and above
    // become SERVICE_UNAVAILABLE.
    BaiduFailureCode.HTTP_ERROR -> when (httpStatus) {
        401, 403 -> ProviderFailureCode.AUTHORIZATION_REQUIRED
        429 -> ProviderFailureCode.RATE_LIMITED
        else -> if ((httpStatus ?: 0) >= 500) ProviderFailureCode.SERVICE_UNAVAILABLE else ProviderFailureCode.INVALID_PROVIDER_RESPONSE
    }
    BaiduFailureCode.API_ERROR -> when (apiErrno) {
        -6 -> ProviderFailureCode.AUTHORIZATION_REQUIRED
        -9 -> ProviderFailureCode.NOT_FOUND
        -8 -> ProviderFailureCode.CONFLICT
        -10, 31_190 -> ProviderFailureCode.QUOTA_EXCEEDED
        31_034 -> ProviderFailureCode.RATE_LIMITED
        else -> ProviderFailureCode.INVALID_PROVIDER_RESPONSE
    }
    BaiduFailureCode.OBJECT_NOT_FOUND -> ProviderFailureCode.NOT_FOUND
    BaiduFailureCode.ACCOUNT_MISMATCH -> ProviderFailureCode.ACCOUNT_MISMATCH
    BaiduFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED -> ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED
    BaiduFailureCode.CAPABILITY_DISABLED -> ProviderFailureCode.PROVIDER_DISABLED
    BaiduFailureCode.MEMBERSHIP_REQUIRED -> ProviderFailureCode.SERVICE_UNAVAILABLE
    BaiduFailureCode.TRANSPORT_FAILED -> ProviderFailureCode.TRANSIENT_IO
    // These three codes collapse into one core code, so callers cannot tell them apart.
    BaiduFailureCode.INTEGRITY_MISMATCH,
    BaiduFailureCode.UPLOAD_INCOMPLETE,
    BaiduFailureCode.RANGE_MISMATCH -> ProviderFailureCode.INTEGRITY_FAILED
    BaiduFailureCode.REMOTE_STATE_UNCERTAIN -> ProviderFailureCode.REMOTE_STATE_UNCERTAIN
    else -> ProviderFailureCode.INVALID_PROVIDER_RESPONSE
}
