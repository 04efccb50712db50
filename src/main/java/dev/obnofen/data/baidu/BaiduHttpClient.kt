package dev.obnofen.data.baidu

import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown as a new exception with a fixed message. Provider exceptions pass
 * through unchanged, and any other exception becomes TRANSPORT_FAILED.
 */
internal suspend fun <T> safelyStreaming(block: suspend () -> T): T = try {
    block()
} catch (cancelled: CancellationException) {
    throw CancellationException("Baidu operation cancelled")
} catch (safe: BaiduProviderException) {
    throw safe
} catch (error: Exception) {
    throw BaiduProviderException(BaiduFailureCode.TRANSPORT_FAILED, true)
}

/**
 * Names match case-insensitively. Two or more matches fail instead of picking one, and no match
 * returns null.
 */
internal fun BaiduHttpResponse.header(name: String): String? {
    val matches = headers.filterKeys { it.equals(name, ignoreCase = true) }
    if (matches.size > 1) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return matches.values.singleOrNull()
}
