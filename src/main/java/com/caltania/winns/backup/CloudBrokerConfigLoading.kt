/*
 * Reads the cloud broker base URL from the app's manifest metadata. It accepts only the fixed
 * HTTPS broker, or an HTTP loopback host in debug builds. Any other value, including a missing
 * one, gives null.
 */
package com.caltania.winns.backup

import android.content.Context
import android.content.pm.PackageManager

import com.caltania.BuildConfig

import java.net.URI
import java.util.Locale

private val DEBUG_LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "10.0.2.2")

internal fun loadCloudBrokerConfig(context: Context): WinNsCloudBrokerConfig? {
    val metadata = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
    // A missing bundle or key becomes "", which validation rejects.
    val configured = metadata?.getString("com.aijiku.winns.CLOUD_BROKER_URL")?.trim().orEmpty()
    return validateCloudBrokerConfig(configured, BuildConfig.DEBUG)
}

// Accepts only the official HTTPS broker, or a loopback HTTP broker in debug builds.
internal fun validateCloudBrokerConfig(value: String, debug: Boolean): WinNsCloudBrokerConfig? {
    // Trailing slashes collapse to one, so only a bare origin leaves the path "/". Text that fails
    // to parse gives null.
    val uri = runCatching { URI(value.trimEnd('/') + "/") }.getOrNull() ?: return null
    if (
        uri.rawUserInfo != null ||
        uri.query != null ||
        uri.fragment != null ||
        uri.path != "/"
    ) return null

    if (uri.host?.lowercase(Locale.ROOT) == "broker.example") {
        if (uri.scheme != "https" || uri.port !in setOf(-1, 443)) return null
        return WinNsCloudBrokerConfig(baseUrl = "https://broker.example")
    }

    // Loopback HTTP is accepted only in debug builds. The host match is case-sensitive.
    if (!debug || uri.scheme != "http" || uri.host !in DEBUG_LOOPBACK_HOSTS) return null
    // Port -1 means no port was written, so a loopback URL needs an explicit port.
    if (uri.port !in (1..65535)) return null
    return WinNsCloudBrokerConfig(baseUrl = "http://${uri.host}:${uri.port}")
}
