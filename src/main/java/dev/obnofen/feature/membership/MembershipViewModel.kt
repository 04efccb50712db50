package dev.obnofen.feature.membership

import java.net.URI

/**
 * Any parse failure yields false; for example, port 8443 or user info is rejected.
 */
fun safeCheckoutUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    value.length <= 4_096 && value.none(Char::isISOControl) &&
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.port in setOf(-1, 443)
}.getOrDefault(false)
