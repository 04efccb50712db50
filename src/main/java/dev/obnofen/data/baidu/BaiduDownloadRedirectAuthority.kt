/*
 * Holds the one exact host that a download redirect target must match.
 */
package dev.obnofen.data.baidu

data class BaiduDownloadRedirectAuthority(val exactHost: String)
