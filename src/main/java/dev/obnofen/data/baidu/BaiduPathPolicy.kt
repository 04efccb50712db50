/*
 * Checks paths and URIs against one application directory and a list of reviewed hosts, both taken
 * from a BaiduApplicationPolicy. Every rejection throws BaiduProviderException through fail. The
 * constructor validates the policy itself, so no instance exists unless the root and the hosts
 * pass. Path methods convert between relative names and absolute paths under the root, and each
 * relative part must pass safeRelative. The URI methods share requireSafeDownloadUri and differ in
 * which hosts they admit.
 */
package dev.obnofen.data.baidu

import java.net.URI

internal class BaiduPathPolicy(private val policy: BaiduApplicationPolicy) {
    private val appRoot = policy.applicationDirectory
    private val reviewedHosts = policy.reviewedDownloadHosts.toSet()

    init {
        // The root must be "/apps/" plus one safe component: "/apps/foo" passes, while "/apps/a/b"
        // and "/apps/" fail, the latter because the empty remainder is blank.
        if (!appRoot.startsWith("/apps/") || appRoot.removePrefix("/apps/").contains('/') ||
            !safeComponent(appRoot.removePrefix("/apps/"))) {
            fail(BaiduFailureCode.UNSAFE_PATH)
        }
        // Every reviewed host must be a lowercase dotted name ending in one of three Baidu
        // suffixes; an empty list passes.
        if (!reviewedHosts.all { host ->
            host == host.lowercase() && Regex("[a-z0-9]+(?:[.-][a-z0-9]+)*").matches(host) && (
                host.endsWith(".baidupcs.com") || host.endsWith(".pcs.baidu.com") ||
                    host.endsWith(".pan.baidu.com")
            )
        }) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
    }

    fun applicationPath(relative: String): String {
        if (relative.isEmpty()) return appRoot
        if (!relative.safeRelative()) fail(BaiduFailureCode.UNSAFE_PATH)
        // With root "/apps/foo", the relative path "x/y" becomes "/apps/foo/x/y".
        return "$appRoot/$relative"
    }

    fun requireApplicationPath(path: String): String {
        if (path == appRoot) return path
        // The trailing slash in the prefix stops a sibling such as "/apps/foobar" from matching
        // the root "/apps/foo".
        if (!path.startsWith("$appRoot/") || !path.removePrefix("$appRoot/").safeRelative()) {
            fail(BaiduFailureCode.UNSAFE_PATH)
        }
        return path
    }

    fun relativePath(path: String): String = when {
        path == appRoot -> ""
        else -> requireApplicationPath(path).removePrefix("$appRoot/")
    }

    fun requireDownloadUri(value: String): URI {
        val uri = requireSafeDownloadUri(value)
        if (uri.host !in setOf("pan.baidu.com", "d.pcs.baidu.com") + reviewedHosts) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        return uri
    }

    /**
     * Besides the trusted download hosts, also accepts redirect targets inside the
     * `.baidupcs.com` and `.pcs.baidu.com` domains.
     */
    fun requireDownloadRedirectUri(value: String): URI {
        val uri = requireSafeDownloadUri(value)
        if (uri.host !in setOf("pan.baidu.com", "d.pcs.baidu.com") + reviewedHosts &&
            !uri.host.endsWith(".baidupcs.com") && !uri.host.endsWith(".pcs.baidu.com")) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        return uri
    }

    /**
     * Accepts only a base-origin HTTPS endpoint under `.pcs.baidu.com` and returns it
     * without path, query or explicit port.
     */
    fun requireLocatedUploadBase(value: String): URI {
        if (value.length !in 1..2048) fail(BaiduFailureCode.UNTRUSTED_HOST)
        val uri = try {
            URI(value)
        } catch (e: Exception) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        val host = uri.host ?: fail(BaiduFailureCode.UNTRUSTED_HOST)
        // Unlike download URIs, this rejects query strings and any path other than the root, and
        // it rejects hosts made only of digits and dots, such as IPv4 literals.
        if (uri.scheme != "https" || uri.rawUserInfo != null || uri.rawFragment != null ||
            uri.rawQuery != null || uri.port !in setOf(-1, 443) || uri.rawPath !in setOf("", "/") ||
            host != host.lowercase() ||
            !Regex("""(?=.{1,253}$)(?!-)[a-z0-9-]+(?:\.[a-z0-9-]+)+""").matches(host) ||
            host.matches(Regex("[0-9.]+")) ||
            !host.endsWith(".pcs.baidu.com")) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        return URI("https", null, host, -1, null, null, null)
    }

    private fun requireSafeDownloadUri(value: String): URI {
        if (value.length !in 1..8192) fail(BaiduFailureCode.UNTRUSTED_HOST)
        val uri = try {
            URI(value)
        } catch (e: Exception) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        // URI.host is null for relative URIs and for authorities that don't parse as a server, so
        // these are rejected.
        val host = uri.host ?: fail(BaiduFailureCode.UNTRUSTED_HOST)
        // Query strings are allowed here, but a backslash anywhere in the raw path is refused.
        if (uri.scheme != "https" || uri.rawUserInfo != null || uri.rawFragment != null ||
            uri.port !in setOf(-1, 443) || host != host.lowercase() || !SAFE_DNS_HOST.matches(host) ||
            uri.rawPath.contains('\\')) {
            fail(BaiduFailureCode.UNTRUSTED_HOST)
        }
        return uri
    }

    /**
     * Splitting "a//b" yields an empty component, which safeComponent rejects as blank.
     */
    private fun String.safeRelative(): Boolean =
        length in 1..1000 && !startsWith('/') && !endsWith('/') && split('/').all { safeComponent(it) }

    /**
     * Rejects a blank value, "." or "..", surrounding whitespace, a trailing dot, control
     * characters and the listed punctuation.
     */
    private fun safeComponent(value: String): Boolean = value.isNotBlank() && value != "." && value != ".." &&
        value == value.trim() && !value.endsWith('.') && value.none {
            it.isISOControl() || it in "\\:%?#*<>|\""
        }

    private companion object {
        /**
         * Each label is 1 to 63 characters with no hyphen at either end, there are at least two
         * labels, and the whole name is at most 253 characters.
         */
        val SAFE_DNS_HOST = Regex("""(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?""")
    }
}
