/*
 * Holds a redirect's status and target host; construction fails unless the status is 3xx and the
 * host is a lowercase dotted name.
 */
package dev.obnofen.data.baidu

data class BaiduRedirectObservation(val httpStatus: Int, val targetHost: String) {
    init {
        require(httpStatus in 300..399) { "Redirect observation requires a redirect status" }
        require(targetHost.length in 1..253 && targetHost == targetHost.lowercase() &&
            Regex("""(?=.{1,253}$)(?!-)[a-z0-9-]+(?:\.[a-z0-9-]+)+""").matches(targetHost)) {
            "Redirect observation requires a sanitized DNS hostname"
        }
    }
}
