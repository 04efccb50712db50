package dev.obnofen.data.baidu

/**
 * The defaults describe a non-retryable failure with no HTTP status, no errno and no remote
 * change.
 */
internal class BaiduProviderException(
    val code: BaiduFailureCode,
    val retryable: Boolean = false,
    val httpStatus: Int? = null,
    val apiErrno: Int? = null,
    /** Whether a Baidu-side mutation may have happened before the operation failed. */
    val remoteMutationMayHaveOccurred: Boolean = false,
    /**
     * Sanitized redirect evidence: only the redirect status and DNS host are kept; no raw
     * `Location`, query, signature, or token is retained.
     */
    val redirectObservation: BaiduRedirectObservation? = null,
) : RuntimeException("Baidu operation failed: ${code.name}")
