package dev.obnofen.data.baidu

import java.net.URI

/**
 * Internal to this module; only the HTTP client builds or reads one.
 */
internal data class BaiduDownloadRedirectTarget(
    val uri: URI,
    val authority: BaiduDownloadRedirectAuthority,
)
