/*
 * Holds an application directory, three flags that default to false and a set of reviewed download
 * hosts that defaults to empty; toString shows only the three flags.
 */
package dev.obnofen.data.baidu

/**
 * Immutable transport configuration. [toString] never reveals the
 * application directory.
 */
class BaiduApplicationPolicy(
    val applicationDirectory: String,
    val applicationApproved: Boolean = false,
    val brokerConfigured: Boolean = false,
    val allowPrecheckedPathDelete: Boolean = false,
    val reviewedDownloadHosts: Set<String> = emptySet(),
) {
    override fun toString(): String =
        "BaiduApplicationPolicy(approved=$applicationApproved, brokerConfigured=$brokerConfigured, " +
            "precheckedPathDelete=$allowPrecheckedPathDelete, applicationDirectory=[REDACTED])"
}
