/*
 * Data class, so redirects compare equal on host, path and query.
 */
package dev.obnofen.data.baidu

internal data class DownloadRedirectIdentity(
    val host: String,
    val path: String,
    val query: String?,
)
