/*
 * Single-method interface that BaiduHttpClient calls to send each request and receive an open
 * response.
 */
package dev.obnofen.data.baidu

fun interface BaiduHttpTransport {
    fun execute(request: BaiduHttpRequest): BaiduHttpResponse
}
