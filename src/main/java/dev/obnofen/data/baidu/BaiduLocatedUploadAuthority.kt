/*
 * Wraps the exact host of a located upload server. Equality and hash use only that host, so two
 * wrappers built from the same host string compare equal.
 */
package dev.obnofen.data.baidu

class BaiduLocatedUploadAuthority(val exactHost: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaiduLocatedUploadAuthority) return false
        return exactHost == other.exactHost
    }

    override fun hashCode(): Int = exactHost.hashCode()

    override fun toString(): String = "BaiduLocatedUploadAuthority(exactHost=$exactHost)"
}
