/*
 * Open HTTP response whose close shuts the body stream and then always runs closeAction, even when
 * closing the body throws; toString leaves out headers and body.
 */
package dev.obnofen.data.baidu

import java.io.InputStream

class BaiduHttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
    val redirected: Boolean,
    private val closeAction: () -> Unit
) : AutoCloseable {
    override fun close() {
        try {
            body.close()
        } finally {
            closeAction()
        }
    }

    override fun toString(): String = "BaiduHttpResponse(status=$status, headers=[REDACTED], body=[REDACTED])"
}
