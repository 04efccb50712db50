package dev.obnofen.data.saveoss

import java.net.URI
import java.util.Locale

/**
 * Where presigned OSS URLs may point. By default only the official virtual host
 * `https://<bucket>.oss-<region>.aliyuncs.com` of the grant's bucket and region; a debug build may
 * name one plain-http loopback origin instead (a local object-store stand-in), as the SaveVault
 * client's DEBUG_LOOPBACK_HTTP policy does.
 */
internal class OssEndpointSetting private constructor(private val loopbackOrigin: URI?) {
    /** The scheme, host and port a grant for this bucket and region must use. */
    fun expectedOrigin(bucket: String, region: String): URI =
        loopbackOrigin ?: URI("https", null, "$bucket.oss-$region.aliyuncs.com", 443, null, null, null)

    /** For the transport, which sees no bucket: the official host pattern, or the loopback origin. */
    fun accepts(uri: URI): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val origin = loopbackOrigin
            ?: return uri.scheme == "https" && OFFICIAL_VIRTUAL_HOST.matches(host) && uri.port in setOf(-1, 443)
        return uri.scheme == "http" && host == origin.host && uri.port == origin.port
    }

    val requiresTls: Boolean get() = loopbackOrigin == null

    companion object {
        val OFFICIAL = OssEndpointSetting(null)

        private val OFFICIAL_VIRTUAL_HOST = Regex(
            """[a-z0-9][a-z0-9-]{1,61}[a-z0-9]\.oss-[a-z0-9][a-z0-9-]{1,30}[a-z0-9]\.aliyuncs\.com""",
        )

        fun debugLoopback(origin: String): OssEndpointSetting {
            val uri = URI(origin)
            val host = uri.host?.lowercase(Locale.ROOT)
            require(uri.scheme == "http" && host in setOf("localhost", "127.0.0.1", "10.0.2.2") && uri.port in 1..65535) {
                "OSS debug origin must be http on a loopback host with a port"
            }
            return OssEndpointSetting(URI("http", null, host, uri.port, null, null, null))
        }
    }
}
