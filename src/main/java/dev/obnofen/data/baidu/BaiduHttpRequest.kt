/*
 * Immutable description of one HTTP request for BaiduHttpTransport: an operation label, method,
 * URI, headers, body, and optional host authorities for located uploads, download redirects and
 * cached downloads.
 */
package dev.obnofen.data.baidu

import java.net.URI

class BaiduHttpRequest(
    val operation: String,
    val method: String,
    val uri: URI,
    val headers: Map<String, String>,
    val body: BaiduRequestBody = BaiduRequestBody.Empty,
    internal val locatedUploadAuthority: BaiduLocatedUploadAuthority? = null,
    internal val downloadRedirectAuthority: BaiduDownloadRedirectAuthority? = null,
    internal val cachedDownloadAuthority: BaiduCachedDownloadAuthority? = null
) {
    /**
     * Prints only the operation and method, so a logged request does not show its URI, headers or
     * body.
     */
    override fun toString(): String =
        "BaiduHttpRequest(operation=$operation, method=$method, uri=[REDACTED], headers=[REDACTED], body=[REDACTED])"
}
