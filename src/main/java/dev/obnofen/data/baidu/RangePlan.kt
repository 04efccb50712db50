/*
 * Fixed plan for one byte range: offset, end and total sizes, an Int length, token, optional
 * lease, and headers.
 */
package dev.obnofen.data.baidu

import java.net.URI

internal data class RangePlan(
    val link: String,
    val sourceUri: URI,
    val requestUri: URI,
    val token: BaiduAccessToken,
    val lease: BaiduAccessTokenLease?,
    val identity: BaiduArchiveRangeIdentity?,
    val offset: Long,
    val end: Long,
    val total: Long,
    val length: Int,
    val headers: Map<String, String>,
)
