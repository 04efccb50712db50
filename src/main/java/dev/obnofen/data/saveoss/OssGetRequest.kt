/*
 * Carries a GET target, its headers and a body size cap; toString prints none of them.
 */
package dev.obnofen.data.saveoss

import java.net.URI

internal class OssGetRequest(
    val uri: URI,
    val headers: Map<String, String>,
    val maximumBodyBytes: Int,
) {
    override fun toString(): String = "OssGetRequest([REDACTED])"
}
