package dev.obnofen.data.baidu

import java.util.Locale
import kotlin.text.Regex

/**
 * Errno -9 counts as a missing path only when the remote side surely stayed unchanged.
 */
internal fun BaiduProviderException.isMissingPath(): Boolean {
    return code == BaiduFailureCode.API_ERROR &&
        apiErrno == -9 &&
        !remoteMutationMayHaveOccurred
}

private val CANONICAL_MD5 = Regex("[0-9a-f]{32}")
private val PROVIDER_MD5 = Regex("[A-Fa-f0-9]{32}")
/**
 * The tenth character is g–v, never hex, so no MD5 also matches a tag.
 */
private val BAIDU_CLOUD_CONTENT_TAG =
    Regex("[0-9a-f]{9}[g-v][0-9a-f]{22}")

internal fun canonicalProviderMd5(value: String): String =
    if (PROVIDER_MD5.matches(value)) value.lowercase(Locale.ROOT) else fail(BaiduFailureCode.MALFORMED_RESPONSE)

/** Accepts an MD5 in either case (returned lowercased) or a Baidu cloud content tag (returned as-is). */
internal fun canonicalProviderContentTag(value: String): String {
    if (PROVIDER_MD5.matches(value)) return value.lowercase(Locale.ROOT)
    if (BAIDU_CLOUD_CONTENT_TAG.matches(value)) return value
    fail(BaiduFailureCode.MALFORMED_RESPONSE)
}

/**
 * Accepts lowercase hex only, the form canonicalProviderMd5 returns.
 */
internal fun isCanonicalMd5(value: String): Boolean = CANONICAL_MD5.matches(value)
