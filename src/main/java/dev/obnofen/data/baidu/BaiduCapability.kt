/*
 * Holds the provider's enabled switches for each Baidu feature, plus a short reason string.
 */
package dev.obnofen.data.baidu

data class BaiduCapability(
    val available: Boolean,
    val upload: Boolean,
    val rangeDownload: Boolean,
    val gameArchiveDiscovery: Boolean,
    val gameArchiveVersionQuery: Boolean,
    val precheckedPathDelete: Boolean,
    val reason: String,
)
