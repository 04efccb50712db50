/*
 * Holds storage quota counts in bytes; construction fails unless every count is non-negative and
 * available matches the remaining limit.
 */
package dev.obnofen.data.saveclient

data class SaveQuota(
    val limitBytes: Long,
    val usedBytes: Long,
    val reservedBytes: Long,
    val availableBytes: Long,
) {
    init {
        require(limitBytes >= 0 && usedBytes >= 0 && reservedBytes >= 0 && availableBytes >= 0)
        // An over-committed quota clamps to zero: limit 100, used 80 and reserved 40 require
        // available 0, not -20.
        require(availableBytes == (limitBytes - usedBytes - reservedBytes).coerceAtLeast(0)) {
            "Available quota is inconsistent"
        }
    }
}
