/*
 * Holds provider storage totals and rejects negative values or usage above the total.
 */
package dev.obnofen.core.backup.provider

data class ProviderQuota(val totalBytes: Long, val usedBytes: Long) {
    init {
        // Zero total with zero used is accepted.
        require(totalBytes >= 0 && usedBytes >= 0 && usedBytes <= totalBytes) {
            "Provider quota values are invalid"
        }
    }
}
