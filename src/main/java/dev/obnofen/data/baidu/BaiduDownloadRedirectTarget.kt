package dev.obnofen.data.baidu

import java.net.URI

/**
 * Private to this file, so nothing elsewhere can build or read one.
 */
private data class BaiduDownloadRedirectTarget(
    val uri: URI,
    val authority: BaiduDownloadRedirectAuthority,
)
