/*
 * Bundles a range response with optional final redirect and cached endpoint URIs.
 */
package dev.obnofen.data.baidu

import java.net.URI

internal data class OpenedRange(
    val response: BaiduHttpResponse,
    val finalRedirectUri: URI?,
    val cachedEndpoint: URI? = null,
)
