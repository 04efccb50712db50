/*
 * Holds an HTTP status, headers and body, plus the request's byte count and optional hash.
 */
package dev.obnofen.data.saveoss

internal class OssHttpResponse(
    val status: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray = ByteArray(0),
    val requestBytes: Long = 0,
    val requestSha256: String? = null,
    val redirected: Boolean = status in 300..399,
) {
    override fun toString(): String =
        "OssHttpResponse(status=$status, headers=[REDACTED], body=[REDACTED])"
}
