/*
 * Shared helpers for the backup types: the stable-ID and lowercase SHA-256 patterns, summing
 * non-negative byte counts with overflow checks, and lowercase hex encoding.
 */
package dev.obnofen.core.backup

/**
 * One leading letter or digit plus 7 to 127 more characters allows 8 to 128 in total, so "abc" or
 * a leading dot fails.
 */
private val STABLE_ID_PATTERN = Regex("[a-z0-9][a-z0-9._-]{7,127}")

internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")

internal fun requireStableId(label: String, value: String) {
    require(STABLE_ID_PATTERN.matches(value)) {
        "$label must be a lowercase stable identifier containing 8 to 128 characters"
    }
}

internal fun checkedAdd(label: String, vararg values: Long): Long {
    require(values.all { it >= 0L }) { "$label cannot contain negative byte counts" }
    return try {
        // Negative counts are rejected before summing, so addExact only overflows upward;
        // Long.MAX_VALUE plus 1 is rethrown as IllegalArgumentException, and no values sum to 0.
        values.fold(0L, Math::addExact)
    } catch (_: ArithmeticException) {
        throw IllegalArgumentException("$label exceeds the supported 64-bit byte range")
    }
}

/**
 * Masking turns byte -1 into "ff", and padding turns 10 into "0a".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
